/*
 * Opens HTTPS connections to a fixed set of GitHub hosts and reads update metadata from them. open
 * follows redirects itself, so requireTrusted checks each hop's URL before a request is sent, and
 * it returns a connection whose status is already known not to be a redirect. read adds a JSON
 * Accept header, maps the status through requireOk, caps the body size and always disconnects;
 * text decodes the bytes as UTF-8.
 */
package com.calvinor.flat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

final class UpdateHttp {
    private UpdateHttp() {}

    public static HttpURLConnection open(String rawUrl, Map<String, String> headers) throws IOException {
        URL url = new URL(rawUrl);
        // Redirects are followed by hand so every hop is checked against the trusted hosts.
        for (int redirects = 0; redirects <= 5; redirects++) {
            // The loop makes six requests at most: the first plus up to five redirects. A sixth
            // redirect falls out of the loop into the too-many-redirects error.
            requireTrusted(url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Automatic following is turned off so the platform never contacts a host before
            // requireTrusted has checked it.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "GDroid-Updater/1");
            // Asking for identity encoding keeps the body uncompressed, so Content-Length matches
            // the bytes that read counts.
            connection.setRequestProperty("Accept-Encoding", "identity");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Caller headers are applied after the defaults, so they can replace User-Agent or
                // Accept-Encoding.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException error) {
                // The connection is not returned on failure, so it is released here before
                // rethrowing.
                connection.disconnect();
                throw error;
            }
            // Every non-redirect status, error codes included, is handed back; callers judge it
            // with requireOk.
            if (code != HttpURLConnection.HTTP_MOVED_PERM
                && code != HttpURLConnection.HTTP_MOVED_TEMP
                && code != HttpURLConnection.HTTP_SEE_OTHER
                && code != 307 && code != 308) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) throw new IOException("GitHub 返回了空的重定向。");
            // Location is resolved against the current URL, so a relative value such as /x keeps
            // the current host. The result is checked again at the top of the next pass.
            url = new URL(url, location);
        }
        throw new IOException("GitHub 下载重定向过多。");
    }

    public static void requireTrusted(URL url) throws IOException {
        String host = url.getHost();
        // A URL passes only if it uses https, has no user info, uses the default or explicit port
        // 443, and has one of four exact host names. Subdomains such as x.github.com are refused.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
            || (url.getPort() != -1 && url.getPort() != 443)
            || (!"api.github.com".equals(host) && !"github.com".equals(host)
                && !"release-assets.githubusercontent.com".equals(host)
                && !"objects.githubusercontent.com".equals(host))) {
            throw new IOException("拒绝不受信任的更新下载地址。");
        }
    }

    public static byte[] read(String url, int limit) throws IOException {
        HttpURLConnection connection =
            open(url, Collections.singletonMap("Accept", "application/vnd.github+json"));
        try {
            requireOk(connection);
            // getContentLengthLong returns -1 when the length is unknown, so this only rejects a
            // body whose declared length is too large. The loop below enforces the cap in every
            // case.
            if (connection.getContentLengthLong() > limit) {
                throw new IOException("更新元数据过大。");
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The check runs before each write, so out never holds more than limit bytes.
                    // For example, with limit 10000, 8192 bytes already held and 8192 more read,
                    // 16384 > 10000 and the call fails.
                    if (out.size() + read > limit) throw new IOException("更新元数据过大。");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs even when requireOk or the size checks throw.
            connection.disconnect();
        }
    }

    public static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static void requireOk(HttpURLConnection connection) throws IOException {
        // 403 and 429 both report rate limiting, and 404 reports that no published release exists.
        // Any other code except 200, including 206, reports a generic error with the code.
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_FORBIDDEN
            || code == 429) {
            throw new IOException("GitHub 正在限制更新请求。请稍后重试。");
        }
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("在 GitHub 上未找到已发布的更新。");
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("GitHub 返回 HTTP" + code + "。请稍后重试。");
        }
    }
}
