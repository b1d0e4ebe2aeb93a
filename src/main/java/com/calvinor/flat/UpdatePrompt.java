/*
 * Shows a dimmed overlay offering to install an update once its APK is downloaded, reading state
 * from UpdateManager's snapshot. "Later" stores the update's tag under prompt_later in the same
 * preferences. refresh hides the overlay while the READY tag equals that stored one, so a newer
 * update prompts again. refresh does nothing until view has built the overlay.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 覆盖启动器的提示：已下载的更新可以安装时显示一次，“稍后”为该版本关闭它。 */
final class UpdatePrompt {
    private final Activity activity;
    private FrameLayout overlay;
    private TextView message;

    UpdatePrompt(Activity activity) {
        this.activity = activity;
    }

    /** The full-screen overlay; hidden until refresh finds something to offer. */
    View view(Skin skin, String franchiseId) {
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xb0000000);
        // Clickable so taps on the dimmed area don't reach the launcher beneath.
        overlay.setClickable(true);
        LinearLayout panel = skin.panel(skin.accent);
        panel.addView(skin.label("Updates", skin.accent));
        message = skin.text("", 15, 0xffe6eaed);
        panel.addView(message, skin.below(6));
        LinearLayout buttons = new LinearLayout(activity);
        // Starts the install, then opens the settings screen with the same franchise, where
        // progress and errors show.
        buttons.addView(skin.primary("立即安装", () -> {
            UpdateManager.get(activity).install();
            activity.startActivity(new Intent(activity, UpdateSettingsActivity.class).putExtra("franchise", franchiseId));
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams later = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        later.leftMargin = skin.dp(8);
        buttons.addView(skin.secondary("稍后", this::later), later);
        panel.addView(buttons, skin.below(14));
        FrameLayout.LayoutParams centre = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        centre.leftMargin = centre.rightMargin = skin.dp(24);
        overlay.addView(panel, centre);
        refresh();
        return overlay;
    }

    private String tag() {
        UpdateManager.Snapshot s = UpdateManager.get(activity).snapshot();
        // A tag only in READY; otherwise null, which hides the overlay and, stored by later,
        // removes the prompt_later key.
        return s.state == UpdateManager.State.READY ? s.candidate.tag : null;
    }

    private void later() {
        activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("prompt_later", tag()).apply();
        refresh();
    }

    void refresh() {
        if (overlay == null) return;
        String tag = tag();
        boolean show = tag != null && !tag.equals(activity.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .getString("prompt_later", null));
        if (show) message.setText("GDroid " + tag + " 已下载。现在安装吗？");
        overlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
