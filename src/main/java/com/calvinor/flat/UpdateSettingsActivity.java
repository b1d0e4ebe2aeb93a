/*
 * Renders UpdateManager's snapshot as a status line, the release notes and one action button for
 * the current state. It redraws on each change while resumed, because the listener is added in
 * onResume and removed in onPause. The toggle writes the automatic-check preference directly.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/** “Updates”：检查、下载并安装新的发布版本。 */
public final class UpdateSettingsActivity extends Activity {
    private Skin skin;
    private UpdateManager manager;
    private TextView status;
    private LinearLayout actions;
    /**
     * One object held in a field, so unlisten removes the same listener that listen added; a
     * method reference written again would be a new object.
     */
    private final UpdateManager.Listener listener = this::render;

    /** One line on where the update stands, with the reason a refused or failed install gave. */
    static CharSequence status(Context context, UpdateManager.Snapshot s) {
        CharSequence line = line(context, s);
        // FAILED's line already includes the error, so it is appended only for other states, such
        // as UP_TO_DATE with the installer's not-newer message.
        return s.error == null || s.state == UpdateManager.State.FAILED ? line : line + " " + s.error;
    }

    private static CharSequence line(Context context, UpdateManager.Snapshot s) {
        String found = s.candidate == null ? "" : "GDroid " + s.candidate.tag;
        switch (s.state) {
            case CHECKING: return "正在检查更新…";
            case AVAILABLE: return found + " 可用。";
            case DOWNLOADING: return "正在下载 " + found + "：" + android.text.format.Formatter.formatShortFileSize(
                    context, s.downloaded) + " / " + android.text.format.Formatter.formatShortFileSize(context, s.candidate.size);
            case READY: return found + " 已下载，可以安装。";
            case INSTALLING: return "正在安装 " + found + "…";
            case FAILED: return "无法检查或下载更新：" + s.error;
            case UP_TO_DATE: return "此版本已是最新。";
            // IDLE lands here: checkedAt 0 means no check has succeeded yet; otherwise the last
            // check is shown relative to now.
            default: return s.checkedAt == 0 ? "尚未检查更新。" : "上次检查："
                    + DateUtils.getRelativeTimeSpanString(s.checkedAt) + "。";
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        manager = UpdateManager.get(this);
        LinearLayout column = skin.screen("Updates", "GDroid 当前版本 " + manager.currentVersion()
                + "。更新从 GitHub 的发布页面下载，校验后由系统安装程序安装。");
        LinearLayout panel = skin.panel(skin.accent);
        status = skin.text("", 14, 0xffe6eaed);
        panel.addView(status);
        actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        panel.addView(actions, skin.below(6));
        column.addView(panel, skin.below(16));
        ToggleButton automatic = skin.toggle(manager.automatic());
        automatic.setOnCheckedChangeListener((button, on) -> manager.setAutomatic(on));
        column.addView(skin.row("自动检查", "每天检查一次新版本。", automatic, automatic::toggle), skin.below(8));
        column.addView(skin.link("打开发布页面", () -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateRelease.REPOSITORY + "/releases")))), skin.below(8));
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.listen(listener);
        // Rendering here picks up changes made while paused, which the removed listener missed.
        render();
    }

    @Override
    protected void onPause() {
        manager.unlisten(listener);
        super.onPause();
    }

    private void render() {
        UpdateManager.Snapshot s = manager.snapshot();
        status.setText(status(this, s));
        actions.removeAllViews();
        // Notes show for any state with a candidate except UP_TO_DATE.
        if (s.candidate != null && !s.candidate.notes.isEmpty() && s.state != UpdateManager.State.UP_TO_DATE)
            actions.addView(skin.text(s.candidate.notes, 12.5f, 0xff8d99a3), skin.below(6));
        switch (s.state) {
            case AVAILABLE:
                actions.addView(skin.primary("下载 " + s.candidate.tag, manager::download), skin.below(10));
                break;
            case DOWNLOADING:
                actions.addView(skin.secondary("Cancel", manager::cancel), skin.below(10));
                break;
            case READY:
                actions.addView(skin.primary("安装 " + s.candidate.tag, manager::install), skin.below(10));
                break;
            case CHECKING:
            // No button while checking or installing; check and install would refuse then anyway.
            case INSTALLING:
                break;
            default:
                // FAILED, UP_TO_DATE and IDLE offer a new check.
                actions.addView(skin.secondary("检查更新", manager::check), skin.below(10));
        }
    }
}
