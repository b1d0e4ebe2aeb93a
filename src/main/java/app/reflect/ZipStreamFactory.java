package app.reflect;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

/**
 * Factory for {@link ZipInputStream} instances.
 */
public final class ZipStreamFactory {

    /**
     * Passes the stream and the charset for entry names directly to the platform constructor.
     */
    public static ZipInputStream newZipInputStream(InputStream in, Charset charset) {
        return new ZipInputStream(in, charset);
    }
}
