/*
 * Collects a text report of EGL and OpenGL ES capabilities by creating a 1x1 pbuffer surface and
 * context off screen. report runs probe on a fresh single daemon thread and waits at most the
 * given time. probe initializes the display and picks a config through choose, trying ES 3 first
 * and then ES 2. It makes the context current and appends strings, integer limits via limit,
 * compressed formats named by formatName, and sorted extensions. Whatever probe returns, including
 * its own early failure lines, is kept in cached and reused without touching EGL again; timeouts
 * and thrown exceptions are returned but not cached, so a later call probes again.
 */
package com.calvinor.flat;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// 在离屏 pbuffer 上下文中收集 EGL/GL 信息，成功结果会被缓存。
final class GlProbe {
    /**
     * Renderable-type bit passed to choose for the ES 3 attempt; if no config matches it, probe
     * falls back to the ES 2 bit and client version 2.
     */
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;
    /**
     * Read and written only inside the synchronized report, so concurrent callers wait for one
     * probe and then share its result.
     */
    private static String cached;

    private GlProbe() {}

    /**
     * Returns the cached report or probes anew, one caller at a time. Each call builds its own
     * executor and shuts it down in finally, whether the probe finished, failed or timed out.
     */
    public static synchronized String report(long timeoutMillis) {
        if (cached != null) return cached;
        final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            final Thread thread = new Thread(task, "GDroid-glprobe");
            // A daemon thread, so a probe that never returns does not keep the process alive after
            // the wait gives up.
            thread.setDaemon(true);
            return thread;
        });
        try {
            // Assigns and returns in one expression, so only a value that get delivers within the
            // timeout reaches cached.
            return cached = executor.submit(GlProbe::probe)
                    .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException broken) {
            return "GL 探测：在 后超时 " + timeoutMillis + " ms\n";
        } catch (Throwable broken) {
            // An exception thrown inside probe arrives wrapped in ExecutionException; unwrapping
            // puts the real cause in the message, and the wrapper itself is used when it has no
            // cause.
            final Throwable issue = broken instanceof ExecutionException && broken.getCause() != null
                    ? broken.getCause() : broken;
            return "GL 探测失败：" + issue + "\n";
        } finally {
            // Stops the executor from taking more work and interrupts the worker if it is still
            // running.
            executor.shutdownNow();
        }
    }
    private static String probe() {
        final StringBuilder report = new StringBuilder();
        final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY)
            return "GL 探测：无 EGL 显示\n";
        final int[] version = new int[2];
        // eglInitialize writes the major version into slot 0 and the minor version into slot 1 of
        // the same array.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return "GL 探测：eglInitialize 失败 0x"
                    + Integer.toHexString(EGL14.eglGetError()) + '\n';
        }
        report.append("EGL ").append(version[0]).append('.').append(version[1])
                .append(" 厂商：").append(EGL14.eglQueryString(display, EGL14.EGL_VENDOR))
                .append("，版本：").append(EGL14.eglQueryString(display, EGL14.EGL_VERSION)).append('\n');
        // clientVersion must match the config bit that succeeded, because it becomes the context's
        // client version below and decides whether the ES 3 limits are queried.
        int clientVersion = 3;
        EGLConfig config = choose(display, EGL_OPENGL_ES3_BIT_KHR);
        if (config == null) {
            clientVersion = 2;
            config = choose(display, EGL14.EGL_OPENGL_ES2_BIT);
        }
        if (config == null)
            return report.append("GL 探测：无 pbuffer 配置\n").toString();
        // A 1x1 pbuffer is enough because the probe only needs a current context to query and
        // never draws.
        final EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, new int[]{
                EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        final EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
        try {
            // Creation failures are checked inside the try so that the finally block still
            // releases whichever of surface or context was created.
            if (surface == EGL14.EGL_NO_SURFACE || context == EGL14.EGL_NO_CONTEXT
                    || !EGL14.eglMakeCurrent(display, surface, surface, context))
                return report.append("GL 探测：上下文创建失败 0x")
                        .append(Integer.toHexString(EGL14.eglGetError())).append('\n').toString();
            report.append("上下文：OpenGL ES ").append(clientVersion).append(" (pbuffer)\n")
                    .append("GL_VENDOR: ").append(GLES20.glGetString(GLES20.GL_VENDOR)).append('\n')
                    .append("GL_RENDERER: ").append(GLES20.glGetString(GLES20.GL_RENDERER)).append('\n')
                    .append("GL_VERSION: ").append(GLES20.glGetString(GLES20.GL_VERSION)).append('\n')
                    .append("GL_SHADING_LANGUAGE_VERSION: ")
                    .append(GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)).append('\n');
            limit(report, "GL_MAX_TEXTURE_SIZE", GLES20.GL_MAX_TEXTURE_SIZE);
            limit(report, "GL_MAX_CUBE_MAP_TEXTURE_SIZE", GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE);
            limit(report, "GL_MAX_RENDERBUFFER_SIZE", GLES20.GL_MAX_RENDERBUFFER_SIZE);
            limit(report, "GL_MAX_VERTEX_ATTRIBS", GLES20.GL_MAX_VERTEX_ATTRIBS);
            limit(report, "GL_MAX_VERTEX_UNIFORM_VECTORS", GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS);
            limit(report, "GL_MAX_FRAGMENT_UNIFORM_VECTORS", GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS);
            limit(report, "GL_MAX_VARYING_VECTORS", GLES20.GL_MAX_VARYING_VECTORS);
            limit(report, "GL_MAX_TEXTURE_IMAGE_UNITS", GLES20.GL_MAX_TEXTURE_IMAGE_UNITS);
            limit(report, "GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS", GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS);
            limit(report, "GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS", GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            // These keys are queried only on an ES 3 context, and each is labelled by the string
            // beside it. If the driver rejects a key, limit writes an error code instead of a
            // value.
            if (clientVersion >= 3) {
                limit(report, "GL_MAX_3D_TEXTURE_SIZE", GLES30.GL_MAX_3D_TEXTURE_SIZE);
                limit(report, "GL_MAX_ARRAY_TEXTURE_LAYERS", GLES30.GL_MAX_ARRAY_TEXTURE_LAYERS);
                limit(report, "GL_MAX_DRAW_BUFFERS", GLES30.GL_MAX_DRAW_BUFFERS);
                limit(report, "GL_MAX_COLOR_ATTACHMENTS", GLES30.GL_MAX_COLOR_ATTACHMENTS);
                limit(report, "GL_MAX_SAMPLES", GLES30.GL_MAX_SAMPLES);
                limit(report, "GL_MAX_UNIFORM_BLOCK_SIZE", GLES30.GL_MAX_UNIFORM_BLOCK_SIZE);
                limit(report, "GL_MAX_VERTEX_UNIFORM_COMPONENTS", GLES30.GL_MAX_VERTEX_UNIFORM_COMPONENTS);
                limit(report, "GL_MAX_FRAGMENT_UNIFORM_COMPONENTS", GLES30.GL_MAX_FRAGMENT_UNIFORM_COMPONENTS);
            }
            final int[] count = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, count, 0);
            // Clamped to 0..512: a count of 600 lists 512 formats, and a negative count lists
            // none. The array has length at least 1, but it is filled only when formats > 0.
            final int formats = Math.max(0, Math.min(count[0], 512));
            final int[] format = new int[Math.max(1, formats)];
            if (formats > 0)
                GLES20.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, format, 0);
            report.append("GL_COMPRESSED_TEXTURE_FORMATS（").append(formats).append("):");
            for (int index = 0; index < formats; index++) {
                // Four formats per row: indexes 0 and 4 open a new indented line, and indexes 1 to
                // 3 are joined by two spaces.
                if (index % 4 == 0) report.append("\n  ");
                else report.append("  ");
                report.append(formatName(format[index]));
            }
            report.append('\n');
            final String extensionText = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // A null extension string gives an empty list. Otherwise the string is trimmed and
            // split on runs of whitespace, then sorted alphabetically.
            final String[] extension = extensionText == null
                    ? new String[0] : extensionText.trim().split("\\s+");
            Arrays.sort(extension);
            report.append("GL_EXTENSIONS（").append(extension.length).append("):\n");
            // A blank string splits into one empty element, which counts in the header but is
            // skipped here.
            for (String name : extension) {
                if (!name.isEmpty()) report.append("  ").append(name).append('\n');
            }
            return report.toString();
        } finally {
            // Unbinds before destroying, then releases this thread's EGL state. This runs on every
            // return after the surface and context calls, including the failure return above.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (context != EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(display, context);
            if (surface != EGL14.EGL_NO_SURFACE)
                EGL14.eglDestroySurface(display, surface);
            EGL14.eglReleaseThread();
        }
    }
    /**
     * Asks for at most one config with 8-bit red, green and blue that supports pbuffers and the
     * given renderable type. Returns null if the call fails or nothing matches.
     */
    private static EGLConfig choose(EGLDisplay display, int renderableType) {
        final int[] attributes = {
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] count = new int[1];
        return EGL14.eglChooseConfig(display, attributes, 0,
                configs, 0, 1, count, 0) && count[0] > 0 ? configs[0] : null;
    }
    /**
     * Queries one integer limit and reads glGetError right after it, so a rejected key prints its
     * error code in hex in place of the value.
     */
    private static void limit(StringBuilder report, String name, int key) {
        final int[] value = new int[1];
        GLES20.glGetIntegerv(key, value, 0);
        final int error = GLES20.glGetError();
        report.append(name).append(": ")
                .append(error == GLES20.GL_NO_ERROR
                        ? Integer.toString(value[0])
                        : "错误 0x" + Integer.toHexString(error)).append('\n');
    }
    /**
     * Block sizes indexed by offset from the start of each ASTC range; the 14 entries match the 14
     * ids in each range.
     */
    private static final String[] ASTC = {
            "4x4", "5x4", "5x5", "6x5", "6x6", "8x5", "8x6", "8x8",
            "10x5", "10x6", "10x8", "10x10", "12x10", "12x12"};
    /**
     * Maps a compressed format id to a readable name. Ids not listed fall through to the two ASTC
     * ranges and then to plain hex.
     */
    public static String formatName(int id) {
        return switch (id) {
            case 0x83F0 -> "RGB_S3TC_DXT1";
            case 0x83F1 -> "RGBA_S3TC_DXT1";
            case 0x83F2 -> "RGBA_S3TC_DXT3";
            case 0x83F3 -> "RGBA_S3TC_DXT5";
            case 0x8C4C -> "SRGB_S3TC_DXT1";
            case 0x8C4D -> "SRGB_ALPHA_S3TC_DXT1";
            case 0x8C4E -> "SRGB_ALPHA_S3TC_DXT3";
            case 0x8C4F -> "SRGB_ALPHA_S3TC_DXT5";
            case 0x8E8C -> "RGBA_BPTC_UNORM";
            case 0x8E8D -> "SRGB_ALPHA_BPTC_UNORM";
            case 0x8C00 -> "RGB_PVRTC_4BPPV1";
            case 0x8C02 -> "RGBA_PVRTC_4BPPV1";
            case 0x8D64 -> "ETC1_RGB8";
            case 0x9270 -> "R11_EAC";
            case 0x9271 -> "SIGNED_R11_EAC";
            case 0x9272 -> "RG11_EAC";
            case 0x9273 -> "SIGNED_RG11_EAC";
            case 0x9274 -> "RGB8_ETC2";
            case 0x9275 -> "SRGB8_ETC2";
            case 0x9276 -> "RGB8_PUNCHTHROUGH_ALPHA1_ETC2";
            case 0x9277 -> "SRGB8_PUNCHTHROUGH_ALPHA1_ETC2";
            case 0x9278 -> "RGBA8_ETC2_EAC";
            case 0x9279 -> "SRGB8_ALPHA8_ETC2_EAC";
            case 0x8DBB -> "RED_RGTC1";
            case 0x8DBD -> "RG_RGTC2";
            case 0x8C92 -> "ATC_RGB_AMD";
            case 0x8C93 -> "ATC_RGBA_EXPLICIT_ALPHA_AMD";
            case 0x87EE -> "ATC_RGBA_INTERPOLATED_ALPHA_AMD";
            default -> {
                // For example, 0x93B7 is offset 7 and gives RGBA_ASTC_8x8, while an unlisted id
                // such as 0x1234 yields "0x1234".
                if (id >= 0x93B0 && id <= 0x93BD)
                    yield "RGBA_ASTC_" + ASTC[id - 0x93B0];
                if (id >= 0x93D0 && id <= 0x93DD)
                    yield "SRGB8_ALPHA8_ASTC_" + ASTC[id - 0x93D0];
                yield "0x" + Integer.toHexString(id);
            }
        };
    }
}
