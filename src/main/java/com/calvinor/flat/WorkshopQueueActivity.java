/*
 * Shows one Steam Workshop download queue in two stages: a review stage where the user picks
 * entries and starts a download, and a run stage with per-item and overall progress and pause,
 * resume, retry and clear actions. One background thread loads the queue, saves selections and
 * resets failed entries, and posts each result to the main thread, which drops it once the
 * activity is destroyed. While the activity is resumed, a half-second timer calls render(), which
 * redraws the screen or starts a reload when the service's state calls for one. The list rows are
 * rebuilt only when a summary key changes, and the selection can change only while reviewing with
 * the queue in phase REVIEW.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkshopQueueActivity extends Activity {
    /**
     * Colours are packed ARGB values with full alpha, used for text and row status.
     */
    private static final int MUTED = 0xff8d99a3;
    private static final int TEXT = 0xffe6eaed;
    private static final int OK = 0xff86c96f;
    private static final int ERROR = 0xffe8604f;
    private static final int DIM = 0xff5b666f;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs load, save and retry work in the order it is submitted, so a load
     * queued after a save reads what was saved.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Backs the list adapter; it is cleared and refilled only on the main thread, inside render().
     */
    private final List<WorkshopQueue.Entry> rows = new ArrayList<>();
    /**
     * Redraws and then schedules itself again in 500 ms, so the screen follows the service's
     * progress without callbacks from it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            render();
            ui.postDelayed(this, 500);
        }
    };

    private Skin skin;
    private ListView list;
    private WorkshopQueue queue;
    /**
     * True from the moment load() submits work until its result is posted back, which keeps
     * render() from starting a second reload.
     */
    private boolean loading;
    private boolean destroyed;
    /**
     * True while the user is choosing entries; it is set from the queue's phase on each load and
     * cleared once a selection is saved.
     */
    private boolean reviewing;
    /** The service was seen running since the last load. */
    private boolean ran;
    /**
     * Shown above the summary; once set, it stays until begin() succeeds or resume() runs.
     */
    private String error;
    /**
     * Free bytes on the game storage, or -1 when unknown, which disables the space check.
     */
    private long usable = -1;
    /**
     * The key of the last row rebuild; setting it to "" forces render() to rebuild the rows on its
     * next pass.
     */
    private String signature = "";

    private BaseAdapter adapter;
    private TextView title;
    private TextView summary;
    private TextView space;
    private CheckBox linked;
    private TextView note;
    private LinearLayout reviewControls;
    private Button downloadMissing;
    private Button downloadAll;
    private Button downloadSelected;
    private TextView cancel;
    private LinearLayout runControls;
    private TextView itemText;
    private ProgressBar itemBar;
    private TextView overallText;
    private ProgressBar overallBar;
    private Button pause;
    private Button resume;
    private Button retry;
    private TextView clear;
    private LinearLayout checklistControls;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // start() must run first because it sets skin, which every view helper below depends on.
        LinearLayout header = start("创意工坊合集");
        header.addView(title = text("", 17, TEXT), below(4));
        header.addView(summary = text("", 13.5f, TEXT), below(8));
        header.addView(space = text("", 13.5f, MUTED), below(6));
        linked = check("包含关联合集");
        // Toggling linked collections changes which entries are in scope, so the selection is
        // reset to the "missing" preset and the rows are rebuilt.
        linked.setOnClickListener(v -> {
            if (queue != null && reviewing && queue.phase == WorkshopQueue.Phase.REVIEW) {
                queue.setIncludeLinked(linked.isChecked());
                queue.select(WorkshopQueue.Mode.MISSING);
                signature = "";
                render();
            }
        });
        header.addView(linked, below(6));
        header.addView(note = text("", 13, MUTED), below(6));

        reviewControls = vertical();
        // A null mode for "download selected" makes begin() keep the current hand-made selection.
        reviewControls.addView(downloadMissing = primary("下载缺失且过时", () -> begin(WorkshopQueue.Mode.MISSING)), below(12));
        reviewControls.addView(downloadAll = secondary("下载全部", () -> begin(WorkshopQueue.Mode.ALL)), below(8));
        reviewControls.addView(downloadSelected = secondary("下载所选", () -> begin(null)), below(8));
        reviewControls.addView(cancel = link("取消此下载", this::cancel), below(4));
        header.addView(reviewControls);

        runControls = vertical();
        runControls.addView(itemText = text("", 13.5f, TEXT), below(10));
        runControls.addView(itemBar = bar(), barParams());
        runControls.addView(overallText = text("", 13.5f, TEXT), below(10));
        runControls.addView(overallBar = bar(), barParams());
        LinearLayout buttons = new LinearLayout(this);
        pause = secondary("Pause", SteamDownloadService::pause);
        resume = secondary("Resume", this::resume);
        retry = secondary("重试失败", this::retryFailed);
        // The three buttons get equal weight, and each one after the first gets an 8 dp gap on its
        // left.
        for (Button button : new Button[]{pause, resume, retry}) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (buttons.getChildCount() > 0) p.leftMargin = dp(8);
            buttons.addView(button, p);
        }
        runControls.addView(buttons, below(12));
        runControls.addView(clear = link("清空此列表", this::clearFinished), below(4));
        header.addView(runControls);

        checklistControls = new LinearLayout(this);
        checklistControls.addView(link("全选", () -> pick(true)));
        checklistControls.addView(link("全不选", () -> pick(false)));
        header.addView(checklistControls, below(14));

        // getView reuses a recycled row through the Row stored in the view's tag, so each row is
        // built only once.
        adapter = new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return rows.get(position).id; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                Row row = convert == null ? new Row() : (Row) convert.getTag();
                row.bind(rows.get(position));
                return row.view;
            }
        };
        finish(header, adapter);
        // The first load starts before onResume begins the refresh timer.
        load();
    }

    /**
     * Reads the queue off the main thread, then installs it, the free space and any failure
     * message in one main-thread post.
     */
    private void load() {
        loading = true;
        worker.execute(() -> {
            WorkshopQueue loaded = null;
            String failure = null;
            long free = -1;
            try {
                // While the service is running and not waiting for a selection, its live queue is
                // shown as is, with no install annotation and free space left unknown (-1).
                if (SteamDownloadService.active() && !SteamDownloadService.awaitingSelection()) loaded = SteamDownloadService.liveQueue();
                else {
                    loaded = SteamDownloadService.savedQueue(this);
                    GameContentProfile profile = GameContentProfile.forId(SteamDownloadService.prefs(this).getString("profile", ""));
                    if (loaded != null && profile != null) {
                        File content = Storage.content(this, profile);
                        // Garry's Mod addons are scanned from the content folder itself; other
                        // games are scanned in the game directory's custom folder.
                        loaded.annotate(profile == GameContentProfile.GARRYSMOD
                                ? GmodAddons.installed(content)
                                : SteamWorkshopInstall.installed(SteamFiles.inside(content, profile.gameDir + "/custom")));
                        free = content.getUsableSpace();
                    }
                }
            } catch (Exception exception) {
                // On failure, free space goes back to unknown so begin() does not block on a stale
                // figure.
                failure = exception.getMessage();
                free = -1;
            }
            // The results are copied into effectively final locals so that the posted lambda can
            // capture them.
            WorkshopQueue result = loaded;
            long space = free;
            String message = failure;
            ui.post(() -> {
                // The activity may have been destroyed while the worker ran; the flag catches
                // posts queued after onDestroy cleared the handler.
                if (destroyed) return;
                loading = false;
                queue = result;
                usable = space;
                // A prior error is kept when this load succeeds; it is only replaced, never
                // cleared, here.
                if (message != null) error = message;
                // Review mode depends only on the loaded queue's phase, so reopening the screen
                // mid-download shows the run controls.
                reviewing = result != null && result.phase == WorkshopQueue.Phase.REVIEW;
                // Syncs the checkbox with the saved choice without firing its click listener.
                if (result != null) linked.setChecked(result.includeLinked);
                signature = "";
                render();
            });
        });
    }

    /**
     * Applies the preset (if any), checks that something is selected and fits in the known free
     * space, then saves the queue and hands it to the service.
     */
    private void begin(WorkshopQueue.Mode mode) {
        WorkshopQueue chosen = queue;
        // While a chosen queue is being saved (phase DOWNLOADING), its selection is left alone.
        if (chosen == null || !reviewing || chosen.phase != WorkshopQueue.Phase.REVIEW) return;
        // For example, mode MISSING with 3 current and 5 outdated or missing downloadable entries
        // leaves 5 selected.
        if (mode != null) chosen.select(mode);
        WorkshopQueue.Summary sum = chosen.summary();
        if (sum.selected == 0) {
            error = "未选择任何内容。";
            render();
            return;
        }
        // For example, needing 2 GiB with 1.5 GiB free stops here; a free-space value of -1 skips
        // the check.
        if (usable >= 0 && sum.neededBytes > usable) {
            error = "存储空间不足：这大约需要 " + GmodAddons.sizeText(sum.neededBytes) + ", "
                    + GmodAddons.sizeText(usable) + " 空闲。取消选择项目或清理空间。";
            render();
            return;
        }
        // The phase is set before the save so that pick, the row checkboxes and the linked toggle
        // all leave the selection alone during the save.
        chosen.phase = WorkshopQueue.Phase.DOWNLOADING;
        worker.execute(() -> {
            String failure = null;
            try {
                chosen.save(SteamDownloadService.queueFile(this));
            } catch (Exception exception) {
                failure = "无法保存选择：" + exception.getMessage();
            }
            String result = failure;
            ui.post(() -> {
                if (destroyed) return;
                if (result != null) {
                    // A failed save returns the queue to REVIEW so the user can edit and try
                    // again.
                    chosen.phase = WorkshopQueue.Phase.REVIEW;
                    error = result;
                    render();
                    return;
                }
                reviewing = false;
                error = null;
                // choose(true) hands the saved selection to a waiting service; if none is waiting,
                // resume() starts the service fresh.
                if (!SteamDownloadService.choose(true)) resume();
                // Reloads so the screen switches to the running queue.
                load();
            });
        });
    }

    private void cancel() {
        // If the service was waiting for a choice, declining ends it and the screen closes;
        // otherwise the saved queue is discarded and the screen closes only if that succeeds.
        if (SteamDownloadService.choose(false)) finish();
        else SteamDownloadService.discard(this, failure -> {
            if (failure != null) {
                error = failure;
                if (!destroyed) render();
            } else if (!destroyed) finish();
        });
    }

    /**
     * Starts the service from the saved profile, Workshop and language settings with the saved or
     * anonymous login; a start failure becomes the shown error.
     */
    private void resume() {
        error = null;
        try {
            SharedPrefsView prefs = new SharedPrefsView();
            SteamDownloadService.start(this, prefs.profile, prefs.workshop, prefs.language,
                    SteamDownloadService.savedOrAnonymous(this), true);
        } catch (Exception exception) {
            error = exception.getMessage() + " 若需要登录，请从 Steam 界面恢复。";
        }
        render();
    }

    private void retryFailed() {
        WorkshopQueue chosen = queue;
        // Failed entries are reset only while the service is idle, so a running download never
        // sees its queue change.
        if (chosen == null || SteamDownloadService.active()) return;
        worker.execute(() -> {
            String failure = null;
            try {
                // retryFailed() reports how many entries it reset; zero means there was nothing to
                // retry, so nothing is saved.
                if (chosen.retryFailed() == 0) failure = "没有失败项。";
                else chosen.save(SteamDownloadService.queueFile(this));
            } catch (Exception exception) {
                failure = exception.getMessage();
            }
            String result = failure;
            ui.post(() -> {
                if (destroyed) return;
                if (result != null) {
                    error = result;
                    render();
                } else {
                    // After a successful save the service is restarted and the queue reloaded.
                    resume();
                    load();
                }
            });
        });
    }

    private void clearFinished() {
        // Clearing is blocked during a run; on success the saved queue is gone and the screen
        // closes.
        if (SteamDownloadService.active()) return;
        SteamDownloadService.discard(this, failure -> {
            if (failure != null) {
                error = failure;
                if (!destroyed) render();
            } else if (!destroyed) finish();
        });
    }

    /**
     * Selects or deselects every entry at once, but only in review; the row signature is cleared
     * so the checkboxes redraw.
     */
    private void pick(boolean selected) {
        WorkshopQueue chosen = queue;
        if (chosen == null || !reviewing || chosen.phase != WorkshopQueue.Phase.REVIEW) return;
        for (WorkshopQueue.Entry entry : chosen.entries) queue.setSelected(entry, selected);
        signature = "";
        render();
    }

    /**
     * Called by the timer and after every state change; it may start a reload and return early
     * instead of drawing.
     */
    private void render() {
        boolean active = SteamDownloadService.active();
        // Once a run ends, its saved queue is read: the live one may have come and gone between
        // two passes.
        if (active) ran = true;
        else if (ran && !loading) {
            ran = false;
            load();
            return;
        }
        // A service that now waits for a selection needs a fresh load so that the review controls
        // appear, unless the user is already reviewing or a load is in progress.
        if (!reviewing && !loading && (queue == null || active) && SteamDownloadService.awaitingSelection()) {
            load();
            return;
        }
        WorkshopQueue live = SteamDownloadService.liveQueue();
        // During a run the live queue replaces the loaded one, so progress comes straight from the
        // service's copy.
        if (active && !reviewing && live != null) queue = live;
        WorkshopQueue current = queue;
        // With no queue, every control is hidden and the title says whether it is loading,
        // preparing or idle.
        if (current == null) {
            title.setText(loading ? "加载中…" : active ? "准备中…" : "没有进行中的创意工坊合集。");
            summary.setText(error != null ? error : loading ? "" : SteamDownloadService.status(this));
            note.setVisibility(View.GONE);
            reviewControls.setVisibility(View.GONE);
            runControls.setVisibility(View.GONE);
            checklistControls.setVisibility(View.GONE);
            linked.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
            rows.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        WorkshopQueue.Summary sum = current.summary();
        title.setText(queue.name() + (queue.collection ? "" : "（创意工坊项目）"));
        StringBuilder text = new StringBuilder();
        text.append(sum.addons).append(" 个插件，").append(GmodAddons.sizeText(sum.totalBytes));
        text.append("\n已是最新：").append(sum.current).append("   有可用更新：").append(sum.outdated)
                .append("   未安装：").append(sum.missing);
        // The undownloadable line lists only the nonzero causes, e.g. 2 unavailable and 1 from
        // another game gives two parts.
        if (sum.unavailable + sum.otherGame + sum.notContent > 0) {
            text.append("\n不可下载：");
            List<String> parts = new ArrayList<>();
            if (sum.unavailable > 0) parts.add(sum.unavailable + " 私有或已移除");
            if (sum.otherGame > 0) parts.add(sum.otherGame + " 来自另一款游戏");
            if (sum.notContent > 0) parts.add(sum.notContent + " 不是插件");
            text.append(TextUtils.join(", ", parts));
        }
        // An error is shown above the counts, and the whole summary turns red.
        summary.setText(error != null ? error + "\n\n" + text : text);
        summary.setTextColor(error != null ? ERROR : TEXT);
        // Finished means the queue's phase is FINISHED and the service has stopped; only then does
        // the item line read "Finished." and resume stay disabled.
        boolean done = queue.phase == WorkshopQueue.Phase.FINISHED && !active;

        reviewControls.setVisibility(reviewing ? View.VISIBLE : View.GONE);
        checklistControls.setVisibility(reviewing ? View.VISIBLE : View.GONE);
        runControls.setVisibility(reviewing ? View.GONE : View.VISIBLE);
        // The linked-collections toggle appears only in review, and only when the queue has linked
        // collections.
        boolean shouldShowCollectionToggle = reviewing && sum.linkedCollections > 0;
        linked.setVisibility(shouldShowCollectionToggle ? View.VISIBLE : View.GONE);
        linked.setText("包含 " + sum.linkedCollections + " 关联合集" + (sum.linkedCollections == 1 ? "" : "s")
                + " (" + sum.linkedAddons + " 个更多插件，" + GmodAddons.sizeText(sum.linkedBytes) + ")");
        note.setText(queue.truncated
                ? "关联合集过大或嵌套过深，无法完整列出；仅显示前 10000 项。"
                : "");
        // The note is hidden whenever its text is empty, i.e. when the queue was not truncated.
        note.setVisibility(note.length() == 0 ? View.GONE : View.VISIBLE);
        if (reviewing) {
            // The preset buttons show what each preset would select without changing the current
            // selection.
            WorkshopQueue.Summary missing = presetSummary(WorkshopQueue.Mode.MISSING);
            WorkshopQueue.Summary all = presetSummary(WorkshopQueue.Mode.ALL);
            downloadMissing.setText("下载缺失且过时（" + missing.selected + ", " + GmodAddons.sizeText(missing.selectedBytes) + ")");
            downloadMissing.setEnabled(missing.selected > 0);
            downloadAll.setText("下载全部，重新安装最新版本（" + all.selected + ", " + GmodAddons.sizeText(all.selectedBytes) + ")");
            downloadAll.setEnabled(all.selected > 0);
            downloadSelected.setText("下载所选（" + sum.selected + ", " + GmodAddons.sizeText(sum.selectedBytes) + ")");
            downloadSelected.setEnabled(sum.selected > 0);
            space.setVisibility(View.VISIBLE);
            // Unknown free space (-1) always counts as fitting.
            boolean fits = usable < 0 || sum.neededBytes <= usable;
            space.setText((usable < 0 ? "可用空间未知" : GmodAddons.sizeText(usable) + " 游戏存储空间空闲")
                    + (sum.selected == 0 ? "" : "。该选择需要约" + GmodAddons.sizeText(sum.neededBytes)
                    + (fits ? "（含保留的 512 MiB 可用空间）。" : "：空间不足。取消选择项目或清理空间。")));
            space.setTextColor(fits ? MUTED : ERROR);
        } else {
            space.setVisibility(View.GONE);
            // item[0] and item[1] are the item position and count, and item[2] and item[3] are
            // bytes done and bytes total.
            long[] item = SteamDownloadService.itemProgress();
            WorkshopQueue.Entry currentItem = SteamDownloadService.currentItem();
            // A determinate item bar needs a running service, an item position and a current
            // entry; otherwise the service's status line is shown instead.
            if (active && item != null && currentItem != null) {
                String bytes = WorkshopQueue.ItemProgress.bytesText(item[2], item[3]);
                itemText.setText("项目 " + item[0] + " of " + item[1] + ": " + currentItem.name()
                        + (bytes.isEmpty() ? "" : "   " + bytes));
                // A zero total size means the size is not known yet, so the bar spins and its
                // progress stays 0.
                itemBar.setIndeterminate(item[3] == 0);
                // Progress is in per-mille of the bar's max of 1000: 250 of 1000 bytes gives 250,
                // and Math.min caps an overshoot at 1000.
                itemBar.setProgress(item[3] == 0 ? 0 : (int) Math.min(1000.0, item[2] * 1000.0 / item[3]));
                itemBar.setVisibility(View.VISIBLE);
            } else {
                itemText.setText(active || !done ? SteamDownloadService.status(this) : "Finished.");
                itemBar.setVisibility(View.GONE);
            }
            long[] bytes = queue.progressBytes();
            // During a run, the service's completed figure may be ahead of the queue's own count,
            // so the larger of the two is used.
            long overall = active ? Math.max(bytes[0], SteamDownloadService.completed(this))
                    : bytes[0];
            overallText.setText("总体 " + GmodAddons.sizeText(overall) + " / " + GmodAddons.sizeText(bytes[1]) + "\n"
                    + sum.done + " 已安装，" + sum.skipped + " 已是最新，"
                    + sum.failed + " 失败，" + sum.remaining + " 前往");
            // For example, 3 MiB of 12 MiB gives 250; an empty total leaves the bar at 0.
            overallBar.setProgress(bytes[1] == 0 ? 0 : (int) Math.min(1000.0, overall * 1000.0 / bytes[1]));
            pause.setEnabled(SteamDownloadService.canPause());
            // Resume needs a stopped service, an unfinished queue and no discard in progress.
            resume.setEnabled(!active && !done && !SteamDownloadService.discarding());
            retry.setEnabled(!active && sum.failed > 0);
            retry.setText(sum.failed > 0 ? "重试失败（" + sum.failed + ")" : "重试失败");
            clear.setVisibility(active ? View.GONE : View.VISIBLE);
        }

        WorkshopQueue.Entry currentItem = SteamDownloadService.currentItem();
        // The key holds what changes the row set or the row text; when it is unchanged the rows
        // are not rebuilt, which keeps the timer's redraws cheap.
        String key = queue.phase + "/" + reviewing + "/" + queue.includeLinked + "/" + sum.done + "/" + sum.failed + "/" + sum.skipped + "/" + sum.selected + "/"
                + (currentItem == null ? 0 : currentItem.id);
        if (!key.equals(signature)) {
            signature = key;
            rows.clear();
            // In review, in-scope downloadable entries come first, then the in-scope ones that
            // cannot be downloaded.
            if (reviewing) {
                for (WorkshopQueue.Entry entry : queue.entries) if (queue.inScope(entry) && entry.downloadable()) rows.add(entry);
                for (WorkshopQueue.Entry entry : queue.entries) if (queue.inScope(entry) && !entry.downloadable()) rows.add(entry);
            } else {
                // During a run, failed selected entries are listed first, even when out of scope,
                // then the other selected in-scope entries.
                for (WorkshopQueue.Entry entry : queue.entries) if (entry.selected && entry.status == WorkshopQueue.Status.FAILED) rows.add(entry);
                for (WorkshopQueue.Entry entry : queue.entries) if (entry.selected && entry.status != WorkshopQueue.Status.FAILED && queue.inScope(entry)) rows.add(entry);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts the entries and bytes a preset would select: every downloadable in-scope entry, minus
     * the up-to-date installed ones for MISSING.
     */
    private WorkshopQueue.Summary presetSummary(WorkshopQueue.Mode mode) {
        WorkshopQueue.Summary result = new WorkshopQueue.Summary();
        for (WorkshopQueue.Entry entry : queue.entries) {
            if (!entry.downloadable() || !queue.inScope(entry)) continue;
            if (mode == WorkshopQueue.Mode.MISSING && entry.installed == WorkshopQueue.Installed.CURRENT) continue;
            result.selected++;
            result.selectedBytes += entry.size;
        }
        return result;
    }

    /**
     * Builds the grey line under a row's name; an undownloadable entry shows only its note.
     */
    private String detail(WorkshopQueue.Entry entry) {
        List<String> parts = new ArrayList<>();
        if (!entry.downloadable()) return entry.note;
        parts.add(GmodAddons.sizeText(entry.size));
        if (!reviewing) {
            if (entry.status == WorkshopQueue.Status.DONE) parts.add(" 已安装");
            else if (entry.status == WorkshopQueue.Status.CURRENT) parts.add("已是最新");
            else if (entry.status == WorkshopQueue.Status.FAILED) parts.add("失败：" + entry.error);
            else {
                WorkshopQueue.Entry active = SteamDownloadService.currentItem();
                parts.add(active != null && active.id == entry.id ? "downloading" : "waiting");
            }
        } else {
            WorkshopQueue.Installed installed = entry.installed;
            parts.add(installed == WorkshopQueue.Installed.CURRENT
                    ? "已安装，为最新"
                    : installed == WorkshopQueue.Installed.OUTDATED ? "有可用更新" : "未安装");
        }
        // A requiredBy of 0 means no requester; an id not in the queue is shown as an unsigned
        // number, since Steam ids can exceed a signed long.
        if (entry.requiredBy != 0) {
            WorkshopQueue.Entry requester = queue.get(entry.requiredBy);
            parts.add("所需者：" + (requester == null ? Long.toUnsignedString(entry.requiredBy) : requester.name()));
        }
        // For an entry reached through more than one source, the last source's collection is
        // named.
        if (entry.linked && entry.sources.size() > 1) {
            WorkshopQueue.Collection collection = queue.collections.get(entry.sources.get(entry.sources.size() - 1));
            if (collection != null) parts.add("来自 " + collection.name());
        }
        return TextUtils.join(" · ", parts);
    }

    /**
     * Undownloadable rows are dimmed; in review, green marks up-to-date installs; in a run, green
     * marks done or any status other than failed or pending.
     */
    private int color(WorkshopQueue.Entry entry) {
        if (!entry.downloadable()) return DIM;
        if (reviewing) return entry.installed == WorkshopQueue.Installed.CURRENT ? OK : MUTED;
        if (entry.status == WorkshopQueue.Status.DONE) return OK;
        if (entry.status == WorkshopQueue.Status.FAILED) return ERROR;
        if (entry.status == WorkshopQueue.Status.PENDING) return MUTED;
        return OK;
    }

    @Override public void onResume() {
        super.onResume();
        // Posting at once draws the first frame without waiting 500 ms.
        ui.post(refresh);
    }

    @Override public void onPause() {
        // Stops the timer while the screen is hidden; onResume restarts it.
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    @Override public void onDestroy() {
        // Set first so any worker result still on its way is ignored.
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        // A task already running finishes, but its post is dropped because destroyed is set.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Snapshots the saved profile, Workshop and language settings when it is created; language
     * defaults to english.
     */
    public final class SharedPrefsView {
        final String profile = SteamDownloadService.prefs(WorkshopQueueActivity.this).getString("profile", "");
        final String workshop = SteamDownloadService.prefs(WorkshopQueueActivity.this).getString("workshop", "");
        final String language = SteamDownloadService.prefs(WorkshopQueueActivity.this).getString("language", "english");

        private SharedPrefsView() {}
    }

    /**
     * Holds one list row's views and the entry it shows; the row finds it again through the view's
     * tag.
     */
    public final class Row {
        final LinearLayout view = new LinearLayout(WorkshopQueueActivity.this);
        final CheckBox box = check("");
        final TextView name = text("", 15, TEXT);
        final TextView info = text("", 12.5f, MUTED);
        WorkshopQueue.Entry entry;

        public Row() {
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(dp(8), dp(8), dp(8), dp(8));
            view.setMinimumHeight(dp(52));
            view.addView(box);

            LinearLayout labels = vertical();
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(name);
            labels.addView(info);
            view.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            view.setTag(this);

            // The box is reset to the entry's own state after each click, so a change refused
            // outside phase REVIEW is undone on screen.
            box.setOnClickListener(v -> {
                if (entry == null || queue == null || !reviewing) return;
                if (queue.phase == WorkshopQueue.Phase.REVIEW) queue.setSelected(entry, box.isChecked());
                box.setChecked(entry.selected);
                signature = "";
                render();
            });
        }

        /**
         * Called for each visible position; the checkbox is shown only in review and enabled only
         * for downloadable entries.
         */
        public void bind(WorkshopQueue.Entry value) {
            entry = value;
            name.setText(value.name());
            info.setText(detail(value));
            info.setTextColor(color(value));
            box.setVisibility(reviewing ? View.VISIBLE : View.GONE);
            box.setChecked(value.selected);
            box.setEnabled(reviewing && value.downloadable());
        }
    }

    private LinearLayout start(String heading) {
        // The skin is chosen by the intent's franchise extra; every helper below reads it, so this
        // must run before any of them.
        skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        LinearLayout column = vertical();
        column.setPadding(dp(20), dp(16), dp(20), dp(8));

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        View back = skin.secondary("←", this::finish);
        back.setContentDescription("Back");
        titleRow.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView titleText = skin.heading(heading, 24);
        titleText.setPadding(dp(14), 0, 0, 0);
        titleRow.addView(titleText);
        column.addView(titleRow);
        return column;
    }

    /**
     * The header column is added as a non-selectable list header so it scrolls with the rows.
     */
    private void finish(LinearLayout column, BaseAdapter adapter) {
        list = new ListView(this);
        list.setBackgroundColor(skin.BG);
        list.setDivider(new android.graphics.drawable.ColorDrawable(skin.LINE));
        list.setDividerHeight(1);
        list.setItemsCanFocus(true);
        // A transparent selector keeps row taps from flashing, since rows act only through their
        // checkboxes.
        list.setSelector(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        list.addHeaderView(column, null, false);
        list.setAdapter(adapter);
        list.setPadding(0, 0, 0, dp(24));
        list.setClipToPadding(false);
        Skin.fitSystemBars(list);
        setContentView(list);
    }

    private TextView text(String value, float size, int color) {
        return skin.text(value, size, color);
    }

    private Button primary(String value, Runnable action) {
        return skin.primary(value, action);
    }

    private Button secondary(String value, Runnable action) {
        return skin.secondary(value, action);
    }

    private TextView link(String value, Runnable action) {
        return skin.link(value, action);
    }

    private CheckBox check(String value) {
        return skin.check(value);
    }

    private ProgressBar bar() {
        ProgressBar value = skin.progress();
        // A max of 1000 lets progress be set in per-mille.
        value.setMax(1000);
        return value;
    }

    private LinearLayout.LayoutParams barParams() {
        // The progress bars use the usual top margin with a fixed 3 dp height.
        LinearLayout.LayoutParams params = below(8);
        params.height = dp(3);
        return params;
    }

    private LinearLayout.LayoutParams below(float dp) {
        return skin.below(dp);
    }

    private int dp(float value) {
        return skin.dp(value);
    }

    private LinearLayout vertical() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }
}
