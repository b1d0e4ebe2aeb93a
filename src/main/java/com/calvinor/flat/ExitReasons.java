/*
 * Classifies and formats process exit records for the launcher and its ":game" process. Record
 * holds one exit as plain fields. isGameProcess and isLauncherProcess pick out the two process
 * names, cleanExit matches a record against clean-exit times keyed by pid, and abnormal uses
 * reason, status and process to decide which exits count as failures. The name helpers and time
 * feed format, which renders one record as labelled text lines. All members are static and the
 * class keeps no state.
 */
package com.calvinor.flat;

import android.app.ActivityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 游戏被操作系统终止时的诊断逻辑。
 * 只有启动器进程 {@code <package>} 与游戏进程 {@code <package>:game} 的退出记录会被采用。
 */
final class ExitReasons {
    /**
     * Appended to the package name to form the game process name, so package "a.b" gives
     * "a.b:game".
     */
    static final String GAME_SUFFIX = ":game";
    /**
     * Exit reason codes run from 0 to 16. abnormal switches on them and reasonName prints each by
     * name; codes outside this set print as REASON_ followed by the number.
     */
    static final int REASON_UNKNOWN = 0;
    static final int REASON_EXIT_SELF = 1;
    static final int REASON_SIGNALED = 2;
    static final int REASON_LOW_MEMORY = 3;
    static final int REASON_CRASH = 4;
    static final int REASON_CRASH_NATIVE = 5;
    static final int REASON_ANR = 6;
    static final int REASON_INITIALIZATION_FAILURE = 7;

    static final int REASON_PERMISSION_CHANGE = 8;
    static final int REASON_EXCESSIVE_RESOURCE_USAGE = 9;
    static final int REASON_USER_REQUESTED = 10;
    static final int REASON_USER_STOPPED = 11;
    static final int REASON_DEPENDENCY_DIED = 12;
    static final int REASON_OTHER = 13;
    static final int REASON_FREEZER = 14;
    static final int REASON_PACKAGE_STATE_CHANGE = 15;
    static final int REASON_PACKAGE_UPDATED = 16;
    /**
     * Window for cleanExit: a clean-exit time counts if it falls from 120 s before to 10 s after
     * the record's timestamp, with both ends included.
     */
    static final long MARKER_BEFORE_MS = 120_000L;
    static final long MARKER_AFTER_MS = 10_000L;

    private ExitReasons() {
    }

    /**
     * Only an exact match counts, so the bare package name or any other suffix returns false, and
     * a null process name returns false.
     */
    public static boolean isGameProcess(String processName, String packageName) {
        return processName != null && processName.equals(packageName + GAME_SUFFIX);
    }

    public static boolean isLauncherProcess(String processName, String packageName) {
        return processName != null && processName.equals(packageName);
    }

    /**
     * Looks up the clean-exit time stored under the record's pid and checks it against the marker
     * window, and a pid with no entry gives false. Example: for a record at 1,000,000 ms, an entry
     * at 900,000 is 100 s early and passes, while an entry at 1,015,000 is 15 s late and fails.
     */
    public static boolean cleanExit(Record record, Map<Integer, Long> cleanExits) {
        Long exitAt = cleanExits.get(record.pid);
        return exitAt != null
            && exitAt >= record.timestamp - MARKER_BEFORE_MS
            && exitAt <= record.timestamp + MARKER_AFTER_MS;
    }

    /**
     * Returns false for any process that is neither launcher nor game. Crash, native crash, ANR
     * and initialization failure count for both processes, while low memory, excessive resource
     * usage and dependency death count only for the game. Every other listed reason and any
     * unknown code return false.
     */
    public static boolean abnormal(Record record, String packageName, boolean returnedToLauncher) {
        boolean game = isGameProcess(record.processName, packageName);
        boolean launcher = isLauncherProcess(record.processName, packageName);
        if (!game && !launcher) {
            return false;
        }
        switch (record.reason) {
            case REASON_UNKNOWN:
            case REASON_EXIT_SELF:
            case REASON_OTHER:
                // For these reasons only a game exit with a nonzero status counts, so status 0
                // from the game, or any launcher exit, is not abnormal.
                return game && record.status != 0;
            case REASON_SIGNALED:
                // A game killed with status 9 after the user had returned to the launcher is not
                // counted. Any other status, or status 9 without that return, is counted.
                return game && !(returnedToLauncher && record.status == 9);
            case REASON_LOW_MEMORY:
            case REASON_EXCESSIVE_RESOURCE_USAGE:
            case REASON_DEPENDENCY_DIED:
                return game;
            case REASON_CRASH:
            case REASON_CRASH_NATIVE:
            case REASON_ANR:
            case REASON_INITIALIZATION_FAILURE:
                return true;
            default:
                return false;
        }
    }

    public static String reasonName(int reason) {
        switch (reason) {
            case REASON_UNKNOWN:
                return "UNKNOWN";
            case REASON_EXIT_SELF:
                return "EXIT_SELF";
            case REASON_SIGNALED:
                return "SIGNALED";
            case REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case REASON_CRASH:
                return "CRASH";
            case REASON_CRASH_NATIVE:
                return "CRASH_NATIVE";
            case REASON_ANR:
                return "ANR";
            case REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case REASON_USER_REQUESTED:
                return "USER_REQUESTED";
            case REASON_USER_STOPPED:
                return "USER_STOPPED";
            case REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case REASON_OTHER:
                return "OTHER";
            case REASON_FREEZER:
                return "FREEZER";
            case REASON_PACKAGE_STATE_CHANGE:
                return "PACKAGE_STATE_CHANGE";
            case REASON_PACKAGE_UPDATED:
                return "PACKAGE_UPDATED";
            default:
                return "REASON_" + reason;
        }
    }

    /**
     * Maps the listed signal numbers to their names; any other number falls through to the default
     * text with the number appended.
     */
    public static String signalName(int signal) {
        switch (signal) {
            case 3:
                return "SIGQUIT";
            case 4:
                return "SIGILL";
            case 5:
                return "SIGTRAP";
            case 6:
                return "SIGABRT";
            case 7:
                return "SIGBUS";
            case 8:
                return "SIGFPE";
            case 9:
                return "SIGKILL";
            case 11:
                return "SIGSEGV";
            case 13:
                return "SIGPIPE";
            case 15:
                return "SIGTERM";
            default:
                return "信号 " + signal;
        }
    }

    public static String importanceName(int importance) {
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return "FOREGROUND";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                return "FOREGROUND_SERVICE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                return "VISIBLE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                return "PERCEPTIBLE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return "SERVICE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
                return "TOP_SLEEPING";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE:
                return "CANT_SAVE_STATE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
                return "CACHED";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
                return "GONE";
            default:
                // Unlisted importance values print as their plain decimal number.
                return Integer.toString(importance);
        }
    }

    /**
     * A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
     * shared. Locale.ROOT fixes the digit style, and Z appends the default zone's numeric offset.
     */
    public static String time(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ROOT)
            .format(new Date(timestamp));
    }

    /**
     * Writes one newline-terminated line per field. The status line gains a signal name only for
     * SIGNALED and CRASH_NATIVE, where status is read as a signal number, and a null description
     * prints as empty.
     */
    public static String format(Record record) {
        StringBuilder text = new StringBuilder();
        text.append("原因：").append(reasonName(record.reason))
            .append(" (").append(record.reason).append(")\n");
        text.append("状态：").append(record.status);
        if (record.reason == REASON_SIGNALED || record.reason == REASON_CRASH_NATIVE) {
            text.append(" (").append(signalName(record.status)).append(')');
        }
        text.append('\n');
        text.append("描述：").append(record.description == null ? "" : record.description).append('\n');
        text.append("重要性：").append(importanceName(record.importance))
            .append(" (").append(record.importance).append(")\n");
        text.append("pss：").append(record.pssKb).append(" KB, rss: ")
            .append(record.rssKb).append(" KB\n");
        text.append("时间戳：").append(time(record.timestamp))
            .append(" (").append(record.timestamp).append(")\n");
        text.append("pid：").append(record.pid).append('\n');
        text.append("进程：").append(record.processName).append('\n');
        return text.toString();
    }

    /**
     * Immutable snapshot of one exit with package-private fields. pssKb and rssKb are in
     * kilobytes, and timestamp is in milliseconds, as time and cleanExit read it.
     */
    public static final class Record {
        final long timestamp;
        final int pid;
        final String processName;
        final int reason;
        final int status;
        final int importance;
        final long pssKb;
        final long rssKb;
        final String description;

        public Record(long timestamp, int pid, String processName, int reason, int status,
                      int importance, long pssKb, long rssKb, String description) {
            this.timestamp = timestamp;
            this.pid = pid;
            this.processName = processName;
            this.reason = reason;
            this.status = status;
            this.importance = importance;
            this.pssKb = pssKb;
            this.rssKb = rssKb;
            this.description = description;
        }
    }
}
