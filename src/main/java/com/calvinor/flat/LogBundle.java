package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Decides what goes into a share bundle and how big each piece may be.
 *
 * Entry order is always:
 *   report.txt     device report
 *   exit-info.txt  exit history, when available
 *   logcat.txt     recent Android logcat tail
 *   gl_info.txt    GL info, when available
 *   selected diagnostic reports, then shaders/ for shader failures
 */
final class LogBundle {

    /**
     * Per-entry byte caps. REPORT_CAP is 1,572,864 bytes (1.5 MiB). The logcat, session and
     * combined-shader caps are 4, 4 and 2 MiB.
     */
    final static int   SESSIONS       = 2;
    final static int   REPORTS_PER_KIND = 3;
    final static int   MAX_SHADERS    = 16;
    final static long  REPORT_CAP     = 1536 * 1024;  // one crash report
    final static long  LOGCAT_CAP     = 4 * 1024 * 1024; // logcat bytes
    final static long  SESSION_CAP    = 4 * 1024 * 1024; // one launch session
    final static long  SHADERS_CAP    = 2 * 1024 * 1024;

    private LogBundle() {}

    /** Which reports to ship, newest-per-kind plus the crash being reported. */
    public static List<DiagnosticReports.Report> select(File dir, File focus) {
        List<DiagnosticReports.Report> out = new ArrayList<>();
        List<DiagnosticReports.Report> all = DiagnosticReports.list(dir);
        // Session logs and crashes per kind are capped independently.
        out.addAll(DiagnosticReports.newest(all, DiagnosticReports.Kind.SESSION, SESSIONS));
        for (DiagnosticReports.Kind k : new DiagnosticReports.Kind[]{
                DiagnosticReports.Kind.NATIVE_CRASH, DiagnosticReports.Kind.JAVA_CRASH,
                DiagnosticReports.Kind.HANG, DiagnosticReports.Kind.EXIT})
            out.addAll(DiagnosticReports.newest(all, k, REPORTS_PER_KIND));

        // Members of the focus report's group are added only if the per-kind quotas did not
        // already pick them, matched by file. This keeps the crash being reported in the bundle
        // even when it is older than the newest few.
        if (focus != null) {
            DiagnosticReports.Report focusReport = DiagnosticReports.parse(focus);
            if (focusReport != null) {
                for (DiagnosticReports.Report member : DiagnosticReports.sameGroup(all, focusReport))
                    if (!contains(out, member)) out.add(member);
            }
        }
        // Shader failures last; keep a small newest set only, sorted by name.
        List<DiagnosticReports.Report> shaders =
                new ArrayList<>(DiagnosticReports.newest(all, DiagnosticReports.Kind.SHADER_FAIL,
                        MAX_SHADERS));
        // Sorting happens after newest() has chosen the set, so name order decides which shader
        // files reach the shared budget first, not which are chosen.
        shaders.sort(Comparator.comparing(r -> r.file.getName()));
        out.addAll(shaders);
        return out;
    }

    private static boolean contains(List<DiagnosticReports.Report> reports, DiagnosticReports.Report r) {
        for (DiagnosticReports.Report report : reports) if (report.file.equals(r.file)) return true;
        return false;
    }

    /** Inputs gathered before the export starts, so nothing blocks on them. */
    public static final class Input {
        String report = "";
        byte[] logcat;
        long logcatOmitted;
        String logcatError;
        String exitInfo;
        File focus;
        File diagDir;
    }

    /** Write the zip to {@code out}; returns the entry names it contains. */
    public static List<String> write(Input in, OutputStream out) throws IOException {
        List<String> entries = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            text(zip, entries, "report.txt", in.report);
            if (in.exitInfo != null) text(zip, entries, "exit-info.txt", in.exitInfo);

            // This entry is always written. It is empty when there is neither a capture nor an
            // error.
            zip.putNextEntry(new ZipEntry("logcat.txt"));
            entries.add("logcat.txt");
            if (in.logcatError != null)
                zip.write(("[logcat: " + in.logcatError + "]\n")
                        .getBytes(StandardCharsets.UTF_8));
            if (in.logcat != null) writeTail(zip, in.logcat, in.logcatOmitted);
            zip.closeEntry();

            if (in.diagDir != null) {
                File gl = new File(in.diagDir, "gl_info.txt");
                if (gl.isFile())
                    file(zip, entries, "gl_info.txt", gl, REPORT_CAP);
                // select() returns shader reports last, so breaking out once this budget is spent
                // skips only shader files. file() counts the truncation note too, so the budget
                // can go negative: 2 MiB left, minus a 2 MiB tail plus its note.
                long shaderBudget = SHADERS_CAP;
                for (DiagnosticReports.Report r : select(in.diagDir, in.focus)) {
                    if (r.kind == DiagnosticReports.Kind.SHADER_FAIL) {
                        // All shader logs together share one byte budget.
                        if (shaderBudget <= 0) break;
                        long used = file(zip, entries, "shaders/" + r.file.getName(),
                                r.file, shaderBudget);
                        shaderBudget -= used;
                    } else {
                        // Session logs get the 4 MiB cap, and every other report gets the 1.5 MiB
                        // cap.
                        file(zip, entries, r.file.getName(), r.file,
                                r.kind == DiagnosticReports.Kind.SESSION
                                        ? SESSION_CAP : REPORT_CAP);
                    }
                }
            }
        }
        return entries;
    }

    private static void text(ZipOutputStream zip, List<String> entries,
                             String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        entries.add(name);
    }

    /** Copy a file, truncated to {@code cap} bytes (keeping a tail for text). */
    private static long file(ZipOutputStream zip, List<String> entries,
                             String name, File f, long cap) throws IOException {
        // The length is read once before copying, and copy() also stops at end of file. The entry
        // name is recorded before reading, so the entry is listed even when reading fails.
        long len = f.length();
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(f.lastModified());
        zip.putNextEntry(entry);
        entries.add(name);
        long written = 0;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (len > cap) {
                if (name.endsWith(".pb")) {
                    // .pb files keep their head; everything else keeps its tail.
                    written = copy(in, 0, cap, zip);
                } else {
                    // Example: a 5 MiB log with a 1.5 MiB cap skips the first 3,670,016 bytes and
                    // copies the last 1,572,864.
                    long skip = len - cap;
                    byte[] note = ("[… 前" + skip + " 个字节已省略 …]\n")
                            .getBytes(StandardCharsets.UTF_8);
                    zip.write(note);
                    written = note.length + copy(in, skip, cap, zip);
                }
            } else written = copy(in, 0, len, zip);
        } catch (IOException e) {
            // A read failure becomes a text line inside the entry instead of aborting the whole
            // zip.
            zip.write(("[无法读取 " + f.getName() + ": " + e.getMessage() + "]\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        zip.closeEntry();
        return written;
    }

    /**
     * Each chunk is limited to the bytes still allowed, so at most max bytes are written. Reading
     * stops early at end of file.
     */
    private static long copy(RandomAccessFile in, long from, long max, OutputStream out)
            throws IOException {
        in.seek(from);
        byte[] buf = new byte[64 * 1024];
        long done = 0;
        int n;
        while (done < max && (n = in.read(buf, 0,
                (int) Math.min(buf.length, max - done))) >= 0) {
            out.write(buf, 0, n);
            done += n;
        }
        return done;
    }

    /**
     * Write a logcat tail. Cropping to a fixed byte count can slice mid-line;
     * drop the leading partial line so every kept line is whole.
     */
    public static void writeTail(OutputStream out, byte[] buf, long omitted) throws IOException {
        int start = 0;
        // With nothing omitted, the buffer starts at the log's real beginning, so its first line
        // is whole and kept.
        if (omitted > 0) {
            int nl = 0;
            while (nl < buf.length && buf[nl] != '\n') nl++;
            // If the buffer has no newline at all, everything is kept. The note counts the dropped
            // partial line too: omitted 100 with the first newline at index 9 gives start 10 and a
            // count of 110.
            start = nl < buf.length ? nl + 1 : 0;
            out.write(("[… 前" + (omitted + start) + " 个字节已省略 …]\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        out.write(buf, start, buf.length - start);
    }

    /**
     * Bounded capture of a process's stdout: keeps only the newest {@code cap}
     * bytes and never needs the whole stream in memory.
     */
    public static final class TailBuffer extends OutputStream {
        private final byte[] ring;
        private long total;

        /**
         * Capacity is at least 1, so the modulo below never divides by zero. There is no locking
         * here; threads that share an instance must synchronize on it.
         */
        public TailBuffer(int cap) { ring = new byte[Math.max(1, cap)]; }

        @Override public void write(int b) {
            ring[(int) (total++ % ring.length)] = (byte) b;
        }

        @Override public void write(byte[] buf, int off, int len) {
            // The discarded head still has to advance the position, otherwise
            // the first kept byte lands at the wrong ring offset.
            if (len >= ring.length) {
                off += len - ring.length;
                total += len - ring.length;
                len = ring.length;
            }
            // The copy happens in at most two pieces, wrapping at the end of the ring.
            while (len > 0) {
                int at = (int) (total % ring.length);
                int n = Math.min(len, ring.length - at);
                System.arraycopy(buf, off, ring, at, n);
                off += n;
                len -= n;
                total += n;
            }
        }

        public long total() { return total; }
        public long omitted() { return Math.max(0, total - ring.length); }

        /** Retained bytes, oldest first. */
        public byte[] tail() {
            // Example: cap 4 and total 10 give n 4, start 6 and at 2. The result is ring[2..3]
            // followed by ring[0..1], oldest first.
            int n = (int) Math.min(total, ring.length);
            byte[] out = new byte[n];
            long start = total - n;
            int at = (int) (start % ring.length);
            int first = Math.min(n, ring.length - at);
            System.arraycopy(ring, at, out, 0, first);
            System.arraycopy(ring, 0, out, first, n - first);
            return out;
        }
    }
}
