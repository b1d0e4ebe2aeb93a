package com.calvinor.flat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Banner offering to share the newest crash report found by CrashReporter.
 *
 * Scans run on CrashReporter.EXECUTOR; refresh() scans immediately and
 * once more 4 s later, and results are applied on the main thread.
 */
final class CrashBanner {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending follow-up scan.
     */
    private final Runnable delayedScan = this::scan;
    private LinearLayout container;
    private Skin skin;

    // Report currently shown; re-applied when the view is rebuilt.
    private DiagnosticReports.Report shown;

    public CrashBanner(Activity activity) {
        this.activity = activity;
    }

    /** The banner's host view; hidden until a report is found. */
    public View view(Skin skin) {
        this.skin = skin;
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setVisibility(View.GONE);
        // Re-applies a report found before the view was rebuilt.
        if (shown != null) fill(shown);
        return container;
    }

    /** Immediate scan + one delayed follow-up. */
    public void refresh() {
        // Drops any pending follow-up so repeated calls do not stack delayed scans.
        main.removeCallbacks(delayedScan);
        scan();
        main.postDelayed(delayedScan, 4000);
    }

    public void stop() {
        // Clears posted results and the delayed scan. A scan already running on the executor can
        // still post its result later, which the finishing check handles.
        main.removeCallbacksAndMessages(null);
    }

    private void scan() {
        CrashReporter.EXECUTOR.execute(() -> {
            DiagnosticReports.Report newest = null;
            try {
                newest = CrashReporter.scan(activity.getApplicationContext());
            } catch (Exception ignored) {
                // scan failed: no banner this time
            }
            final DiagnosticReports.Report found = newest;
            main.post(() -> {
                // Results that arrive after the activity is finishing or destroyed are ignored.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                shown = found;
                if (found == null) hide();
                else fill(found);
            });
        });
    }

    private void hide() {
        shown = null;
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    private void fill(DiagnosticReports.Report report) {
        // Before view() has run there is nothing to fill. shown is kept so view() applies it
        // later.
        if (container == null || skin == null) return;
        container.removeAllViews();
        final int accent = 0xFFE8604F;
        ViewGroup panel = skin.panel(accent);
        // Header: kind title + time.
        String when = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
                .format(new Date(report.epochMs));
        panel.addView(skin.label(report.kind.title + " · " + when, accent));
        panel.addView(skin.text("游戏意外关闭。是否分享崩溃报告？",
                14, 0xFFE6EAED), skin.below(4));

        LinearLayout row = new LinearLayout(activity);
        // Passing hide as the callback lets sharing clear the banner.
        row.addView(skin.secondary("Share", () ->
                        LogShare.share(activity, skin, report.file, this::hide)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams dismiss =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        dismiss.leftMargin = skin.dp(8);
        row.addView(skin.secondary("Dismiss", () -> {
            // Record this report's time as seen, then hide the banner.
            CrashReporter.markBannerSeen(activity, report.epochMs);
            hide();
        }), dismiss);
        panel.addView(row, skin.below(10));

        LinearLayout.LayoutParams panelLp = skin.below(0);
        panelLp.bottomMargin = skin.dp(14);
        container.addView(panel, panelLp);
        container.setVisibility(View.VISIBLE);
    }
}
