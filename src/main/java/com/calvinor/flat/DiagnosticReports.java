package com.calvinor.flat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 诊断目录中的报告：CrashReporter 写入的 Java 崩溃与异常退出，以及引擎写入 CALVINOR_DIAG_DIR 的
 * 会话日志、原生崩溃、卡死与着色器失败。
 *
 * A report's group is its name up to the first dot, so exit-5000.txt and exit-5000.tombstone.pb
 * belong together. The number after the prefix is its time in ms.
 */
final class DiagnosticReports {
    enum Kind {
        SESSION("游戏会话"),
        NATIVE_CRASH("原生崩溃"),
        JAVA_CRASH("Java 崩溃"),
        HANG("游戏无响应"),
        EXIT("异常退出"),
        SHADER_FAIL("着色器失败");

        final String title;

        Kind(String title) {
            this.title = title;
        }
    }

    static final class Report {
        final File file;
        final Kind kind;
        final long epochMs;
        final String group;

        Report(File file, Kind kind, long epochMs, String group) {
            this.file = file;
            this.kind = kind;
            this.epochMs = epochMs;
            this.group = group;
        }
    }

    private static final Pattern NAME =
            Pattern.compile("(session|native-crash|java-crash|hang|exit|shader)-(\\d{1,18})([^.]*)\\..+");
    private static final Pattern CLEAN_EXIT = Pattern.compile("clean-exit-(\\d+)");
    /** Stale leftovers: a .part nobody finishes, and clean-exit markers long past any exit record. */
    private static final long PART_MAX_AGE_MS = 60L * 60 * 1000, MARKER_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    private DiagnosticReports() {}

    private static Report classify(File file) {
        Matcher m = NAME.matcher(file.getName());
        if (!file.isFile() || !m.matches() || file.getName().endsWith(".part")) return null;
        String group = m.group(1) + "-" + m.group(2) + m.group(3);
        Kind kind;
        switch (m.group(1)) {
            case "session": kind = Kind.SESSION; break;
            case "native-crash": kind = Kind.NATIVE_CRASH; break;
            case "java-crash": kind = Kind.JAVA_CRASH; break;
            case "hang": kind = Kind.HANG; break;
            case "shader": kind = Kind.SHADER_FAIL; break;
            // An exit that left a tombstone was a native crash; its text report goes with it.
            default: kind = new File(file.getParentFile(), group + ".tombstone.pb").isFile()
                    ? Kind.NATIVE_CRASH : Kind.EXIT;
        }
        return new Report(file, kind, Long.parseLong(m.group(2)), group);
    }

    /** Every report in the folder, newest first; each file once. */
    static List<Report> list(File dir) {
        List<Report> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return out;
        for (File file : files) {
            Report report = classify(file);
            if (report != null) out.add(report);
        }
        out.sort((a, b) -> a.epochMs != b.epochMs ? Long.compare(b.epochMs, a.epochMs)
                : a.file.getName().compareTo(b.file.getName()));
        return out;
    }

    /** Every file of the newest {@code max} groups of the kind. */
    static List<Report> newest(List<Report> all, Kind kind, int max) {
        Set<String> groups = new LinkedHashSet<>();
        List<Report> out = new ArrayList<>();
        for (Report report : all) {
            if (report.kind != kind) continue;
            if (!groups.contains(report.group) && groups.size() >= max) continue;
            groups.add(report.group);
            out.add(report);
        }
        return out;
    }

    /** The report a file holds, or null; shader logs never stand for a crash. */
    static Report parse(File file) {
        Report report = classify(file);
        return report == null || report.kind == Kind.SHADER_FAIL ? null : report;
    }

    static List<Report> sameGroup(List<Report> all, Report report) {
        List<Report> out = new ArrayList<>();
        for (Report other : all)
            if (other.kind != Kind.SHADER_FAIL && other.group.equals(report.group)) out.add(other);
        return out;
    }

    private static boolean crash(Kind kind) {
        return kind != Kind.SESSION && kind != Kind.SHADER_FAIL;
    }

    static Report newestCrash(List<Report> all) {
        for (Report report : all) if (crash(report.kind)) return report;
        return null;
    }

    /** The newest crash after the banner was last seen, or null. */
    static Report bannerReport(List<Report> all, long seenMs) {
        Report newest = newestCrash(all);
        return newest != null && newest.epochMs > seenMs ? newest : null;
    }

    /**
     * Keeps the newest {@code perKind} groups of each crash kind and of shader logs, and the
     * newest {@code sessions} session logs while they fit in {@code sessionBytes} (the newest one
     * always stays). Also drops stale .part files and clean-exit markers.
     */
    static void prune(File dir, int perKind, long sessionBytes, int sessions, long nowMs) {
        List<Report> all = list(dir);
        Set<File> keep = new LinkedHashSet<>();
        for (Kind kind : Kind.values())
            if (kind != Kind.SESSION) for (Report report : newest(all, kind, perKind)) keep.add(report.file);
        List<Report> newestSessions = newest(all, Kind.SESSION, sessions);
        long bytes = 0;
        for (int i = 0; i < newestSessions.size(); i++) {
            bytes += newestSessions.get(i).file.length();
            if (i > 0 && bytes > sessionBytes) break;
            keep.add(newestSessions.get(i).file);
        }
        for (Report report : all) if (!keep.contains(report.file)) report.file.delete();
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            long age = nowMs - file.lastModified();
            if (file.getName().endsWith(".part") && age > PART_MAX_AGE_MS
                    || CLEAN_EXIT.matcher(file.getName()).matches() && age > MARKER_MAX_AGE_MS)
                file.delete();
        }
    }

    /** pid → time in ms of each clean-exit marker that CrashReporter.markCleanExit wrote. */
    static Map<Integer, Long> cleanExitMarkers(File dir) {
        Map<Integer, Long> out = new HashMap<>();
        File[] files = dir.listFiles();
        if (files == null) return Collections.emptyMap();
        for (File file : files) {
            Matcher m = CLEAN_EXIT.matcher(file.getName());
            if (!m.matches()) continue;
            try {
                out.put(Integer.parseInt(m.group(1)), Long.parseLong(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()));
            } catch (IOException | NumberFormatException unreadable) {
                // a marker being written or damaged counts as absent
            }
        }
        return out;
    }
}
