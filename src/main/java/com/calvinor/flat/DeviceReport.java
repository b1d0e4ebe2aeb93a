/*
 * Assembles the plain-text header of a diagnostic report: app name and version, package, device,
 * ABIs, locale and time, then display size, memory and free storage. A blank line follows, then
 * the GL probe text.
 */
package com.calvinor.flat;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/** report.txt 开头的设备与应用信息，后接 GL 探测结果。 */
final class DeviceReport {
    private DeviceReport() {}

    static String build(Context context, String glReport) {
        StringBuilder out = new StringBuilder()
                .append(context.getString(R.string.app_name)).append(' ').append(CrashReporter.appVersion())
                .append("\npackage: ").append(context.getPackageName())
                .append("\ndevice: ").append(CrashReporter.device())
                .append("\nABI: ").append(String.join(", ", Build.SUPPORTED_ABIS))
                .append("\nlocale: ").append(Locale.getDefault())
                .append("\ntime: ").append(ExitReasons.time(System.currentTimeMillis()));
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        out.append("\ndisplay: ").append(display.widthPixels).append('x').append(display.heightPixels)
                .append(" @ ").append(display.densityDpi).append(" dpi");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place.
        context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        // Shifting right by 20 turns bytes into whole MiB, rounding down: 3,221,225,472 bytes
        // gives 3072.
        out.append("\nmemory: ").append(memory.availMem >> 20).append(" MiB free of ")
                .append(memory.totalMem >> 20).append(" MiB").append(memory.lowMemory ? " (low)" : "")
                .append("\nstorage: ").append(context.getFilesDir().getUsableSpace() >> 20).append(" MiB free")
                .append("\n\n").append(glReport == null ? "" : glReport);
        return out.toString();
    }
}
