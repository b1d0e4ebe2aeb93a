/*
 * Builds the launcher screen in code and handles everything before the game starts: choosing a
 * franchise, a content profile and an optional mod, checking that game files are present, and
 * starting GameActivity with an action such as continue, load, new, map, menu, host or connect.
 * Every view is rebuilt by render(), which reassigns the status and play widgets, so later status
 * updates always reach the newest tree. Slow file work runs on one single-thread worker and posts
 * its results back through a main-looper handler. The busy flag and work() keep two such jobs from
 * overlapping. Choices persist in the mods, settings, storage and import SharedPreferences files,
 * and system pickers and settings screens report back through onActivityResult by request code.
 */
package com.calvinor.flat;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the current franchise, profile and mod selection in fields and rebuilds the whole screen
 * from them whenever any of them changes.
 */
public final class LauncherActivity extends Activity {
  /**
   * Request codes passed to startActivityForResult or requestPermissions. onActivityResult
   * branches on them, so each must stay distinct from the others and from 731, which the workshop
   * browser row uses.
   */
  private static final int IMPORT = 1, EXPORT = 2, RESTORE = 3;
  private static final int FOLDER = 4;
  private static final int GAME_ACCESS = 5;
  private static final int MOD_FOLDER = 6;
  private static final int PROFILE = 7;
  private static final int IMPORT_COPY = 8;
  /**
   * Carries work back to the UI thread: results of worker tasks and the once-a-second status
   * refresh both go through it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Runs file tasks one at a time in submission order, so the storage recovery queued in onCreate
   * finishes before any later content check or work() task starts.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Comes from defaultFranchises(); index 0 is the initial franchise, and a franchise's first
   * profile becomes the selection whenever that franchise is chosen.
   */
  private List<LauncherFranchise> franchises;
  private LauncherFranchise selectedFranchise;
  /**
   * A null selectedMod means the base game of selectedProfile; switching franchise or profile
   * resets it to null.
   */
  private GameContentProfile selectedProfile;
  private GameMod selectedMod;
  /**
   * Recreated by every render() and null until the first one, which is why updateStatus and
   * renderStatus test status before touching any of them.
   */
  private TextView status, statusLabel, updateStatus, discardCopy;
  private LinearLayout statusPanel;
  private ProgressBar importProgress;
  private Button play;
  private CrashBanner crashBanner;
  private UpdatePrompt updatePrompt;
  /**
   * busy is true while a work() task runs and blocks selection changes and new tasks; pausedCopy
   * records whether a partial-copy staging folder exists for the selected profile.
   */
  private boolean busy, pausedCopy;
  private Skin skin;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    crashBanner = new CrashBanner(this);
    updatePrompt = new UpdatePrompt(this);
    franchises = LauncherFranchise.defaultFranchises();
    selectedFranchise = franchises.get(0);
    selectedProfile = selectedFranchise.profiles.get(0);
    // Restores the mod last chosen for this profile, where an empty string means none. A saved
    // path that no longer reads as a mod is reported in a dialog instead of failing startup.
    String cached = getSharedPreferences("mods", MODE_PRIVATE).getString("selected_" + selectedProfile.id, "");
    String modError = null;
    if (!cached.isEmpty()) {
      try {
        selectedMod = GameMod.read(new File(cached));
      } catch (IOException error) {
        modError = "之前选择的模组不可用：" + error.getMessage();
      }
    }
    // Held in a local so the background lambda keeps this profile even if the selection changes
    // before the lambda runs.
    GameContentProfile prepared = selectedProfile;
    worker.execute(() -> {
      // Recovery runs while holding the storage lease; any IOException from it is swallowed here
      // and does not block the screen.
      try (Storage.Lease ignored = Storage.lock(LauncherActivity.this)) {
        Storage.recoverUser(Storage.user(LauncherActivity.this, prepared));
        Storage.recoverContent(LauncherActivity.this);
      } catch (IOException ignored) {
      }
    });
    // render() comes before the error dialogs, so they appear over the finished screen.
    render();
    if (modError != null)
      showError(modError);
    // A caller may pass an error message in the launching intent's error extra; it is shown like
    // the mod error above.
    String intentError = getIntent().getStringExtra("error");
    if (intentError != null)
      showError(intentError);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Starts the once-a-second status loop; onPause removes it, so it runs only while the screen
    // is in front.
    handler.post(refresh);
    crashBanner.refresh();
    // The listener is registered on each resume and removed in onPause and onDestroy, so update
    // events arrive only while the screen is visible.
    UpdateManager.get(this).listen(updateListener);
    UpdateManager.get(this).checkAutomatic();
    refreshUpdateStatus();
  }

  @Override
  public void onPause() {
    UpdateManager.get(this).unlisten(updateListener);
    handler.removeCallbacks(refresh);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    UpdateManager.get(this).unlisten(updateListener);
    handler.removeCallbacks(refresh);
    crashBanner.stop();
    // After shutdown, updateStatus stops queuing new checks because it tests isShutdown() first.
    worker.shutdown();
    super.onDestroy();
  }

  private int dp(float value) {
    // Converts density-independent pixels to pixels, rounded to the nearest pixel. Example: at
    // density 2.75, dp(24) is 24 × 2.75 + 0.5 = 66.5, truncated to 66.
    return (int)(value * getResources().getDisplayMetrics().density + 0.5f);
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Rebuilds the layout so the 640dp wide-or-narrow choice is made again for the new screen
    // width.
    render();
  }

  private View inset(View body) {
    // Wraps a dialog input in a frame with side padding so it lines up with the dialog text.
    FrameLayout frame = new FrameLayout(this);
    frame.setPadding(dp(24), dp(8), dp(24), 0);
    frame.addView(body);
    return frame;
  }

  private void render() {
    // The skin depends on the franchise, so colours change whenever the franchise does.
    skin = Skin.of(this, selectedFranchise.id);
    // At 640dp or wider the screen splits into two scrolling panes under a shared header; narrower
    // screens put everything into one scrolling column.
    boolean wide = getResources().getConfiguration().screenWidthDp >= 640;
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(skin.BG);
    Skin.fitSystemBars(root);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // The update prompt sits over the content as a full-size overlay in the same frame.
    root.addView(updatePrompt.view(skin, selectedFranchise.id),
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Replacing the content view drops the old tree; renderSession then reassigns the status
    // fields to the new widgets.
    setContentView(root);
    LinearLayout primary, secondary;
    if (wide) {
      LinearLayout head = new LinearLayout(this);
      head.setGravity(Gravity.BOTTOM);
      head.setPadding(dp(24), dp(12), dp(24), 0);
      LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      hp.bottomMargin = dp(10);
      head.addView(header(24), hp);
      content.addView(head);
      content.addView(skin.rule(), skin.hairline(0));
      LinearLayout split = new LinearLayout(this);
      // Height 0 with weight 1 gives the split all the height left under the header.
      content.addView(split, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
      primary = pane(split);
      split.addView(skin.rule(), new LinearLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT));
      secondary = pane(split);
    } else {
      ScrollView scroll = Skin.scroller(this);
      content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
      LinearLayout column = new Skin.Column(this, dp(640));
      column.setPadding(dp(20), dp(20), dp(20), dp(28));
      scroll.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
      column.addView(header(30));
      column.addView(skin.rule(), skin.hairline(16));
      column.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
      // In narrow mode both names point to the one column, so session controls and tools stack
      // vertically.
      primary = column;
      secondary = column;
    }
    primary.addView(crashBanner.view(skin));
    renderSession(primary);
    View lower = new View(this);
    // Spacer between the session block and the tools: 28dp in the single column, zero when the
    // tools sit in their own pane.
    secondary.addView(lower,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(wide ? 0f : 28f)));
    renderTools(secondary);
    // Fills the new status widgets from cached results and starts a fresh content check if none is
    // pending.
    updateStatus();
  }

  /**
   * Adds an equal-width scrolling column to the split and returns its inner layout to receive
   * children.
   */
  private LinearLayout pane(LinearLayout parent) {
    ScrollView scroll = Skin.scroller(this);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(dp(24), dp(18), dp(24), dp(24));
    scroll.addView(column);
    parent.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    return column;
  }

  /**
   * The title size is passed in: 24 in wide mode and 30 in the single column.
   */
  private View header(float size) {
    LinearLayout head = new LinearLayout(this);
    head.setOrientation(LinearLayout.VERTICAL);
    head.addView(skin.heading(getString(R.string.app_name), size));
    head.addView(skin.label("Garry's Mod // 平面运行时", skin.accent), skin.below(2f));
    return head;
  }

  /**
   * Builds one tab per franchise. Tapping a different tab while idle switches franchise, selects
   * its first profile, clears the mod and rebuilds the screen.
   */
  private LinearLayout franchiseTabs() {
    LinearLayout row = new LinearLayout(this);
    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
    for (LauncherFranchise franchise : franchises)
      row.addView(skin.tab(franchise.displayName, franchise == selectedFranchise,
          () -> {
            // Ignored while a work() task runs, and ignored when the tab is already selected, so
            // no needless rebuild happens.
            if (!busy && franchise != selectedFranchise) {
              selectedFranchise = franchise;
              selectedProfile = franchise.profiles.get(0);
              selectedMod = null;
              render();
            }
          }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return row;
  }

  /**
   * Builds one equal-width segment per profile of the franchise, with a 6dp gap before every
   * segment except the first.
   */
  private View gamePicker() {
    LinearLayout row = new LinearLayout(this);
    for (GameContentProfile profile : selectedFranchise.profiles) {
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(38), 1f);
      if (row.getChildCount() > 0) p.leftMargin = dp(6);
      // The two replace calls shorten display names so they fit the narrow segments; tapping a
      // segment while idle selects that profile, clears the mod and rebuilds.
      row.addView(skin.segment(
          profile.displayName.replace("半衰期 2：", "").replace("半衰期 2", "HL2"),
          profile == selectedProfile,
          () -> {
            if (!busy && profile != selectedProfile) {
              selectedProfile = profile;
              selectedMod = null;
              render();
            }
          }), p);
    }
    return row;
  }

  private void renderSession(LinearLayout section) {
    // Status panel at the top of the main column.
    statusPanel = skin.panel(0xff5b666f);
    statusLabel = skin.label("", 0xff5b666f);
    statusPanel.addView(statusLabel);
    status = skin.text("正在检查游戏文件…", 14, 0xffe6eaed);
    statusPanel.addView(status, skin.below(4));
    importProgress = skin.progress();
    // Progress is a percentage from 0 to 100; renderStatus shows the bar only while ImportService
    // runs.
    importProgress.setMax(100);
    importProgress.setVisibility(View.GONE);
    LinearLayout.LayoutParams progressParams = skin.below(10);
    progressParams.height = dp(3);
    statusPanel.addView(importProgress, progressParams);
    // Stays hidden until a content check finds a paused-copy staging folder.
    discardCopy = skin.link("放弃暂停的副本", this::discardPausedCopy);
    discardCopy.setVisibility(View.GONE);
    statusPanel.addView(discardCopy, skin.below(4));
    section.addView(statusPanel, skin.below(0));
    // Garry's Mod gets the sandbox map controls; other profiles keep the campaign controls.
    if ("garrysmod".equals(selectedProfile.id)) {
      renderSandbox(section);
      return;
    }
    section.addView(skin.row("Campaign", null,
        skin.tag(selectedMod == null ? "基础游戏" : selectedMod.title, 0xff8d99a3),
        this::chooseMod), skin.below(4));
    // The play button is kept in a field so renderStatus and work() can enable, disable and
    // relabel it.
    section.addView(play = skin.primary("开始 ", () -> launch("continue", null)), skin.below(16));
    LinearLayout secondary = new LinearLayout(this);
    // The new-game button asks for confirmation first and then launches with the action new.
    secondary.addView(skin.secondary("新游戏", () -> new AlertDialog.Builder(this)
        .setTitle("开始新游戏？")
        .setMessage("你的手动存档仍然保留。自动存档将随着游戏进程被替换。")
        .setPositiveButton("开始 ", (d, i) -> launch("new", null))
        .setNegativeButton("Cancel", null).show()),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    LinearLayout.LayoutParams loadParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    loadParams.leftMargin = dp(8);
    secondary.addView(skin.secondary("读取存档", this::chooseSave), loadParams);
    section.addView(secondary, skin.below(8));
    // The LAN co-op button appears only for the portal2 profile with no mod; the garrysmod profile
    // gets its LAN button from renderSandbox.
    if (selectedMod == null && "portal2".equals(selectedProfile.id)) {
      section.addView(skin.secondary("局域网联机 · 实验性", this::coop),
          skin.below(8));
    }
  }

  private void renderTools(LinearLayout section) {
    // Tapping the update row opens the update settings for this franchise.
    section.addView(skin.row("Updates",
        "检查并安装新的 GDroid 发布版本。",
        null, () -> startActivity(new Intent(this, UpdateSettingsActivity.class)
            .putExtra("franchise", selectedFranchise.id))));
    // Filled in and shown only when UpdateManager reports a result worth announcing;
    // refreshUpdateStatus controls it.
    updateStatus = skin.text("", 13, 0xff8d99a3);
    section.addView(updateStatus, skin.below(4));
    refreshUpdateStatus();
    section.addView(skin.section("下载与模组"));
    // The workshop browser's result returns under request code 731 and is passed on to the
    // download screen in onActivityResult.
    section.addView(skin.row("浏览 创意工坊", "搜索 Garry's Mod 的附加内容和收藏。",
        null, () -> startActivityForResult(
        new Intent(this, WorkshopBrowserActivity.class)
            .putExtra("franchise", selectedFranchise.id), 731)));
    section.addView(skin.row("从 Steam 下载", null, null, () -> {
      Intent steam = new Intent(this, SteamDownloadActivity.class);
      steam.putExtra("profile", selectedProfile.id);
      steam.putExtra("franchise", selectedFranchise.id);
      startActivity(steam);
    }));
    section.addView(skin.row("模组管理器", null, null,
        () -> startActivity(new Intent(this, ModManagerActivity.class)
            .putExtra("franchise", selectedFranchise.id))));
    section.addView(skin.row("游玩 创意工坊 地图…",
        "从已启用的创意工坊下载中选择一张地图。",
        null, this::chooseWorkshopMap));
    section.addView(skin.row("启动 mod…", null, null, this::chooseMod));
    section.addView(skin.section("本地游戏文件"), skin.below(28));
    // Both import rows pick a folder through the system tree picker; keep true uses IMPORT_COPY,
    // which passes copy=true to ImportService.
    section.addView(skin.row("导入游戏文件",
        "从本地存储、USB 或 SD 卡快速移动到 /storage/emulated/0/srceng。",
        null, () -> chooseImport(false)));
    section.addView(skin.row("复制游戏文件",
        null, skin.tag("保留源", 0xff5b666f), () -> chooseImport(true)));
    // Runs from an existing folder by storing it as the profile's custom content path, with no
    // import.
    section.addView(skin.row("从文件夹开始游戏",
        "直接从内部存储、SD 卡或 USB 驱动器运行。",
        skin.tag("无复制", 0xff5b666f), this::chooseFolder));
    section.addView(skin.section("设置与工具"), skin.below(28));
    section.addView(skin.row("显示与控制", null, null, this::settings));
    section.addView(skin.row("控制布局", "预览触控控件并调整其颜色、位置与大小。",
        null, this::controlLayout));
    // The profile, start-at and gameplay toggle rows appear only for the garrysmod profile.
    boolean sandbox = "garrysmod".equals(selectedProfile.id);
    if (sandbox) {
      // The profile row shows the player name and whether it is linked; any return from
      // ProfileActivity triggers render() so the row updates.
      PlayerProfile.Snapshot who = PlayerProfile.compute(this);
      section.addView(skin.row("Profile", who.name,
          skin.tag(who.linked ? "Steam" : "Local", 0xff8d99a3),
          () -> startActivityForResult(new Intent(this, ProfileActivity.class)
              .putExtra("franchise", selectedFranchise.id), PROFILE)));
      boolean menu = "menu".equals(sandboxStartAction());
      section.addView(skin.row("开始于",
          "“开始”打开的内容：主菜单（新游戏、选项、退出）或所选地图。",
          skin.tag(menu ? "主菜单" : "所选地图", 0xff8d99a3),
          this::chooseStartAt));
      gameToggle(section, "gmod_npc_walkthrough", "穿过友方 NPC",
          "关闭：你会撞到市民和其他盟友，他们会让路（与 Garry's Mod 相同）。"
          + "开启：你直接穿过他们。");
      gameToggle(section, "gmod_walk_anim", "非冲刺时的行走动画",
          "关闭：奔跑动画以正常速度播放（与 Garry's Mod 相同）。"
          + "开启：除非冲刺，否则使用行走动画。");
      gameToggle(section, "gmod_mute_failed_grab", "静音失败的抓取音效",
          "抓取或使用尝试失败时静音提示音。下次启动游戏时生效。");
    }
    section.addView(skin.row("自定义按钮",
        "为插件按下按键的触控按钮（G、F、鼠标3等）。", null,
        () -> startActivity(new Intent(this, CustomButtonsActivity.class)
            .putExtra("franchise", selectedFranchise.id))));
    section.addView(skin.row("启动参数", null, null, this::launchArguments));
    // Backup creates a zip document named from the profile id, the mod id when one is set, -saves-
    // and a yyyyMMdd-HHmm time in the root locale, giving <profile>-<mod>-saves-<time>.zip.
    // onActivityResult writes to the chosen URI under EXPORT.
    section.addView(skin.row("备份存档", null, null, () -> {
      Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
          .addCategory(Intent.CATEGORY_OPENABLE);
      i.putExtra(Intent.EXTRA_TITLE, selectedProfile.id
          + (selectedMod == null ? "" : "-" + selectedMod.id) + "-saves-"
          + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date()) + ".zip");
      startActivityForResult(i, EXPORT);
    }));
    // Restore picks an existing zip; onActivityResult unpacks it into the current session's user
    // folder under RESTORE.
    section.addView(skin.row("恢复备份", null, null,
        () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE), RESTORE)));
    section.addView(skin.row("分享日志",
        "日志、崩溃报告与设备详情打包为 zip，用于错误反馈。", null,
        () -> LogShare.share(this, skin, null, () -> crashBanner.refresh())));
    section.addView(skin.row("帮助与致谢", null, null, () -> {
      // Make the web link in the message tappable.
      TextView body = new AlertDialog.Builder(this)
          .setTitle(R.string.app_name)
          .setMessage("GDroid 将 Garry's Mod 带到 Android 手机和平板电脑。\n\n"
              + "开发者：dev_author\nDiscord：https://chat.example/invite\n\n"
              + "操作方式：屏幕左侧移动，右侧环视。右上角：生成菜单、上下文菜单、撤销。"
              + "右侧：使用、跳跃、攻击、蹲下、装弹、辅助攻击、推/拉持有的物体（物理枪）、穿墙模式。"
              + "拖动时按住「使用」可旋转持有的物体。齿轮按钮可编辑布局。在菜单中，轻按进行选择，拖动移动控件，"
              + "或按住元素半秒进行右键操作。自定义按钮（设置与工具）可为响应按键的附加内容添加屏幕按键。"
              + "蓝牙手柄、键盘和鼠标也可使用（Q / C 按住打开菜单）。\n\n"
              + "游戏数据由用户提供（你的 Garry's Mod 文件夹）或通过 Steam 下载。\n\n"
              + "启动器来自 SourceAndroid；引擎来自 FennoTro 及 engine_porter 的 Android 工作。")
          .setPositiveButton("Close", null).show()
          .findViewById(android.R.id.message);
      // Links are added only when the dialog's message view is found.
      if (body != null) {
        Linkify.addLinks(body, Linkify.WEB_URLS);
        body.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }));
    section.addView(skin.label(getString(R.string.app_name) + " · v0.1.30",
        0xff5b666f), skin.below(24));
  }

  /**
   * Reports whether the app's :game process is alive, found by name, so Start can bring the game
   * back to the front instead of launching it twice.
   */
  private boolean gameRunning() {
    ActivityManager manager = getSystemService(ActivityManager.class);
    // getRunningAppProcesses may return null, which counts as no game running.
    List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
    if (processes != null)
      for (ActivityManager.RunningAppProcessInfo process : processes)
        if (process.processName.equals(getPackageName() + ":game")) return true;
    return false;
  }

  /**
   * A method reference kept in a field, so the same object is passed to listen and to unlisten.
   */
  private final UpdateManager.Listener updateListener = this::refreshUpdateStatus;

  /**
   * Always refreshes the overlay prompt, but updates the text line only after render() has created
   * it.
   */
  private void refreshUpdateStatus() {
    if (updatePrompt != null) updatePrompt.refresh();
    if (updateStatus == null) return;
    UpdateManager updates = UpdateManager.get(this);
    UpdateManager.Snapshot snapshot = updates.snapshot();
    boolean show = UpdateManager.announces(updates.automatic(), snapshot);
    updateStatus.setVisibility(show ? View.VISIBLE : View.GONE);
    if (show) updateStatus.setText(UpdateSettingsActivity.status(this, snapshot));
  }

  /**
   * Schedules itself again one second after each run; removeCallbacks in onPause and onDestroy
   * ends the chain.
   */
  private final Runnable refresh = new Runnable() {
    public void run() {
      updateStatus();
      handler.postDelayed(this, 1000);
    }
  };
  /**
   * contentCheckPending keeps at most one content check queued at a time. The other fields cache
   * that check's last result together with the profile and custom folder it was made for, so
   * renderStatus can tell when the cache is stale.
   */
  private boolean contentCheckPending;
  private boolean contentReady;
  private String missingFiles;
  private String checkedCustom;
  private GameContentProfile checkedProfile;
  private boolean halfLife2Packs;

  /**
   * Queues a background content check unless one is already pending, then redraws at once from
   * whatever is cached; until the result arrives, a stale cache shows the checking state.
   */
  private void updateStatus() {
    if (status == null || busy) return;
    if (!contentCheckPending && !worker.isShutdown()) {
      GameContentProfile profile = selectedProfile;
      // The custom folder is captured now so the result can be matched against the folder in force
      // when it returns.
      String custom = Storage.customContent(this, profile.id);
      contentCheckPending = true;
      worker.execute(() -> {
        boolean ready = false;
        boolean supplements = false;
        try {
          ready = Storage.ready(this, profile);
          // The extra-pack check applies only to the garrysmod profile, and only after its content
          // is found ready.
          if (ready && "garrysmod".equals(profile.id))
            supplements = GameFolder.usesHalfLife2Packs(Storage.content(this, profile));
        } catch (IOException ignored) {
        }
        String missing = null;
        // When content is not ready but the game directory exists, GameFolder.check is called for
        // its exception message, which becomes missingFiles. A missing directory leaves it null,
        // so the generic prompt shows instead.
        if (!ready) {
          try {
            File root = Storage.content(this, profile);
            if (new File(root, profile.gameDir).isDirectory())
              GameFolder.check(profile, root);
          } catch (IOException error) {
            missing = error.getMessage();
          }
        }
        boolean paused = false;
        try {
          // A staging folder at the import destination means a copy was paused partway.
          paused = CopyImporter.staging(LocalFolder.destination(profile)).exists();
        } catch (IOException ignored) {
        }
        // Effectively final copies, so the posted lambda can read them.
        boolean detectedSupplements = supplements;
        boolean detectedPaused = paused;
        String detectedMissing = missing;
        boolean detectedReady = ready;
        handler.post(() -> {
          // Cleared first so the rerun below can queue a new check.
          contentCheckPending = false;
          if (isFinishing() || isDestroyed()) return;
          // If the user switched profile or custom folder in the meantime, the result is dropped
          // and a fresh check starts for the current selection.
          boolean unchanged = profile == selectedProfile
              && Objects.equals(custom, Storage.customContent(this, profile.id));
          if (!unchanged) {
            updateStatus();
            return;
          }
          checkedProfile = profile;
          checkedCustom = custom;
          contentReady = detectedReady;
          halfLife2Packs = detectedSupplements;
          pausedCopy = detectedPaused;
          missingFiles = detectedMissing;
          renderStatus();
        });
      });
    }
    // Also runs right away, so the cached or checking state shows without waiting for the worker.
    renderStatus();
  }

  /**
   * Derives the label, colour, text, progress bar, discard link and play button from the cached
   * results and the import preferences. The first matching branch wins, in this order: access
   * needed, import running, stale cache, custom folder, import error, ready, missing files, empty
   * prompt.
   */
  private void renderStatus() {
    if (status == null || busy) return;
    String custom = Storage.customContent(this, selectedProfile.id);
    // The cache is stale when it was taken for another profile or custom folder, and ready is
    // never trusted from a stale cache.
    boolean stale = checkedProfile != selectedProfile
        || !Objects.equals(checkedCustom, custom);
    boolean ready = !stale && contentReady;
    // Shared content can't be read without all-files access.
    boolean needsAccess = Storage.usesSharedContent(this) && !LocalFolder.hasAccess(this);
    SharedPreferences prefs = getSharedPreferences("import", MODE_PRIVATE);
    String state = prefs.getString("status", "");
    // A negative progress means unknown: the text gets no percentage and the bar becomes
    // indeterminate. Example: a stored status with progress 42 gets " · 42%" appended.
    int progress = prefs.getInt("progress", 0);
    boolean error = prefs.getBoolean("error", false);
    int color = 0xff5b666f;
    String label = "未安装";
    if (needsAccess) {
      label = "需要访问权限";
      color = skin.accent;
      state = "请允许文件访问以读取游戏文件。";
    } else if (ImportService.running) {
      label = "Importing";
      color = skin.accent;
      state += progress >= 0 ? " · " + progress + "%" : "";
    } else if (stale) {
      label = "正在检查 ";
      color = 0xff5b666f;
      state = "正在检查游戏文件…";
    } else if (custom != null) {
      label = ready ? "就绪 · 外部文件夹" : "文件缺失";
      color = ready ? 0xff86c96f : 0xffe8604f;
      state = ready ? "准备从 开始游戏" + custom
          : "文件夹缺少文件：" + selectedProfile.displayName;
    } else if (error) {
      label = "导入失败";
      color = 0xffe8604f;
    } else if (ready) {
      label = "Ready";
      color = 0xff86c96f;
      state = "准备开始游戏（" + sessionTitle() + ")";
      // Note when Half-Life 2 content is taken from srceng/hl2.
      if (halfLife2Packs) state += " · 来自 srceng/hl2 的半条命 2 内容";
    } else if (missingFiles != null) {
      label = "文件缺失";
      color = 0xffe8604f;
      state = "游戏文件不完整。" + missingFiles;
    } else if (state.isEmpty()) {
      state = "通过 Steam 下载或导入游戏文件：" + selectedProfile.displayName;
    }
    // With a mod selected and everything ready, the status shows the mod title and its folder
    // instead.
    if (selectedMod != null && ready && !ImportService.running && !error && !needsAccess)
      state = sessionTitle() + "\n" + selectedMod.directory;
    status.setText(state);
    statusLabel.setText(label);
    statusLabel.setTextColor(color);
    Skin.mark(statusPanel, color);
    importProgress.setVisibility(ImportService.running ? View.VISIBLE : View.GONE);
    importProgress.setIndeterminate(progress < 0);
    importProgress.setProgress(Math.max(0, progress));
    discardCopy.setVisibility(pausedCopy && !stale && !ImportService.running
        ? View.VISIBLE : View.GONE);
    // Parses as (!ready && !needsAccess) || running ? false : true. The button is disabled while
    // importing or while files are not ready, but enabled when access is needed so it can ask for
    // access. Example: ready false, needsAccess true and no import gives enabled.
    play.setEnabled(!ready && !needsAccess || ImportService.running ? false : true);
    // gameRunning() is checked on every redraw, so the label switches to return-to-game while the
    // :game process lives.
    play.setText(needsAccess ? "允许游戏文件访问" : gameRunning() ? "返回游戏"
        : "开始 " + sessionTitle());
  }

  private void discardPausedCopy() {
    // The profile is captured before the dialog, so a later profile switch does not redirect the
    // delete.
    GameContentProfile profile = selectedProfile;
    new AlertDialog.Builder(this)
        .setTitle("放弃暂停的副本？")
        .setMessage("部分复制的文件将被删除，以便你从其他文件夹导入。"
            + "你的源文件夹和已安装的游戏文件不会受影响。")
        .setPositiveButton("Discard", (d, i) -> work("正在放弃暂停的副本…", () -> {
          // Deletion holds the storage lease, so it cannot overlap other storage work that takes
          // the lock.
          try (Storage.Lease ignored = Storage.lock(this)) {
            CopyImporter.discard(LocalFolder.destination(profile));
          }
          // Clear the import status left by the paused copy.
          getSharedPreferences("import", MODE_PRIVATE).edit()
              .remove("status").remove("error").remove("progress").apply();
        }, () -> {
          // Cleared at once so the discard link hides before the next content check runs.
          pausedCopy = false;
          renderStatus();
          Toast.makeText(this, "已放弃暂停的副本", Toast.LENGTH_SHORT).show();
        }))
        .setNegativeButton("Cancel", null).show();
  }

  private void showError(String message) {
    // Skips the dialog once the activity is finishing or destroyed, because it has no window to
    // show in then.
    if (!isFinishing() && !isDestroyed())
      new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
          .setPositiveButton("OK", null).show();
  }

  /**
   * The background step for work(); it may throw any exception, and the exception's message is
   * shown to the user.
   */
  public interface Work {
    void run() throws Exception;
  }

  /**
   * Runs task on the worker while the status panel shows a working state. Back on the main thread
   * it refreshes the status and runs after only if task threw nothing. It refuses with an error
   * while another task or an import is in progress.
   */
  private void work(String label, Work task, Runnable after) {
    if (busy || ImportService.running) {
      showError("请等待当前操作完成。");
      return;
    }
    // Set before queuing, so a second tap in the meantime is refused.
    busy = true;
    status.setText(label);
    play.setEnabled(false);
    statusLabel.setText("Working");
    statusLabel.setTextColor(skin.accent);
    Skin.mark(statusPanel, skin.accent);
    worker.execute(() -> {
      Exception error = null;
      try { task.run(); } catch (Exception failure) { error = failure; }
      final Exception result = error;
      handler.post(() -> {
        // Cleared even when the activity is finishing, so the flag never stays set.
        busy = false;
        if (isFinishing() || isDestroyed()) return;
        // updateStatus runs before the callback, so the working state is replaced even when after
        // starts another task.
        updateStatus();
        if (result != null) showError(result.getMessage());
        else if (after != null) after.run();
      });
    });
  }

  /**
   * Starts the game with an action and an optional argument after several checks, in order: update
   * install, file access, game already running, and start map for a mod. If all pass, it prepares
   * runtime assets in work() and then opens GameActivity.
   */
  private void launch(String action, String argument) {
    if (UpdateManager.get(this).installing()) {
      showError(getString(R.string.updates_install_busy));
      return;
    }
    if (Storage.usesSharedContent(this) && !LocalFolder.hasAccess(this)) {
      requestFileAccess(GAME_ACCESS);
      return;
    }
    // A running game is brought to the front instead, and the requested action is dropped.
    if (gameRunning()) {
      startActivity(new Intent(this, GameActivity.class).addFlags(
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
      return;
    }
    // A mod with nothing to continue needs a start map, so chooseModMap asks for one and calls
    // back with the action map, which skips this branch.
    if (selectedMod != null && ("new".equals(action)
        || ("continue".equals(action) && saves().isEmpty()))) {
      chooseModMap();
      return;
    }
    // The selection is captured, so the task and the launch use the values from the moment of the
    // tap.
    GameContentProfile profile = selectedProfile;
    GameMod mod = selectedMod;
    work("正在准备 " + sessionTitle() + "…", () -> {
      if (!Storage.ready(this, profile))
        throw new IOException("请先安装或导入游戏文件：" + profile.displayName + " 优先。");
      try (Storage.Lease ignored = Storage.lock(this)) {
        // A workshop launch fails if its map is no longer among the scanned entries.
        if ("workshop".equals(action) && WorkshopMaps.scan(
            Storage.content(this, profile), Storage.user(this, profile), profile).stream()
            .noneMatch(entry -> entry.map.equals(argument)))
          throw new IOException("此创意工坊地图已不再可用。请在模组管理器中确认已启用。");
        // The mod is read again from disk so prepare sees its current state.
        RuntimeAssets.prepare(this, profile, mod == null ? null
            : GameMod.read(mod.directory));
      }
    }, () -> {
      String next = action;
      String target = argument;
      // Checked again because an update install may have started while the assets were being
      // prepared.
      if (UpdateManager.get(this).installing()) {
        showError(getString(R.string.updates_install_busy));
        return;
      }
      // continue becomes load of the newest save, since saves() sorts newest first, or new when
      // there is no save. Example: with a.sav and a newer b.sav, the action becomes load and the
      // target b.
      if ("continue".equals(next)) {
        List<File> saved = saves();
        if (!saved.isEmpty()) {
          target = saveName(saved.get(0));
          next = "load";
        } else {
          next = "new";
        }
      }
      startActivity(new Intent(this, GameActivity.class)
          .putExtra("profile", profile.id)
          .putExtra("mod_path", mod == null ? null
              : mod.directory.getPath())
          .putExtra("action", next)
          .putExtra("target", target));
    });
  }

  /**
   * Lists .sav files in the session's save folder, newest first. Names with characters other than
   * letters, digits, _ and - are skipped, and an unreadable folder gives an empty list.
   */
  private List<File> saves() {
    List<File> result = new ArrayList<>();
    try {
      File[] files = new File(sessionUser(), "save").listFiles();
      if (files != null)
        for (File file : files)
          if (file.isFile() && file.getName().matches("[A-Za-z0-9_-]+\\.sav"))
            result.add(file);
    } catch (IOException ignored) {
    }
    // Sorted in descending order of modification time.
    result.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    return result;
  }

  private String saveName(File file) {
    // Drops the last four characters, the .sav that saves() guarantees. Example: quick_01.sav
    // gives quick_01.
    return file.getName().substring(0, file.getName().length() - 4);
  }

  private void chooseSave() {
    List<File> choices = saves();
    if (choices.isEmpty()) {
      showError("还没有存档。开始新游戏以创建一个。");
      return;
    }
    String[] labels = new String[choices.size()];
    // Each label is the save name plus its modification time in the local format; the chosen index
    // maps straight back into choices.
    for (int i = 0; i < labels.length; ++i)
      labels[i] = saveName(choices.get(i)) + " · " +
          new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
              .format(new Date(choices.get(i).lastModified()));
    new AlertDialog.Builder(this).setTitle("读取存档")
        .setItems(labels, (d, i) -> launch("load", saveName(choices.get(i))))
        .setNegativeButton("Cancel", null).show();
  }

  private String sessionTitle() {
    return selectedMod == null ? selectedProfile.displayName : selectedMod.title;
  }

  /**
   * Mods keep their own user folder under the storage root, so their saves and backups stay apart
   * from the base game's.
   */
  private File sessionUser() throws IOException {
    return selectedMod == null ? Storage.user(this, selectedProfile)
        : selectedMod.userDirectory(Storage.root(this), selectedProfile);
  }

  /**
   * Launch arguments are stored per profile and mod, and under one shared key for the base game.
   */
  private String argumentKey() {
    return selectedMod == null ? "launch_args"
        : "mod_launch_args_" + selectedProfile.id + "_" + selectedMod.id;
  }

  /**
   * Records the mod as selected for this profile and adds its folder to the remembered set, so
   * chooseMod lists it later even when discovery misses it. Passing null saves an empty selection.
   */
  private void selectMod(GameMod mod) {
    selectedMod = mod;
    SharedPreferences preferences = getSharedPreferences("mods", MODE_PRIVATE);
    // Copied into a new set because the set returned by SharedPreferences must not be modified.
    Set<String> folders = new HashSet<>(preferences.getStringSet(
        "folders_" + selectedProfile.id, Collections.emptySet()));
    if (mod != null) folders.add(mod.directory.getPath());
    preferences.edit().putString("selected_" + selectedProfile.id,
        mod == null ? "" : mod.directory.getPath())
        .putStringSet("folders_" + selectedProfile.id, folders).apply();
    render();
  }

  private void chooseMod() {
    if (busy) return;
    if (gameRunning()) {
      showError("切换战役前请退出正在运行的游戏。");
      return;
    }
    // File access is required here whatever the content location, unlike the checks in launch.
    if (!LocalFolder.hasAccess(this)) {
      requestFileAccess(GAME_ACCESS);
      return;
    }
    // Filled on the worker and read only in the after callback, which runs once the task has
    // completed.
    List<GameMod> choices = new ArrayList<>();
    work("正在查找已安装的 mod…", () -> {
      choices.addAll(GameMod.discover(
          Storage.content(this, selectedProfile), selectedProfile));
      SharedPreferences preferences = getSharedPreferences("mods", MODE_PRIVATE);
      for (String path : preferences.getStringSet("folders_" + selectedProfile.id,
          Collections.emptySet())) {
        try {
          GameMod mod = GameMod.read(new File(path));
          // Remembered folders add only mods whose id discovery did not already find; folders that
          // fail to read are skipped.
          if (choices.stream().noneMatch(existing -> existing.id.equals(mod.id)))
            choices.add(mod);
        } catch (IOException ignored) {
        }
      }
    }, () -> {
      // The current mod stays in the list even when neither source finds it.
      if (selectedMod != null && choices.stream().noneMatch(
          mod -> mod.id.equals(selectedMod.id))) choices.add(selectedMod);
      String[] items = new String[choices.size() + 1];
      items[0] = selectedProfile.displayName + " · 基础游戏";
      for (int i = 0; i < choices.size(); ++i)
        items[i + 1] = choices.get(i).title + "\n" + choices.get(i).directory;
      // Item 0 is the base game, so item w maps to choices[w - 1], and picking item 0 selects no
      // mod.
      new AlertDialog.Builder(this).setTitle("选择战役")
          .setItems(items, (d, w) ->
              selectMod(w == 0 ? null : choices.get(w - 1)))
          .setPositiveButton("选择 mod 文件夹…", (d, w) -> chooseModFolder())
          .setNegativeButton("Cancel", null).show();
    });
  }

  /**
   * Scans enabled workshop maps while holding the storage lease, then lists them. Picking a map
   * asks for confirmation, clears the mod and launches with the action workshop and the map name.
   */
  private void chooseWorkshopMap() {
    if (busy) return;
    if (gameRunning()) {
      showError("启动创意工坊地图前请退出正在运行的游戏。");
      return;
    }
    if (Storage.usesSharedContent(this) && !LocalFolder.hasAccess(this)) {
      requestFileAccess(GAME_ACCESS);
      return;
    }
    GameContentProfile profile = selectedProfile;
    List<WorkshopMaps.Entry> maps = new ArrayList<>();
    work("正在查找 创意工坊 地图…", () -> {
      try (Storage.Lease ignored = Storage.lock(this)) {
        maps.addAll(WorkshopMaps.scan(
            Storage.content(this, profile), Storage.user(this, profile), profile));
      }
    }, () -> {
      if (maps.isEmpty()) {
        new AlertDialog.Builder(this)
            .setTitle("没有已启用的创意工坊地图")
            .setMessage("通过「从 Steam 下载」下载地图，并在 mod 管理器中启用它。"
                + "纯资源 mod 会自动生效，且没有可启动的地图。")
            .setPositiveButton("OK", null).show();
        return;
      }
      String[] labels = new String[maps.size()];
      for (int i = 0; i < maps.size(); ++i)
        labels[i] = maps.get(i).title + "\n" + maps.get(i).map;
      new AlertDialog.Builder(this)
          .setTitle("创意工坊 地图 · " + profile.displayName)
          .setItems(labels, (d, w) -> {
            WorkshopMaps.Entry entry = maps.get(w);
            new AlertDialog.Builder(this).setTitle("开始 " + entry.title + "?")
                .setMessage("地图：" + entry.map + "\nUses "
                    + profile.displayName + " 及其已启用的模组。"
                    + "自动存档可能被替换；手动存档仍然保留。")
                .setPositiveButton("开始 ", (di, i) -> {
                  // The mod is cleared first, so the launch uses the base profile the scan
                  // covered.
                  selectMod(null);
                  launch("workshop", entry.map);
                })
                .setNegativeButton("Cancel", null).show();
          })
          .setNegativeButton("Cancel", null).show();
    });
  }

  private void chooseModFolder() {
    EditText input = skin.input("/storage/…/portal_stories", InputType.TYPE_CLASS_TEXT);
    // The positive listener is null here and replaced once the dialog is shown; Browse uses the
    // tree picker, whose result returns as MOD_FOLDER.
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("模组文件夹")
        .setMessage("选择包含该 mod 的 gameinfo.txt 的文件夹。"
            + "该 mod 使用" + selectedProfile.displayName
            + " 作为其基础游戏。存档相互独立保存。"
            + "需要自定义 PC 二进制的模组需有 Android 移植版。")
        .setView(inset(input))
        .setPositiveButton("使用文件夹", null)
        .setNeutralButton("Browse", (d, w) -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .putExtra("android.content.extra.SHOW_ADVANCED", true), MOD_FOLDER))
        .setNegativeButton("Cancel", null).create();
    // Overriding the click keeps the dialog open when the folder does not read as a mod, with the
    // error shown on the field.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> {
          try {
            selectMod(GameMod.read(new File(input.getText().toString().trim())));
            dialog.dismiss();
          } catch (IOException error) {
            input.setError(error.getMessage());
          }
        }));
    dialog.show();
  }

  /**
   * Asks for a start map for the selected mod, offering the mod's maps and a suggested one, and
   * remembers the choice under start_<profile>_<mod>. The launch that follows uses the action map.
   */
  private void chooseModMap() {
    try {
      GameMod mod = GameMod.read(selectedMod.directory);
      String key = "start_" + selectedProfile.id + "_" + mod.id;
      AutoCompleteTextView input = skin.input(new AutoCompleteTextView(this),
          "起始地图（不含 .bsp）", InputType.TYPE_CLASS_TEXT);
      // Threshold 0 lets the drop-down open with no text typed; the click listener opens it on
      // each tap.
      input.setThreshold(0);
      input.setAdapter(new ArrayAdapter<>(this,
          android.R.layout.simple_dropdown_item_1line, mod.maps()));
      input.setText(getSharedPreferences("mods", MODE_PRIVATE).getString(
          key, mod.suggestedMap()));
      input.setOnClickListener(v -> input.showDropDown());
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle("开始 " + mod.title)
          .setMessage("选择或输入起始地图。此选择会为该模组记住。")
          .setView(inset(input)).setPositiveButton("开始 ", null)
          .setNegativeButton("Cancel", null).create();
      dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
          .setOnClickListener(v -> {
            String map = input.getText().toString().trim();
            // An invalid name keeps the dialog open with an error, and nothing is saved or
            // launched.
            if (!GameMod.validMap(map)) {
              input.setError("输入不含 .bsp 的地图名称。");
              return;
            }
            getSharedPreferences("mods", MODE_PRIVATE).edit()
                .putString(key, map).apply();
            dialog.dismiss();
            launch("map", map);
          }));
      dialog.show();
    } catch (IOException error) {
      // A mod that can no longer be read is reported in place of the dialog.
      showError(error.getMessage());
    }
  }

  /**
   * Without file access, the settings screen is opened under the IMPORT code instead of the
   * picker.
   */
  private void chooseImport(boolean keep) {
    if (!LocalFolder.hasAccess(this)) {
      requestFileAccess(IMPORT);
      return;
    }
    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        .putExtra("android.content.extra.SHOW_ADVANCED", true), keep ? IMPORT_COPY : IMPORT);
  }

  /**
   * Offers to run the selected profile straight from a folder. It lists existing candidate
   * folders, prefills the best one, and on accept stores the folder returned by GameFolder.locate
   * as the profile's custom content path.
   */
  private void chooseFolder() {
    if (!LocalFolder.hasAccess(this)) {
      requestFileAccess(FOLDER);
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("从文件夹运行 · " + selectedProfile.displayName);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(24), dp(10), dp(24), dp(10));
    // Short instructions above the path field.
    TextView tip = new TextView(this);
    tip.setText("选择你的游戏文件夹，无需复制即可游玩。\n\n"
        + "• 轻按「浏览系统选择器」直接选择文件夹。\n"
        + "• 或在下方选择一个检测到的共享文件夹，然后轻按「使用路径」。");
    tip.setTextColor(0xff8d99a3);
    tip.setTextSize(13);
    tip.setPadding(0, 0, 0, dp(12));
    box.addView(tip);
    String current = Storage.customContent(this, selectedProfile.id);
    // Pre-scan the most common shared folders so the user sees candidates
    // right away and taps to use them.
    List<String> candidates = new ArrayList<>();
    // For each volume, the candidates are its root, srceng, Download/srceng and the profile's game
    // directory.
    for (String volume : LocalFolder.volumes(this)) {
      candidates.add(volume);
      candidates.add(new File(volume, "srceng").getPath());
      candidates.add(new File(volume, "Download/srceng").getPath());
      candidates.add(new File(volume, selectedProfile.gameDir).getPath());
    }
    // Common and emulator (MuMu) paths, added when not already listed.
    String[] common = {
        new File(Environment.getExternalStorageDirectory(), "srceng").getPath(),
        new File(Environment.getExternalStorageDirectory(), "Download/srceng").getPath(),
        "/sdcard/srceng",
        "/sdcard/Download/srceng",
        "/storage/emulated/0/srceng",
        "/storage/emulated/0/Download/srceng",
        new File(Environment.getExternalStorageDirectory(),
            "$MuMu12Shared/srceng").getPath(),
        new File(Environment.getExternalStorageDirectory(),
            "$MuMu12Shared").getPath(),
        "/sdcard/$MuMu12Shared/srceng",
        "/sdcard/$MuMu12Shared",
        "/mnt/shared/srceng",
        "/mnt/shared"
    };
    // contains keeps out exact duplicates only; two spellings of the same folder can both appear.
    for (String alt : common)
      if (!candidates.contains(alt)) candidates.add(alt);
    List<String> found = new ArrayList<>();
    String bestMatch = null;
    for (String path : candidates) {
      File dir = new File(path);
      // found keeps the existing directories in candidate order, and bestMatch is the first of
      // them where locate succeeds.
      if (dir.isDirectory() && !found.contains(path)) {
        found.add(path);
        if (bestMatch == null) {
          try {
            GameFolder.locate(selectedProfile, dir);
            bestMatch = path;
          } catch (IOException ignored) {
          }
        }
      }
    }
    // Pre-fill the path with the existing custom source or the best match.
    String prefill = current != null && !current.isEmpty() ? current
        : bestMatch != null ? bestMatch
        : !found.isEmpty() ? found.get(0)
        : new File(Environment.getExternalStorageDirectory(), "srceng").getPath();
    EditText input = skin.input("", InputType.TYPE_CLASS_TEXT);
    input.setText(prefill);
    input.setSelection(input.getText().length());
    box.addView(input);
    // Detected folders: tap one to fill the input.
    if (!found.isEmpty()) {
      TextView label = skin.label("检测到的文件夹 · 轻按以使用", 0xff8d99a3);
      label.setPadding(0, dp(16), 0, dp(4));
      box.addView(label);
      for (String path : found) {
        boolean valid;
        try {
          GameFolder.locate(selectedProfile, new File(path));
          valid = true;
        } catch (IOException ignored) {
          valid = false;
        }
        // Folders that pass locate are shown in green with a ready prefix.
        TextView row = skin.text(valid ? "就绪  " + path : path, 12,
            valid ? 0xff86c96f : 0xffe6eaed);
        row.setTypeface(Skin.MONO);
        row.setPadding(0, dp(6), 0, dp(6));
        row.setOnClickListener(v -> input.setText(path));
        box.addView(row);
      }
    }
    builder.setView(box);
    builder.setPositiveButton("使用路径", (d, w) -> {
      String path = input.getText().toString().trim();
      if (path.isEmpty()) return;
      try {
        File dir = new File(path);
        // A typed path that does not exist is tried on each volume, first with any /sdcard/ or
        // /storage/emulated/0/ prefix removed, then with only its last segment. Example:
        // /sdcard/srceng on volume V tries V/srceng, and /x/y/games tries V/x/y/games and then
        // V/games.
        if (!dir.exists()) {
          // Try resolving against known volume roots.
          File resolved = null;
          for (String vol : LocalFolder.volumes(this)) {
            String suffix = path.replace("/sdcard/", "")
                .replace("/storage/emulated/0/", "");
            if (suffix.startsWith("/")) suffix = suffix.substring(1);
            File candidate = new File(vol, suffix);
            if (candidate.exists()) {
              resolved = candidate;
              break;
            }
            // Fall back to the last path segment on this volume.
            String rel = path.contains("/") ? path.substring(path.lastIndexOf('/')
                + 1) : path;
            candidate = new File(vol, rel);
            if (candidate.exists()) {
              resolved = candidate;
              break;
            }
          }
          if (resolved != null) dir = resolved;
          else throw new IOException("此设备上不存在该文件夹：\n" + path
              + "\n\n提示：轻按「浏览系统选择器」直接选择文件夹，"
              + "或轻按上方检测到的文件夹。");
        }
        // locate may return a different folder than the one chosen, and the returned folder is
        // what gets stored.
        File user = GameFolder.locate(selectedProfile, dir);
        getSharedPreferences("storage", MODE_PRIVATE).edit()
            .putString("custom_content_" + selectedProfile.id,
                user.getAbsolutePath())
            .apply();
        Toast.makeText(this, "使用 " + user.getAbsolutePath(),
            Toast.LENGTH_SHORT).show();
        render();
      } catch (IOException error) {
        showError(error.getMessage());
      }
    });
    builder.setNeutralButton("浏览系统选择器", (d, w) ->
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .putExtra("android.content.extra.SHOW_ADVANCED", true), FOLDER));
    builder.setNegativeButton("Cancel", null);
    AlertDialog dialog = builder.create();
    // The reset row appears only when a custom path exists; it removes the key so the default
    // storage applies again.
    if (current != null) {
      TextView reset = skin.label("↺ 重置为默认存储路径", 0xff8d99a3);
      reset.setPadding(0, dp(16), 0, dp(4));
      reset.setOnClickListener(v -> {
        getSharedPreferences("storage", MODE_PRIVATE).edit()
            .remove("custom_content_" + selectedProfile.id).apply();
        dialog.dismiss();
        Toast.makeText(this, "重置为默认存储", Toast.LENGTH_SHORT).show();
        render();
      });
      box.addView(reset);
    }
    dialog.show();
  }

  private void requestFileAccess(int request) {
    // On API 30 and up, opens the all-files access screen for this package and falls back to the
    // general screen if that intent cannot start. Older versions request WRITE_EXTERNAL_STORAGE at
    // runtime under the same code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, request);
      } catch (Exception error) {
        startActivityForResult(
            new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), request);
      }
    } else {
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
    }
  }

  @Override
  public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // PROFILE re-renders whatever the result, since the profile row reads the player snapshot
    // afresh.
    if (request == PROFILE) {
      render();
      return;
    }
    // Every other code needs a successful result with data, so a cancelled picker does nothing;
    // GAME_ACCESS has no branch here.
    if (result != RESULT_OK || data == null) return;
    // The workshop browser returns a chosen item, which is handed to the download screen together
    // with the franchise.
    if (request == 731) {
      startActivity(new Intent(this, SteamDownloadActivity.class)
          .putExtra("franchise", selectedFranchise.id)
          .putExtra("workshop_item", data.getStringExtra("workshop_item")));
      return;
    }
    Uri uri = data.getData();
    // Starts ImportService in the foreground with the tree URI and the profile id; copy is true
    // only for IMPORT_COPY.
    if (request == IMPORT || request == IMPORT_COPY) {
      startForegroundService(new Intent(this, ImportService.class)
          .setData(uri).putExtra("profile", selectedProfile.id).putExtra("copy", request == IMPORT_COPY));
    } else if (request == MOD_FOLDER && uri != null) {
      try {
        selectMod(GameMod.read(LocalFolder.path(this, uri)));
      } catch (IOException error) {
        showError(error.getMessage());
      }
    } else if (request == FOLDER && uri != null) {
      try {
        // The tree URI becomes a file path so locate can check the folder; the result is stored as
        // in the typed path of chooseFolder.
        File chosen = LocalFolder.path(this, uri);
        File user = GameFolder.locate(selectedProfile, chosen);
        getSharedPreferences("storage", MODE_PRIVATE).edit()
            .putString("custom_content_" + selectedProfile.id,
                user.getAbsolutePath())
            .apply();
        render();
      } catch (IOException error) {
        showError(error.getMessage());
      }
    } else if (request == EXPORT && uri != null) {
      work("正在备份存档…", () -> {
        // try-with-resources closes the stream even when the export throws, and work() then shows
        // the message.
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
          Storage.exportSaves(sessionUser(), out);
        }
      }, () -> Toast.makeText(this, "存档导出成功", Toast.LENGTH_SHORT).show());
    } else if (request == RESTORE && uri != null) {
      work("正在恢复存档…", () -> {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
          Storage.restoreSaves(sessionUser(), in);
        }
      }, () -> Toast.makeText(this, "存档恢复成功", Toast.LENGTH_SHORT).show());
    }
  }

  // ---- Sandbox map console -------------------------------------------------

  private boolean playAfterMapChoice;

  /**
   * Garry's Mod session controls: the selected map, Start, and the main menu
   * or map and LAN buttons.
   */
  private void renderSandbox(LinearLayout section) {
    // gm_construct is the default when no map has been chosen yet.
    String map = getSharedPreferences("settings", MODE_PRIVATE).getString("gmod_map", "gm_construct");
    boolean menu = "menu".equals(sandboxStartAction());
    // "Start at" is Main menu, so do not advertise a map the Start will not load.
    if (!menu) section.addView(skin.row("Map", null, skin.tag(map, 0xff8d99a3),
        () -> { playAfterMapChoice = false; chooseSandboxMap(); }), skin.below(4));
    // Start reads the start-at setting when tapped: menu launches the main menu, anything else
    // loads the stored map.
    section.addView(play = skin.primary("开始 ", () -> {
      if ("menu".equals(sandboxStartAction())) launch("menu", null);
      else launchSandboxMap("map");
    }), skin.below(16));
    LinearLayout secondary = new LinearLayout(this);
    // The left button offers the choice Start does not make: play a map when Start opens the menu,
    // or open the menu when Start loads the map.
    secondary.addView(menu
            ? skin.secondary("游玩地图…", () -> {
              // The flag makes the map picker launch right after a pick instead of only storing
              // it.
              playAfterMapChoice = true;
              chooseSandboxMap();
            })
            : skin.secondary("主菜单", () -> launch("menu", null)),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    LinearLayout.LayoutParams coopParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    coopParams.leftMargin = dp(8);
    secondary.addView(skin.secondary("局域网多人游戏", this::coop), coopParams);
    section.addView(secondary, skin.below(8));
  }

  /** A two-state Garry's Mod gameplay option stored as a boolean pref. */
  private void gameToggle(LinearLayout section, String key, String title, String summary) {
    boolean on = getSharedPreferences("settings", MODE_PRIVATE).getBoolean(key, false);
    section.addView(skin.row(title, summary,
        skin.tag(on ? "On" : "Off", 0xff8d99a3), () -> {
          SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
          // Reads the current value again, default false, and stores its opposite before the
          // screen is rebuilt.
          prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply();
          // Rebuild the screen to show the new value.
          recreate();
        }));
  }

  /** The current Garry's Mod "Start at" action. */
  private String sandboxStartAction() {
    String stored = getSharedPreferences("settings", MODE_PRIVATE).getString("gmod_start_at", null);
    // Null means never chosen; startAt normalises the stored value, and callers compare the result
    // with menu and map.
    return LaunchArguments.startAt(stored);
  }

  /** Lets the player choose whether Start opens the menu or the selected map. */
  private void chooseStartAt() {
    SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
    String[] labels = {"主菜单", "所选地图（" + prefs.getString("gmod_map", "gm_construct") + ")"};
    String[] values = {"menu", "map"};
    // Pre-checks the map option only when the normalised setting is map, and the main menu
    // otherwise.
    int checked = "map".equals(LaunchArguments.startAt(
        prefs.getString("gmod_start_at", null))) ? 1 : 0;
    new AlertDialog.Builder(this).setTitle("开始于")
        .setSingleChoiceItems(labels, checked, (d, which) -> {
          // Saves, then recreates the activity so the session and tool rows show the new choice.
          prefs.edit().putString("gmod_start_at", values[which]).apply();
          d.dismiss();
          recreate();
        }).setNegativeButton("Cancel", null).show();
  }

  /** Scans the installed maps and opens the map picker. */
  private void chooseSandboxMap() {
    if (busy) return;
    if (Storage.usesSharedContent(this) && !LocalFolder.hasAccess(this)) {
      requestFileAccess(GAME_ACCESS);
      return;
    }
    GameContentProfile profile = selectedProfile;
    List<GmodMaps.Category> groups = new ArrayList<>();
    Set<String> mounted = new HashSet<>();
    work("正在查找地图…", () -> {
      File content = Storage.content(this, profile);
      File user = Storage.user(this, profile);
      groups.addAll(GmodMaps.group(GmodMaps.scan(content, user)));
      mounted.addAll(GmodMaps.mountedGameIds(content, user));
    }, () -> {
      // With no maps found, a single Sandbox group holding gm_construct is offered.
      if (groups.isEmpty()) {
        GmodMaps.Category fallback = new GmodMaps.Category("Sandbox");
        fallback.maps.add(new GmodMaps.Entry("gm_construct", "Sandbox", "garrysmod"));
        groups.add(fallback);
      }
      // A single group skips the category list.
      if (groups.size() == 1) {
        chooseSandboxMapIn(groups, groups.get(0), mounted);
      } else {
        chooseSandboxMapCategory(groups, mounted);
      }
    });
  }

  /** Shows the map categories. */
  private void chooseSandboxMapCategory(List<GmodMaps.Category> groups, Set<String> mounted) {
    String[] labels = new String[groups.size()];
    for (int i = 0; i < labels.length; i++) {
      int count = groups.get(i).maps.size();
      // Each label shows the map count and, when the category needs content that is not mounted, a
      // note on a second line.
      String missing = GmodMaps.missingContentNote(groups.get(i).name, mounted);
      labels[i] = groups.get(i).name + " · " + count + " 地图"
          + (missing == null ? "" : "\n" + missing);
    }
    new AlertDialog.Builder(this).setTitle("选择地图")
        .setItems(labels, (d, i) -> chooseSandboxMapIn(groups, groups.get(i), mounted))
        .setNegativeButton("Cancel", null).show();
  }

  /** Shows the maps inside one Garry's Mod category. */
  private void chooseSandboxMapIn(final List<GmodMaps.Category> groups,
      final GmodMaps.Category category, final Set<String> mounted) {
    String[] names = new String[category.maps.size()];
    for (int i = 0; i < names.length; i++) names[i] = category.maps.get(i).map;
    // Annotate maps whose content is not mounted.
    String missing = GmodMaps.missingContentNote(category.name, mounted);
    // The clone carries the display text, while names stays plain so the stored map is the bare
    // name.
    String[] annotated = names.clone();
    if (missing != null) {
      for (int i = 0; i < annotated.length; i++) {
        annotated[i] = annotated[i] + "\n" + missing + "（缺少资源）";
      }
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(category.name).setItems(annotated,
        (d, i) -> {
          getSharedPreferences("settings", MODE_PRIVATE).edit()
              .putString("gmod_map", names[i]).apply();
          // The flag is reset before launching, so a later picker opened from the Map row only
          // saves the pick.
          if (playAfterMapChoice) {
            playAfterMapChoice = false;
            launchSandboxMap("map");
          } else {
            // The Map row reads the preference, so refresh to show it.
            recreate();
          }
        }).setNegativeButton("Cancel", null);
    // Back appears only when there is a category list to return to.
    if (groups.size() > 1) {
      builder.setNeutralButton("Back", (d, i) -> chooseSandboxMapCategory(groups, mounted));
    }
    builder.show();
  }

  /** Loads the selected map after warning about any missing map content. */
  private void launchSandboxMap(String action) {
    String map = getSharedPreferences("settings", MODE_PRIVATE).getString("gmod_map", "gm_construct");
    String category = GmodMaps.category(map, null);
    // Only warn for categories that need content from other games.
    if (GmodMaps.requiredGames(category).isEmpty() || busy || gameRunning()
        || Storage.usesSharedContent(this) && !LocalFolder.hasAccess(this)) {
      // Reached when the category needs no other game, or when launch would refuse, bring a game
      // forward or request access anyway; launch handles those cases itself.
      launch(action, map);
      return;
    }
    GameContentProfile profile = selectedProfile;
    // A one-element array carries the warning from the worker lambda to the callback.
    String[] warning = new String[1];
    work("正在检查游戏内容…", () -> warning[0] = GmodMaps.missingContentWarning(
        map, category, GmodMaps.mountedGameIds(Storage.content(this, profile),
            Storage.user(this, profile))), () -> {
      // No warning launches straight away; with a warning, the user may still choose to launch.
      if (warning[0] == null) {
        launch(action, map);
        return;
      }
      AlertDialog dialog = new AlertDialog.Builder(this).setTitle("游戏内容缺失")
          .setMessage(warning[0])
          .setPositiveButton("仍然启动", (d, i) -> launch(action, map))
          .setNegativeButton("Cancel", null).create();
      dialog.show();
    });
  }

  // ---- LAN play ------------------------------------------------------------

  /**
   * LAN play: host or join a Garry's Mod sandbox game, or host or connect to
   * a Portal 2 co-op game.
   */
  private void coop() {
    // Hosting on the garrysmod profile goes through launchSandboxMap, so the selected map and its
    // missing-content warning apply; joining passes the typed address as the connect target.
    if ("garrysmod".equals(selectedProfile.id)) {
      new AlertDialog.Builder(this).setTitle("局域网多人游戏")
          .setMessage("在所选地图上托管沙盒游戏，或在你的 Wi-Fi 网络上加入一个。")
          .setPositiveButton("托管游戏", (d, i) -> launchSandboxMap("host"))
          .setNeutralButton("通过 IP 加入", (d, i) -> {
            EditText address = skin.input("192.168.1.xxx", InputType.TYPE_CLASS_TEXT);
            new AlertDialog.Builder(this).setTitle("加入游戏").setView(inset(address))
                .setPositiveButton("Join", (d2, i2) ->
                    launch("connect", address.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
          })
          .setNegativeButton("Cancel", null).show();
      return;
    }
    // Other profiles either host with no argument or connect to a typed address.
    new AlertDialog.Builder(this).setTitle("传送门 2 合作")
        .setMessage("在你的 Wi-Fi 网络上托管合作游戏或连接到另一名玩家。")
        .setPositiveButton("托管游戏", (d, i) -> launch("host", null))
        .setNeutralButton("通过 IP 连接", (d, i) -> {
          EditText address = skin.input("192.168.1.xxx", InputType.TYPE_CLASS_TEXT);
          new AlertDialog.Builder(this).setTitle("连接到合作方").setView(inset(address))
              .setPositiveButton("Connect", (d2, i2) ->
                  launch("connect", address.getText().toString().trim()))
              .setNegativeButton("Cancel", null).show();
        })
        .setNegativeButton("Cancel", null).show();
  }

  // ---- Control layout ------------------------------------------------------

  private void controlLayout() {
    startActivity(controlLayoutIntent());
  }

  private Intent controlLayoutIntent() {
    // Carries the franchise, the profile and the mod folder, null for the base game, so the editor
    // opens for this session.
    return new Intent(this, TouchLayoutActivity.class)
        .putExtra("franchise", selectedFranchise.id)
        .putExtra("profile", selectedProfile.id)
        .putExtra("mod", selectedMod == null ? null
            : selectedMod.directory.getPath());
  }

  // ---- Settings ------------------------------------------------------------

  private void settings() {
    // Edits display and control options in a scrolling dialog. Nothing is written until Save,
    // which commits every value through one editor and re-renders so appearance changes show.
    SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
    // Options go into a scroll view so they are never clipped.
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(20), dp(10), dp(20), dp(10));

    // Interface scale, 50% to 200%; the bar's progress is the scale minus 50.
    int scale = LaunchSettings.uiScalePercent(prefs.getInt("ui_scale_percent", LaunchSettings.DEFAULT_UI_SCALE));
    final TextView scaleLabel = skin.label("界面缩放：" + scale + "%", 0xff8d99a3);
    scaleLabel.setPadding(dp(6), dp(6), 0, dp(4));
    box.addView(scaleLabel);
    final SeekBar scaleBar = new SeekBar(this);
    GradientDrawable scaleThumb = new GradientDrawable();
    scaleThumb.setColor(skin.accent);
    scaleThumb.setSize(dp(8), dp(20));
    scaleBar.setThumb(scaleThumb);
    // The range 0 to 150 maps to MIN_UI_SCALE through MIN_UI_SCALE + 150, and the stored value is
    // normalised by uiScalePercent before it positions the bar.
    scaleBar.setMax(150);
    scaleBar.setProgress(scale - LaunchSettings.MIN_UI_SCALE);
    scaleBar.setContentDescription("游戏界面缩放，50% 到 200%");
    scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        scaleLabel.setText("界面缩放：" + (value + LaunchSettings.MIN_UI_SCALE) + "%");
      }

      public void onStartTrackingTouch(SeekBar bar) {
      }

      public void onStopTrackingTouch(SeekBar bar) {
      }
    });
    box.addView(scaleBar);
    box.addView(skin.text("游戏菜单、文本和 HUD 的大小。在下次启动时生效；"
        + "较大的尺寸会自适应屏幕。", 12, 0xff8d99a3), skin.below(4));
    // Progress 50 is 100%.
    box.addView(skin.secondary("将界面缩放重置为 100%",
        () -> scaleBar.setProgress(50)), skin.below(8));

    final CheckBox touch = skin.check("启用触控控制");
    touch.setChecked(prefs.getBoolean("touch", true));
    box.addView(touch);

    final CheckBox showJoystick = skin.check("显示摇杆");
    showJoystick.setChecked(prefs.getBoolean("touch_show_joystick", false));
    // The joystick option and the opacity bar depend on touch controls, so they are enabled only
    // while touch is checked.
    showJoystick.setEnabled(touch.isChecked());
    box.addView(showJoystick);
    box.addView(skin.text("显示移动摇杆和拇指位置。在下次启动时生效。", 12, 0xff8d99a3),
        skin.below(4));

    final int storedOpacity = prefs.getInt("touch_opacity", 100);
    // Stored opacity is clamped to 0..100 before it sets the label and the bar. Example: 130
    // becomes 100.
    final int opacity = Math.max(0, Math.min(100, storedOpacity));
    final TextView opacityValue = skin.label("控制不透明度：" + opacity + "%", 0xff8d99a3);
    opacityValue.setPadding(dp(6), dp(12), 0, dp(4));
    box.addView(opacityValue);
    final SeekBar opacityBar = new SeekBar(this);
    GradientDrawable opacityThumb = new GradientDrawable();
    opacityThumb.setColor(skin.accent);
    opacityThumb.setSize(dp(8), dp(20));
    opacityBar.setThumb(opacityThumb);
    opacityBar.setMax(100);
    opacityBar.setProgress(opacity);
    opacityBar.setContentDescription("控制不透明度");
    opacityBar.setEnabled(touch.isChecked());
    // Keeps the two dependent controls in step when touch is toggled inside the dialog.
    touch.setOnCheckedChangeListener((button, checked) -> {
      opacityBar.setEnabled(checked);
      showJoystick.setEnabled(checked);
    });
    opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        opacityValue.setText("控制不透明度：" + value + "%");
      }

      public void onStartTrackingTouch(SeekBar bar) {
      }

      public void onStopTrackingTouch(SeekBar bar) {
      }
    });
    box.addView(opacityBar);
    final CheckBox invert = skin.check("反转 Y 轴（俯仰）");
    invert.setChecked(prefs.getBoolean("invert", false));
    box.addView(invert);
    final CheckBox autoExposure = skin.check("自动曝光校正");
    autoExposure.setChecked(prefs.getBoolean("autoexposure", true));
    box.addView(autoExposure);
    final TextView fpsLabel = skin.label("帧率限制：" + prefs.getInt("fps", 60) + " 帧率", 0xff8d99a3);
    fpsLabel.setPadding(dp(6), dp(16), 0, dp(4));
    box.addView(fpsLabel);
    final SeekBar fpsBar = new SeekBar(this);
    GradientDrawable fpsThumb = new GradientDrawable();
    fpsThumb.setColor(skin.accent);
    fpsThumb.setSize(dp(8), dp(20));
    fpsBar.setThumb(fpsThumb);
    // The four stops map through fpsOptions to 30, 60, 90 and 120. Any stored value other than 30,
    // 60 or 90 lands on 120, so saving turns a stored 75 into 120.
    fpsBar.setMax(3);
    int currentFps = prefs.getInt("fps", 60);
    int defaultIndex = 3;
    if (currentFps == 30) defaultIndex = 0;
    else if (currentFps == 60) defaultIndex = 1;
    else if (currentFps == 90) defaultIndex = 2;
    fpsBar.setProgress(defaultIndex);
    final int[] fpsOptions = {30, 60, 90, 120};
    fpsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar bar, int p, boolean fromUser) {
        fpsLabel.setText("帧率限制：" + fpsOptions[p] + " 帧率");
      }
      public void onStartTrackingTouch(SeekBar bar) {}
      public void onStopTrackingTouch(SeekBar bar) {}
    });
    box.addView(fpsBar);

    // Opens the control layout editor.
    box.addView(skin.secondary("编辑控制布局",
        () -> startActivity(controlLayoutIntent().putExtra("touch_show_joystick",
            touch.isChecked() && showJoystick.isChecked()))), skin.below(12));

    // Launcher appearance editor.
    final LauncherAppearance.Editor appearance =
        new LauncherAppearance.Editor(skin, prefs);
    box.addView(appearance.view, skin.below(20));

    ScrollView scroll = Skin.scroller(this);
    scroll.addView(box);

    new AlertDialog.Builder(this).setTitle("显示与控制")
        .setView(scroll)
        .setPositiveButton("Save", (d, w) -> {
          // Save all values in one edit.
          SharedPreferences.Editor editor = prefs.edit()
              .putBoolean("touch", touch.isChecked())
              .putBoolean("touch_show_joystick", showJoystick.isChecked())
              .putInt("ui_scale_percent", scaleBar.getProgress() + LaunchSettings.MIN_UI_SCALE)
              .putInt("touch_opacity", opacityBar.getProgress())
              .putBoolean("invert", invert.isChecked())
              .putBoolean("autoexposure", autoExposure.isChecked())
              .putInt("fps", fpsOptions[fpsBar.getProgress()]);
          // Appearance values join the same editor, so all settings are applied together.
          appearance.save(editor);
          editor.apply();
          render();
        })
        .setNegativeButton("Cancel", null).show();
  }

  /**
   * Edits free-form arguments for the current session and stores them trimmed in settings under
   * argumentKey, so the base game and each mod keep separate strings.
   */
  private void launchArguments() {
    SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
    EditText input = skin.input("-novid -console +sv_cheats 1",
        InputType.TYPE_CLASS_TEXT);
    String key = argumentKey();
    input.setSingleLine(false);
    input.setText(prefs.getString(key, ""));
    new AlertDialog.Builder(this).setTitle("启动参数 · " + sessionTitle())
        .setMessage("添加自定义 Source 引擎命令行参数或 cvars：")
        .setView(inset(input))
        .setPositiveButton("Save", (d, w) -> prefs.edit().putString(key,
            input.getText().toString().trim()).apply())
        .setNegativeButton("Cancel", null).show();
  }
}
