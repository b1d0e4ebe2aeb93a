/*
 * Scans storage on a single background thread for per-game mods and Garry's Mod add-ons, then
 * rebuilds a list of rows on the UI thread with switches, delete buttons and collection groups.
 * Every change goes through runAddon or toggleMod. These set operationInProgress, do the file work
 * on the worker, then post back and call refresh so the list is rescanned from disk.
 * refreshGeneration is bumped by each scan, each operation and onDestroy, and a posted scan result
 * is dropped when its captured number no longer matches. Selection mode keeps string keys in
 * selected and resolves them against maps that render rebuilds each time. Expanded collections and
 * the selection survive activity recreation through the saved-state bundle.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Lists user mods and add-ons and lets them be enabled, disabled or deleted. */
public final class ModManagerActivity extends Activity {
  /** Set when opened from a running game; adds a note on when changes apply. */
  static final String EXTRA_IN_GAME = "in_game";
  /** Starts the manager and targets this add-on ID for removal. */
  static final String EXTRA_REMOVE_ADDON = "remove_addon";
  /** Short names for the layout sizes. */
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

  /**
   * Worker results are posted through this handler, so every field and view below is only read and
   * written on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One thread runs scans and file changes in the order they were queued. This means a refresh
   * queued after an operation always sees its result on disk. It is shut down in onDestroy, and
   * callers check isShutdown before execute because a shut-down executor rejects new tasks.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private LinearLayout modList;
  private TextView status;
  private Button permissionButton;
  private Button selectButton;
  private Button toggleAllButton;
  private Button enableSelected;
  private Button disableSelected;
  private Button deleteSelected;
  private LinearLayout selectionBar;
  private TextView selectionCount;
  private TextView selectAll;
  private View selectionSpace;
  private Skin skin;
  private AddonIcons icons;
  /**
   * The lists start empty and stay empty until the first successful scan. They are reset to empty
   * when storage access is missing, so no stale rows are shown.
   */
  private List<ModManager.GameSection> displayedSections = Collections.emptyList();
  private List<GmodAddons.Addon> addons = Collections.emptyList();
  private List<GmodAddons.Addon> localAddons = Collections.emptyList();
  /**
   * Total size of the server join cache. renderServerCache hides its section when this is zero or
   * less.
   */
  private long serverCacheBytes;
  /**
   * Only assigned from a successful scan and passed to every GmodAddons change. They are null
   * before the first scan completes.
   */
  private File addonsRoot, gmodUser;
  /**
   * True from the start of runAddon or toggleMod until the result is posted back. While set, rows
   * and buttons are disabled, new operations are refused and onResume skips its refresh.
   */
  private boolean operationInProgress;
  private boolean destroyed;
  /**
   * Incremented for each scan, operation and destroy. A scan result is applied only if this still
   * equals the value captured when that scan started.
   */
  private int refreshGeneration;
  /**
   * Key of the control to refocus after the list is rebuilt. Examples are a row key such as
   * "collection/<id>/addon/<id>", "toggle-all" or "select". item and renderCollections compare it
   * against each row's focus key.
   */
  private String focusedMod;
  /**
   * True while a scan is queued or running. Most actions check it together with
   * operationInProgress.
   */
  private boolean scanning;
  /**
   * Ids of the collections whose member rows are shown. It is saved in onSaveInstanceState so
   * expansion survives recreation.
   */
  private final Set<String> expandedCollections = new HashSet<>();
  private boolean selecting;
  /**
   * Selected row keys. render prunes keys that no longer match a scanned item, and selection()
   * resolves the rest in insertion order.
   */
  private final Set<String> selected = new LinkedHashSet<>();
  /**
   * Rebuilt by render from the current scan. The "addon/", "local/" and "mod/" prefixes keep the
   * three kinds of key from colliding across both maps.
   */
  private final Map<String, GmodAddons.Addon> selectableAddons = new LinkedHashMap<>();
  private final Map<String, ModManager.ModEntry> selectableMods = new LinkedHashMap<>();
  /**
   * One runnable per check box shown in selection mode. updateSelection runs them all to sync
   * checks and highlights with selected without rebuilding rows.
   */
  private final List<Runnable> checkMarks = new ArrayList<>();
  /**
   * Null until a scan succeeds, and when access is missing. Its enable flag picks the button label
   * and its count() gates the button.
   */
  private ModToggleAll toggleAll;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // State is restored before the views are built so the first render, triggered by onResume's
    // refresh, already shows the previous expansion and selection.
    if (saved != null) {
      ArrayList<String> collections = saved.getStringArrayList("expandedCollections");
      if (collections != null) expandedCollections.addAll(collections);
      selecting = saved.getBoolean("selecting");
      ArrayList<String> picked = saved.getStringArrayList("selected");
      if (picked != null) selected.addAll(picked);
    }
    buildViews();
  }

  /**
   * Copies the sets into ArrayLists because the Bundle stores string lists, not sets.
   */
  @Override public void onSaveInstanceState(Bundle state) {
    state.putStringArrayList("expandedCollections",
        new ArrayList<>(expandedCollections));
    state.putBoolean("selecting", selecting);
    state.putStringArrayList("selected", new ArrayList<>(selected));
    super.onSaveInstanceState(state);
  }

  /**
   * Rescans on every return to the screen, for example after granting storage access or after a
   * download finishes. It skips the rescan while an operation runs because that operation's
   * completion calls refresh itself.
   */
  @Override public void onResume() {
    super.onResume();
    if (!operationInProgress) refresh(null);
  }

  /**
   * Bumping the generation makes any scan result already posted return early. shutdownNow
   * interrupts queued work, and refresh also refuses to run once destroyed is set.
   */
  @Override public void onDestroy() {
    destroyed = true;
    refreshGeneration++;
    worker.shutdownNow();
    icons.close();
    super.onDestroy();
  }

  /**
   * Back leaves selection mode first, and only closes the screen when not selecting.
   */
  @Override public void onBackPressed() {
    if (selecting) endSelection();
    else super.onBackPressed();
  }

  private void buildViews() {
    // The same franchise extra is forwarded to the workshop browser and the download screen.
    skin = Skin.of(this, getIntent().getStringExtra("franchise"));
    icons = new AddonIcons(this, skin);
    String intro = getIntent().getBooleanExtra(EXTRA_IN_GAME, false)
        ? "Garry's Mod \u9644\u52a0\u5185\u5bb9\uff08srceng/garrysmod/addons\uff0c\u5305\u62ec \u521b\u610f\u5de5\u574a \u4e0b\u8f7d\uff09\u548c custom/ \u6587\u4ef6\u5939\u4e2d\u7684\u8d44\u6e90\u5305\u3002\u957f\u6309\u5176\u4e2d\u4e00\u9879\uff0c\u6216\u8f7b\u6309\u300c\u9009\u62e9\u300d\uff0c\u53ef\u540c\u65f6\u5207\u6362\u591a\u4e2a\u7684\u5f00\u5173\u6216\u5c06\u5176\u5220\u9664\u3002"
            + " \u8fd4\u56de\u6e38\u620f\u65f6\u9644\u52a0\u5185\u5bb9\u66f4\u6539\u5373\u751f\u6548\uff1a\u6a21\u578b\u3001\u6750\u8d28\u548c\u58f0\u97f3\u7acb\u5373\u751f\u6548\uff0c\u9644\u52a0\u5185\u5bb9\u811a\u672c\u4ece\u4f60\u542f\u52a8\u7684\u4e0b\u4e00\u5f20\u5730\u56fe\u5f00\u59cb\u751f\u6548\u3002"
        : "Garry's Mod \u9644\u52a0\u5185\u5bb9\uff08srceng/garrysmod/addons\uff0c\u5305\u62ec \u521b\u610f\u5de5\u574a \u4e0b\u8f7d\uff09\u548c custom/ \u6587\u4ef6\u5939\u4e2d\u7684\u8d44\u6e90\u5305\u3002\u957f\u6309\u5176\u4e2d\u4e00\u9879\uff0c\u6216\u8f7b\u6309\u300c\u9009\u62e9\u300d\uff0c\u53ef\u540c\u65f6\u5207\u6362\u591a\u4e2a\u7684\u5f00\u5173\u6216\u5c06\u5176\u5220\u9664\u3002";
    ViewGroup screen = skin.screen("\u6a21\u7ec4\u7ba1\u7406\u5668", intro);
    // Request code 731 is matched in onActivityResult to turn a picked workshop item into a
    // download.
    screen.addView(skin.secondary("\u6d4f\u89c8 \u521b\u610f\u5de5\u574a", () -> startActivityForResult(
        new Intent(this, WorkshopBrowserActivity.class)
            .putExtra("franchise", getIntent().getStringExtra("franchise")), 731)), skin.below(16));
    ViewGroup notice = skin.panel(skin.accent);
    notice.addView(status = skin.text("", 14, 0xffe6eaed));
    permissionButton = skin.primary("\u6388\u4e88\u5b58\u50a8\u6743\u9650", this::requestStorageAccess);
    // Hidden until refresh finds that storage access is missing.
    permissionButton.setVisibility(View.GONE);
    notice.addView(permissionButton, skin.below(12));
    LinearLayout controls = new LinearLayout(this);
    toggleAllButton = skin.secondary("\u5168\u90e8\u542f\u7528", this::toggleAllMods);
    // Stays disabled until a scan produces a toggleAll with a count above zero; updateSelection
    // then decides.
    toggleAllButton.setEnabled(false);
    controls.addView(toggleAllButton, new LinearLayout.LayoutParams(0, WRAP, 1));
    // The same button starts selection with nothing preselected, or cancels it. updateSelection
    // switches its label.
    selectButton = skin.secondary("Select", () -> {
      if (selecting) endSelection();
      else startSelection(Collections.emptyList());
    });
    selectButton.setEnabled(false);
    LinearLayout.LayoutParams selectLayout = new LinearLayout.LayoutParams(0, WRAP, 1);
    selectLayout.leftMargin = skin.dp(12);
    controls.addView(selectButton, selectLayout);
    notice.addView(controls, skin.below(12));
    screen.addView(notice, skin.below(20));
    modList = new LinearLayout(this);
    modList.setOrientation(LinearLayout.VERTICAL);
    screen.addView(modList);
    // A 120dp spacer shown only while selecting. It lets the last rows scroll out from under the
    // selection bar, which overlays the bottom of the screen.
    selectionSpace = new View(this);
    selectionSpace.setVisibility(View.GONE);
    screen.addView(selectionSpace, new LinearLayout.LayoutParams(MATCH, skin.dp(120)));
    // Must run after the screen exists, because buildSelectionBar moves that screen into a new
    // host.
    buildSelectionBar();
  }

  private void buildSelectionBar() {
    // Expects the content view to already hold the screen built in buildViews. It is detached and
    // re-added inside a FrameLayout so the bar can float over it at the bottom.
    ViewGroup root = findViewById(android.R.id.content);
    View screen = root.getChildAt(0);
    root.removeView(screen);
    FrameLayout host = new FrameLayout(this);
    host.addView(screen, new FrameLayout.LayoutParams(MATCH, MATCH));
    selectionBar = new LinearLayout(this);
    selectionBar.setOrientation(LinearLayout.VERTICAL);
    ColorDrawable fill = new ColorDrawable(skin.SURFACE);
    ColorDrawable line = new ColorDrawable(skin.accent);
    // Two layers: a surface fill with a 2dp accent strip pinned to the top edge as a divider line.
    LayerDrawable background = new LayerDrawable(new Drawable[] {fill, line});
    background.setLayerGravity(1, Gravity.FILL_HORIZONTAL | Gravity.TOP);
    background.setLayerHeight(1, skin.dp(2));
    selectionBar.setBackground(background);
    // Clickable so taps on the bar's empty areas are not passed through to the list rows
    // underneath.
    selectionBar.setClickable(true);
    selectionBar.setVisibility(View.GONE);
    // The bar sits at the bottom edge, so it pads only left, right and bottom for system bars and
    // cutouts, never the top. The insets are returned unconsumed.
    selectionBar.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets stableInsets = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        view.setPadding(stableInsets.left, 0, stableInsets.right, stableInsets.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), 0,
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    Skin.Column column = new Skin.Column(this, skin.dp(680));
    column.setPadding(skin.dp(20), skin.dp(8), skin.dp(20), skin.dp(12));
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    selectionCount = skin.label("", 0xffe6eaed);
    header.addView(selectionCount, new LinearLayout.LayoutParams(0, WRAP, 1));
    selectAll = skin.link("All", this::toggleSelectAll);
    header.addView(selectAll);
    header.addView(skin.link("Cancel", this::endSelection));
    column.addView(header);
    LinearLayout actions = new LinearLayout(this);
    enableSelected = skin.secondary("Enable", () -> setSelectedEnabled(true));
    disableSelected = skin.secondary("Disable", () -> setSelectedEnabled(false));
    deleteSelected = skin.secondary("\u5220\u9664 ", this::confirmDeleteSelected);
    // Two states: the first matches a disabled button (grey), and the empty state list matches
    // every other state (red).
    deleteSelected.setTextColor(new ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
        new int[] {0xff5b666f, 0xffe8604f}));
    Button[] buttons = {enableSelected, disableSelected, deleteSelected};
    // The three buttons share the width equally, and each button after the first gets a 10dp left
    // gap.
    for (int i = 0; i < buttons.length; i++) {
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, WRAP, 1);
      if (i > 0) layout.leftMargin = skin.dp(10);
      actions.addView(buttons[i], layout);
    }
    column.addView(actions, skin.below(4));
    LinearLayout.LayoutParams columnLayout = new LinearLayout.LayoutParams(MATCH, WRAP);
    columnLayout.gravity = Gravity.CENTER_HORIZONTAL;
    selectionBar.addView(column, columnLayout);
    host.addView(selectionBar, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
    setContentView(host);
  }

  /**
   * Only a successful browser result that carries data starts a download of the returned
   * workshop_item.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 731 && resultCode == RESULT_OK && data != null)
      startActivity(new Intent(this, SteamDownloadActivity.class)
          .putExtra("franchise", getIntent().getStringExtra("franchise"))
          .putExtra("workshop_item", data.getStringExtra("workshop_item")));
  }

  private void requestStorageAccess() {
    // Only Android 11 and later have the all-files-access settings screens. Below that the method
    // does nothing. If the per-app screen cannot be opened, it falls back to the general list of
    // apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        Intent detail = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        detail.setData(Uri.parse("package:" + getPackageName()));
        startActivity(detail);
      } catch (Exception ignored) {
        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
      }
    }
  }

  /**
   * Starts a rescan, or shows the permission prompt, and shows message in the status line instead
   * of the found count. Results are applied later on the main thread only if no newer scan,
   * operation or destroy has happened in between.
   */
  private void refresh(String message) {
    if (destroyed || worker.isShutdown()) return;
    scanning = true;
    // Captured in the lambdas below. A later refresh or runAddon increments the field so this
    // scan's result is ignored.
    int generation = ++refreshGeneration;
    // Disables every button in the current rows until render rebuilds them with fresh enabled
    // states.
    setRowsEnabled(modList, false);
    updateSelection();
    // Without storage access nothing is scanned. All data is cleared and render shows an empty
    // list.
    if (!LocalFolder.hasAccess(this)) {
      scanning = false;
      status.setText("\u8bf7\u5141\u8bb8\u5b58\u50a8\u8bbf\u95ee\u4ee5\u67e5\u770b\u548c\u7ba1\u7406\u6e38\u620f\u6a21\u7ec4\u3002");
      permissionButton.setVisibility(View.VISIBLE);
      addons = localAddons = Collections.emptyList();
      displayedSections = Collections.emptyList();
      serverCacheBytes = 0;
      toggleAll = null;
      render();
      return;
    }
    permissionButton.setVisibility(View.GONE);
    status.setText(message == null ? "\u6b63\u5728\u626b\u63cf\u81ea\u5b9a\u4e49 mod\u2026" : message);
    worker.execute(() -> {
      try {
        File userRoot = new File(Storage.root(this), "user");
        List<ModManager.GameSection> modSections = new ArrayList<>();
        // Each game profile is scanned against its own content root, and the results are
        // concatenated into one section list.
        for (GameContentProfile gameProfile : GameContentProfile.all()) {
          File gameRoot = Storage.content(this, gameProfile);
          modSections.addAll(ModManager.scan(gameRoot, userRoot,
              Collections.singletonList(gameProfile)));
        }
        File addonsFolder = Storage.content(this, GameContentProfile.GARRYSMOD);
        File gmodUserDir = Storage.user(this, GameContentProfile.GARRYSMOD);
        List<GmodAddons.Addon> remote = GmodAddons.list(addonsFolder);
        List<GmodAddons.Addon> local = GmodAddons.listLocal(addonsFolder);
        long cachedDownloads = GmodAddons.joinCacheSize(addonsFolder);
        ui.post(() -> {
          // Drops the result if the activity is gone or a newer scan or operation has started
          // since.
          if (destroyed || generation != refreshGeneration) return;
          // Clears operationInProgress here as well, since a scan ending means no tracked change
          // is still in flight.
          operationInProgress = false;
          scanning = false;
          displayedSections = modSections;
          addonsRoot = addonsFolder;
          gmodUser = gmodUserDir;
          addons = remote;
          localAddons = local;
          serverCacheBytes = cachedDownloads;
          toggleAll = new ModToggleAll(modSections, remote, local);
          toggleAllButton.setText(toggleAll.enable ? "\u5168\u90e8\u542f\u7528" : "\u5168\u90e8\u7981\u7528");
          render();
          // The removal shortcut is handled once: the extra is removed so later refreshes, such as
          // after onResume, do not prompt again. A workshop add-on with the id wins over a local
          // one, and built-in local add-ons are never offered.
          String shortcut = getIntent().getStringExtra(EXTRA_REMOVE_ADDON);
          if (shortcut != null) {
            getIntent().removeExtra(EXTRA_REMOVE_ADDON);
            GmodAddons.Addon target = null;
            for (GmodAddons.Addon remoteAddon : remote) {
              if (shortcut.equals(remoteAddon.id)) {
                target = remoteAddon;
                break;
              }
            }
            if (target == null) {
              for (GmodAddons.Addon localAddon : local) {
                if (shortcut.equals(localAddon.id) && !localAddon.builtin) {
                  target = localAddon;
                  break;
                }
              }
            }
            if (target != null) confirmRemoveAddon(target);
            else status.setText("\u6b64\u9644\u52a0\u5185\u5bb9\u5df2\u4e0d\u518d\u5b89\u88c5\u3002\u53ef\u5728\u4e0b\u65b9\u5217\u8868\u4e2d\u5220\u9664\u672c\u5730\u526f\u672c\u3002");
          }
          // Restores focus to a top button the user was on before the list was rebuilt.
          if ("toggle-all".equals(focusedMod)) toggleAllButton.requestFocus();
          if ("select".equals(focusedMod)) selectButton.requestFocus();
          // The found count replaces the status only when no caller message or shortcut text is
          // shown. For example, 3 workshop add-ons, 1 local add-on and 2 mods across sections give
          // 6.
          if (message == null && shortcut == null) {
            int found = remote.size() + local.size();
            for (ModManager.GameSection section : modSections) found += section.mods.size();
            status.setText(found == 0
                ? "\u8fd8\u6ca1\u6709\u9644\u52a0\u5185\u5bb9\u3002\u4ece Steam \u4e0b\u8f7d \u521b\u610f\u5de5\u574a \u9879\u76ee\uff0c\u6216\u5c06\u9644\u52a0\u5185\u5bb9\u6587\u4ef6\u5939\u590d\u5236\u5230 srceng/garrysmod/addons\u3002"
                : found + " \u4e2a\u63d2\u4ef6\u4e0e\u6a21\u7ec4\u5df2\u627e\u5230\u3002");
          }
        });
      } catch (IOException e) {
        // On a failed scan the previous lists are kept and render is not called. Only the status
        // text and the selection buttons are updated.
        ui.post(() -> {
          if (destroyed || generation != refreshGeneration) return;
          operationInProgress = false;
          scanning = false;
          status.setText("\u626b\u63cf\u6a21\u7ec4\u51fa\u9519\uff1a" + e.getMessage());
          updateSelection();
        });
      }
    });
  }

  /**
   * Rebuilds every row from the current lists. It first rebuilds the selectable maps and prunes
   * the selection, so the check marks and counts match what is drawn.
   */
  private void render() {
    icons.forget();
    checkMarks.clear();
    selectableAddons.clear();
    selectableMods.clear();
    // Built-in local add-ons get no key, so they can never be selected or batch-changed.
    for (GmodAddons.Addon addon : addons) selectableAddons.put(addonKey(addon), addon);
    for (GmodAddons.Addon addon : localAddons) {
      if (!addon.builtin) selectableAddons.put(addonKey(addon), addon);
    }
    for (ModManager.GameSection section : displayedSections) {
      for (ModManager.ModEntry entry : section.mods) {
        selectableMods.put(modKey(section, entry), entry);
      }
    }
    // Keys of items that vanished in the latest scan are removed. This keeps the counts from
    // including things no longer shown.
    selected.removeIf(key -> !selectableAddons.containsKey(key)
        && !selectableMods.containsKey(key));
    // Leaves selection mode when nothing on screen can be selected.
    if (selectableAddons.isEmpty() && selectableMods.isEmpty()) selecting = false;
    modList.removeAllViews();
    renderAddons(addons);
    renderLocalAddons(localAddons);
    renderServerCache(serverCacheBytes);
    renderSections(displayedSections);
    updateSelection();
  }

  /**
   * Example: an add-on with id 123 becomes "addon/123", or "local/123" when it is local. The
   * prefix lets the same id exist in both lists.
   */
  private static String addonKey(GmodAddons.Addon addon) {
    return (addon.local() ? "local/" : "addon/") + addon.id;
  }

  /**
   * Example: mod "hd" in a profile with id "hl2" becomes "mod/hl2/hd".
   */
  private static String modKey(ModManager.GameSection section, ModManager.ModEntry entry) {
    return "mod/" + section.profile.id + "/" + entry.name;
  }

  /**
   * Workshop add-ons that belong to collections are drawn under those collections first, and the
   * rest follow under their own heading. That heading changes when any collection exists.
   */
  private void renderAddons(List<GmodAddons.Addon> found) {
    if (found.isEmpty()) return;
    List<GmodAddons.Group> groups = GmodAddons.groups(found);
    renderCollections(groups);
    List<GmodAddons.Addon> standalone = GmodAddons.ungrouped(found);
    if (!standalone.isEmpty()) {
      modList.addView(skin.section(groups.isEmpty() ? "Garry's Mod \u9644\u52a0\u5185\u5bb9"
          : "\u5176\u4ed6 \u521b\u610f\u5de5\u574a \u9644\u52a0\u5185\u5bb9"), skin.below(28));
      for (GmodAddons.Addon addon : standalone)
        renderAddon(modList, addon, "addon/" + addon.id);
    }
  }

  /**
   * Draws one workshop add-on row, either standalone or as a collection member. focusKey differs
   * per place, because an add-on shared by several collections appears once under each.
   */
  private void renderAddon(LinearLayout parent, GmodAddons.Addon addon,
      String focusKey) {
      ToggleButton toggle = skin.toggle(addon.enabled);
      // Add-ons marked as a conflict cannot be switched from here.
      toggle.setEnabled(!operationInProgress && !addon.conflict);
      toggle.setContentDescription(addon.title());
      // isChecked already holds the new state after the click, so it is passed as the target.
      // addon.enabled still holds the scanned state and picks the status wording.
      toggle.setOnClickListener(v -> {
        focusedMod = focusKey;
        runAddon((addon.enabled ? "\u6b63\u5728\u7981\u7528 " : "\u6b63\u5728\u542f\u7528 ") + addon.title(), () ->
            GmodAddons.setEnabled(addonsRoot, gmodUser, addon, toggle.isChecked()));
      });
      String author = addon.author();
      String typeLabel = AddonIconSource.typeName(addon.meta);
      // The detail line shows the author, or the workshop id when there is no author, followed by
      // the type name when one is known.
      item(parent, addonKey(addon), icons.addon(addon), addon.title(),
          (author.isEmpty() ? "\u521b\u610f\u5de5\u574a " + addon.id : author)
              + (typeLabel.isEmpty() ? "" : " \u00b7 " + typeLabel),
          skin.tag(addon.conflict ? "Conflict" : GmodAddons.sizeText(addon.size),
              addon.conflict ? 0xffe8604f : 0xff5b666f), toggle,
          () -> confirmRemoveAddon(addon), focusKey);
  }

  /** Adds a row with either a selection check box or its switch and delete button. */
  private void item(LinearLayout parent, String key, ImageView art, String title,
      String detail, View replaced, ToggleButton toggle, Runnable remove, String focusKey) {
    LinearLayout controls = new LinearLayout(this);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    // replaced is the tag view (size, kind or conflict). It stays visible in both modes.
    if (replaced != null) controls.addView(replaced);
    View focusedControl = null;
    // In selection mode the row shows a check box instead of the switch and delete button. A null
    // key leaves the row with no check box and no click action at all.
    if (selecting) {
      CheckBox check = key == null ? null : checkBox(title);
      if (check != null) {
        controls.addView(check, checkParams());
        check.setOnClickListener(v -> toggleSelected(key));
      }
      LinearLayout row = skin.row(art, title, detail, controls, null);
      if (check != null) {
        row.setOnClickListener(v -> toggleSelected(key));
        // Registered so updateSelection can refresh this box and the row highlight whenever
        // selected changes.
        checkMarks.add(() -> {
          boolean selectedItem = selected.contains(key);
          check.setChecked(selectedItem);
          skin.selected(row, selectedItem);
        });
        focusedControl = check;
      }
      parent.addView(row);
    } else {
      if (toggle != null) {
        controls.addView(toggle, switchParams());
        focusedControl = toggle;
      }
      if (remove != null) {
        View trash = skin.trash("\u5220\u9664 " + title, remove);
        trash.setEnabled(!operationInProgress);
        controls.addView(trash, trashParams());
      }
      View row = skin.row(art, title, detail, controls, null);
      // Outside selection mode, a long press on a selectable row enters selection with that row
      // already chosen.
      if (key != null) {
        row.setOnLongClickListener(v -> {
          startSelection(Collections.singletonList(key));
          return true;
        });
      }
      parent.addView(row);
    }
    // Returns focus to the control on this row if the last change was made from it, after the list
    // was rebuilt.
    if (focusedControl != null && focusKey.equals(focusedMod))
      focusedControl.requestFocus();
  }

  private CheckBox checkBox(String title) {
    CheckBox check = skin.check("");
    check.setContentDescription(title);
    // Disabled while busy; render recreates the box with the right state afterwards.
    check.setEnabled(!operationInProgress && !scanning);
    return check;
  }

  private LinearLayout.LayoutParams switchParams() {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(skin.dp(52), skin.dp(30));
    params.leftMargin = skin.dp(12);
    return params;
  }

  private LinearLayout.LayoutParams trashParams() {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(skin.dp(36), skin.dp(30));
    params.leftMargin = skin.dp(8);
    return params;
  }

  private LinearLayout.LayoutParams checkParams() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, WRAP);
    params.leftMargin = skin.dp(6);
    return params;
  }

  private void confirmRemoveAddon(GmodAddons.Addon addon) {
    // Silently ignored while busy, so a dialog is not opened against lists that are about to
    // change.
    if (operationInProgress || scanning) return;
    new AlertDialog.Builder(this)
        .setTitle("\u5220\u9664 " + addon.title() + "?")
        .setMessage(addon.local()
            ? "\u5220\u9664\u6b64\u672c\u5730\u9644\u52a0\u5185\u5bb9\u3002\u5982\u679c\u4ee5\u540e\u60f3\u6062\u590d\uff0c\u8bf7\u5148\u4fdd\u7559\u526f\u672c\u3002"
            : "\u4ece\u6bcf\u4e2a\u4f7f\u7528\u8be5\u9644\u52a0\u5185\u5bb9\u7684\u6536\u85cf\u4e2d\u5220\u9664\u5176\u6587\u4ef6\u3002\u4ece Steam \u91cd\u65b0\u4e0b\u8f7d\u5373\u53ef\u6062\u590d\u3002")
        .setPositiveButton("\u5220\u9664 ", (confirm, which) -> runAddon("\u6b63\u5728\u5220\u9664 " + addon.title(),
            () -> GmodAddons.remove(addonsRoot, gmodUser, addon)))
        .setNegativeButton("Cancel", null).show();
  }

  /**
   * Local add-ons get no delete callback here, so their rows show no trash button. A non-built-in
   * one can only be deleted through selection or the removal shortcut.
   */
  private void renderLocalAddons(List<GmodAddons.Addon> found) {
    if (found.isEmpty()) return;
    modList.addView(skin.section("\u672c\u5730\u63d2\u4ef6\uff08\u624b\u52a8\u6dfb\u52a0\uff09"), skin.below(28));
    for (GmodAddons.Addon addon : found) {
      String focusKey = "local/" + addon.id;
      ToggleButton toggle = skin.toggle(addon.enabled);
      // Built-in add-ons also cannot be switched, besides conflicts and busy states.
      toggle.setEnabled(!operationInProgress && !addon.conflict && !addon.builtin);
      toggle.setContentDescription(addon.title());
      toggle.setOnClickListener(v -> {
        focusedMod = focusKey;
        runAddon((addon.enabled ? "\u6b63\u5728\u7981\u7528 " : "\u6b63\u5728\u542f\u7528 ") + addon.title(), () ->
            GmodAddons.setEnabled(addonsRoot, gmodUser, addon, toggle.isChecked()));
      });
      String category = addon.kind == GmodAddons.Kind.LOCAL_GMA ? "\u5f52\u6863" : "\u6587\u4ef6\u5939";
      String typeLabel = AddonIconSource.typeName(addon.meta);
      // There are three detail forms: built-in ones name the app, conflicts explain that the item
      // exists in both addons and addons_disabled, and the rest list kind, id, author and type.
      String detail = addon.builtin
          ? "\u90e8\u5206 " + getString(R.string.app_name) + ": " + addon.id
          : addon.conflict ? category + " " + addon.id
              + " \u540c\u65f6\u5b58\u5728\u4e8e addons \u4e0e addons_disabled \u4e2d\uff1b\u8bf7\u79fb\u9664\u4e00\u4efd"
              : "\u672c\u5730 \u00b7 " + category + " " + addon.id
                  + (addon.author().isEmpty() ? "" : " \u00b7 " + addon.author())
                  + (typeLabel.isEmpty() ? "" : " \u00b7 " + typeLabel);
      item(modList, addon.builtin ? null : addonKey(addon),
          icons.addon(addon), addon.title(), detail,
          skin.tag(addon.conflict ? "Conflict"
                  : addon.builtin ? getString(R.string.app_name) : GmodAddons.sizeText(addon.size),
              addon.conflict ? 0xffe8604f : 0xff5b666f),
          toggle, null, focusKey);
    }
  }

  /**
   * The Clear button exists only outside selection mode, so in selection this row is informational
   * only.
   */
  private void renderServerCache(long bytes) {
    if (bytes <= 0) return;
    modList.addView(skin.section("\u670d\u52a1\u5668\u5185\u5bb9"), skin.below(28));
    View action = null;
    if (!selecting) {
      action = skin.secondary("Clear", () -> runAddon("\u6b63\u5728\u6e05\u9664\u670d\u52a1\u5668\u5185\u5bb9",
          () -> GmodAddons.clearJoinCache(addonsRoot)));
      action.setEnabled(!operationInProgress);
    }
    modList.addView(skin.row(icons.tile("SRV", false),
        "\u4e3a\u591a\u4eba\u6e38\u620f\u670d\u52a1\u5668\u4e0b\u8f7d",
        GmodAddons.sizeText(bytes)
            + "\u3002\u4ec5\u5728\u52a0\u5165\u9700\u8981\u5b83\u7684\u670d\u52a1\u5668\u65f6\u4f7f\u7528\uff1b\u9700\u8981\u65f6\u4f1a\u91cd\u65b0\u4e0b\u8f7d\u3002",
        action, null));
  }

  /**
   * Each collection gets a header row and a details container below it. The container is filled
   * with member rows only when expanded.
   */
  private void renderCollections(List<GmodAddons.Group> groups) {
    if (groups.isEmpty()) return;
    modList.addView(skin.section("\u521b\u610f\u5de5\u574a\u5408\u96c6"), skin.below(28));
    modList.addView(skin.text(selecting
        ? "\u6536\u85cf\u4e0a\u7684\u590d\u9009\u6846\u53ef\u9009\u4e2d\u5176\u6240\u6709\u9644\u52a0\u5185\u5bb9\uff1b\u5c55\u5f00\u540e\u53ef\u9010\u4e2a\u9009\u62e9\u3002"
        : "\u5c55\u5f00\u6536\u85cf\u4ee5\u5355\u72ec\u7ba1\u7406\u5176\u9644\u52a0\u5185\u5bb9\u3002\u5171\u4eab\u9644\u52a0\u5185\u5bb9\u7684\u66f4\u6539\u4f1a\u5f71\u54cd\u6bcf\u4e2a\u4f7f\u7528\u5b83\u7684\u6536\u85cf\u3002",
        13, 0xff8d99a3));
    for (GmodAddons.Group group : groups) {
      String focusKey = "collection/" + group.id;
      int enabledAddons = group.enabled();
      List<String> keys = new ArrayList<>();
      for (GmodAddons.Addon addon : group.addons) keys.add(addonKey(addon));
      LinearLayout detailsView = new LinearLayout(this);
      detailsView.setOrientation(LinearLayout.VERTICAL);
      detailsView.setPadding(skin.dp(16), 0, 0, 0);
      // Restores saved expansion, building member rows immediately only for open collections.
      boolean openCollection = expandedCollections.contains(group.id);
      detailsView.setVisibility(openCollection ? View.VISIBLE : View.GONE);
      if (openCollection) renderGroupMembers(detailsView, group);
      // Tapping the row expands or collapses it, and member rows are built lazily on first
      // expansion. After expanding, updateSelection runs so any newly added member check boxes are
      // synced with selected.
      Runnable toggleCollection = () -> {
        if (operationInProgress || scanning) return;
        if (expandedCollections.remove(group.id)) {
          detailsView.setVisibility(View.GONE);
        } else {
          expandedCollections.add(group.id);
          if (detailsView.getChildCount() == 0) renderGroupMembers(detailsView, group);
          detailsView.setVisibility(View.VISIBLE);
          updateSelection();
        }
      };
      LinearLayout controls = new LinearLayout(this);
      controls.setGravity(Gravity.CENTER_VERTICAL);
      ToggleButton enabledAll = null;
      CheckBox selectedAll = null;
      // For example "3 of 5 …", followed by the total size and, when nonzero, how many members are
      // shared with other collections.
      String summary = enabledAddons + " of " + group.addons.size() + " \u5df2\u542f\u7528 \u00b7"
          + GmodAddons.sizeText(group.size())
          + (group.shared() > 0 ? " \u00b7 " + group.shared() + " shared" : "");
      // In selection mode the collection's box selects or clears all member keys together. It
      // shows checked only when every member is selected, next to a count such as "2/5".
      if (selecting) {
        TextView count = skin.tag("", 0xff5b666f);
        controls.addView(count);
        CheckBox check = checkBox("\u5168\u9009\u4ee5\u4e0b\u5185\u5bb9\u7684\u6240\u6709\u9644\u52a0\u5185\u5bb9\uff1a"
            + group.name());
        selectedAll = check;
        controls.addView(selectedAll, checkParams());
        selectedAll.setOnClickListener(v -> toggleSelected(keys));
        checkMarks.add(() -> {
          int selectedMembers = 0;
          for (String key : keys) if (selected.contains(key)) selectedMembers++;
          check.setChecked(selectedMembers == keys.size());
          count.setText(selectedMembers + "/" + keys.size());
        });
      } else {
        // The collection switch shows on only when every member is enabled. Turning it on or off
        // applies that state to the whole group.
        ToggleButton groupToggle = skin.toggle(enabledAddons == group.addons.size());
        enabledAll = groupToggle;
        enabledAll.setEnabled(!operationInProgress);
        enabledAll.setContentDescription(group.name());
        enabledAll.setOnClickListener(v -> {
          focusedMod = focusKey;
          boolean turnOn = groupToggle.isChecked();
          runAddon((turnOn ? "\u6b63\u5728\u542f\u7528 " : "\u6b63\u5728\u7981\u7528 ") + "\u5408\u96c6 "
              + group.name(), () -> GmodAddons.setGroupEnabled(addonsRoot, gmodUser,
              group, turnOn));
        });
        controls.addView(enabledAll, switchParams());
        View trash = skin.trash("\u5220\u9664\u6536\u85cf" + group.name(),
            () -> confirmRemoveGroup(group));
        trash.setEnabled(!operationInProgress);
        controls.addView(trash, trashParams());
      }
      View row = skin.row(icons.collection(group), group.name(), summary,
          controls, toggleCollection);
      if (!selecting) {
        row.setOnLongClickListener(v -> {
          startSelection(keys);
          return true;
        });
      }
      row.setContentDescription(group.name() + ", "
          + enabledAddons + " of " + group.addons.size()
          + " \u5df2\u542f\u7528\u3002\u663e\u793a\u6216\u9690\u85cf\u9644\u52a0\u5185\u5bb9\u3002");
      modList.addView(row);
      modList.addView(detailsView);
      // Exactly one of the two is non-null, depending on the mode, so the focus call has a target.
      View focusedControl = selectedAll != null ? selectedAll : enabledAll;
      if (focusKey.equals(focusedMod)) focusedControl.requestFocus();
    }
  }

  private void renderGroupMembers(LinearLayout parent, GmodAddons.Group group) {
    for (GmodAddons.Addon addon : group.addons) {
      String focusKey = "collection/" + group.id + "/addon/" + addon.id;
      renderAddon(parent, addon, focusKey);
    }
  }

  /**
   * shared is the number of members also used by other collections. The text covers removing the
   * whole collection when all members are shared, and otherwise deleting only the unshared ones.
   */
  private void confirmRemoveGroup(GmodAddons.Group group) {
    if (operationInProgress || scanning) return;
    int shared = group.shared();
    LinearLayout fields = new LinearLayout(this);
    fields.setOrientation(LinearLayout.VERTICAL);
    fields.setPadding(skin.dp(24), skin.dp(12), skin.dp(24), 0);
    fields.addView(skin.text((shared == group.addons.size()
            ? "\u4ece mod \u7ba1\u7406\u5668\u4e2d\u79fb\u9664\u6b64\u6536\u85cf\uff1f"
            : "\u5220\u9664 " + (group.addons.size() - shared)
                + " \u4e2a\u4ec5\u6b64\u6536\u85cf\u4f7f\u7528\u7684\u9644\u52a0\u5185\u5bb9\uff1f")
            + (shared > 0 ? "The " + shared
                + " \u4e2a\u5171\u4eab\u9644\u52a0\u5185\u5bb9\u5c06\u4fdd\u7559\u5728\u5176\u6240\u5c5e\u7684\u5176\u4ed6\u6536\u85cf\u4e2d\u3002" : "")
            + "\u4ece Steam \u91cd\u65b0\u4e0b\u8f7d\u5df2\u5220\u9664\u7684\u9644\u52a0\u5185\u5bb9\u5373\u53ef\u6062\u590d\u3002", 14, 0xffe6eaed));
    CheckBox deleteSharedAddons = new CheckBox(this);
    deleteSharedAddons.setText("\u540c\u65f6\u5220\u9664" + shared
        + " \u4e2a\u6765\u81ea\u6240\u6709\u6536\u85cf\u7684\u5171\u4eab\u9644\u52a0\u5185\u5bb9");
    deleteSharedAddons.setTextColor(0xffe6eaed);
    // The box that also deletes shared add-ons appears only when there are shared members. It
    // starts unchecked, so shared files are kept unless it is ticked.
    if (shared > 0) fields.addView(deleteSharedAddons);
    new AlertDialog.Builder(this)
        .setTitle("\u5220\u9664 " + group.name() + "?")
        .setView(fields)
        .setPositiveButton("\u5220\u9664\u6536\u85cf", (confirm, which) -> {
          boolean includeShared = deleteSharedAddons.isChecked();
          runAddon("\u6b63\u5728\u5220\u9664\u6536\u85cf" + group.name(), () ->
              GmodAddons.removeGroup(addonsRoot, gmodUser, group, includeShared));
        })
        .setNegativeButton("Cancel", null).show();
  }

  /**
   * Replaces any selection with keys: nothing from the Select button, one row from a long press,
   * or every member from a collection long press.
   */
  private void startSelection(Collection<String> keys) {
    if (operationInProgress || scanning) return;
    selecting = true;
    selected.clear();
    selected.addAll(keys);
    render();
  }

  private void endSelection() {
    if (!selecting) return;
    // Focus is checked before the bar hides, so it can move to the Select button instead of being
    // lost.
    boolean returnFocus = selectionBar.hasFocus();
    selecting = false;
    selected.clear();
    render();
    if (returnFocus) selectButton.requestFocus();
  }

  private void toggleSelected(String key) {
    toggleSelected(Collections.singletonList(key));
  }

  /**
   * All or none: if every key is already selected they are all removed, otherwise the missing ones
   * are added. For example, a collection with 2 of 5 selected becomes 5 of 5. updateSelection
   * still runs while busy so a clicked box reverts to the stored state.
   */
  private void toggleSelected(Collection<String> keys) {
    if (!operationInProgress && !scanning) {
      if (selected.containsAll(keys)) selected.removeAll(keys);
      else selected.addAll(keys);
    }
    updateSelection();
  }

  private void toggleSelectAll() {
    // Covers every selectable item, including members of collapsed collections.
    List<String> keys = new ArrayList<>(selectableAddons.keySet());
    keys.addAll(selectableMods.keySet());
    toggleSelected(keys);
  }

  private void updateSelection() {
    // Guards calls made before buildSelectionBar has created the bar and its buttons.
    if (selectionBar == null) return;
    boolean ready = !operationInProgress && !scanning;
    for (Runnable mark : checkMarks) mark.run();
    selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
    selectionSpace.setVisibility(selecting ? View.VISIBLE : View.GONE);
    int selectableCount = selectableAddons.size() + selectableMods.size();
    selectButton.setText(selecting ? "Cancel" : "Select");
    selectButton.setEnabled(ready && (selecting || selectableCount > 0));
    toggleAllButton.setEnabled(ready && !selecting && toggleAll != null && toggleAll.count() > 0);
    // The bar's count, size and buttons matter only while it is shown.
    if (!selecting) return;
    ModBatch selectionBatch = selection();
    int chosen = selectionBatch.count();
    long freedBytes = selectionBatch.addonBytes();
    selectionCount.setText(chosen == 0 ? "\u672a\u9009\u62e9\u4efb\u4f55\u9879"
        : chosen + " selected" + (freedBytes > 0 ? " \u00b7 " + GmodAddons.sizeText(freedBytes)
            : ""));
    // The link offers "None" once everything selectable is chosen, matching toggleSelected's
    // all-or-none rule.
    selectAll.setText(chosen == selectableCount ? "None" : "All");
    selectAll.setEnabled(ready);
    enableSelected.setEnabled(ready && chosen > 0);
    disableSelected.setEnabled(ready && chosen > 0);
    deleteSelected.setEnabled(ready && chosen > 0);
  }

  /**
   * Each key resolves in at most one map because of its prefix. Stale keys that match neither are
   * skipped.
   */
  private ModBatch selection() {
    List<ModManager.ModEntry> mods = new ArrayList<>();
    List<GmodAddons.Addon> addons = new ArrayList<>();
    for (String key : selected) {
      GmodAddons.Addon addon = selectableAddons.get(key);
      if (addon != null) addons.add(addon);
      ModManager.ModEntry mod = selectableMods.get(key);
      if (mod != null) mods.add(mod);
    }
    return new ModBatch(mods, addons);
  }

  /**
   * Singular phrase for exactly one item, plural otherwise.
   */
  private static String mods(int count) {
    return count == 1 ? "1 \u4e2a mod" : count + " mods";
  }

  private void setSelectedEnabled(boolean enable) {
    // The batch is built before finishSelection clears selected, and its own lists are used by the
    // worker afterwards.
    ModBatch chosen = selection();
    if (chosen.count() == 0 || operationInProgress || scanning) return;
    finishSelection();
    runAddon((enable ? "\u6b63\u5728\u542f\u7528 " : "\u6b63\u5728\u7981\u7528 ") + mods(chosen.count()), () -> {
      chosen.setEnabled(addonsRoot, gmodUser, enable);
    });
  }

  private void confirmDeleteSelected() {
    ModBatch chosen = selection();
    int count = chosen.count();
    // Counts items whose files cannot be fetched again, and items used by several collections, so
    // the dialog can warn about each.
    if (count == 0 || operationInProgress || scanning) return;
    // Manual mods and local add-ons are counted to warn that their files cannot be downloaded again.
    int permanent = chosen.permanent();
    int shared = chosen.shared();
    long freedBytes = chosen.addonBytes();
    StringBuilder message = new StringBuilder();
    if (freedBytes > 0) {
      message.append("Frees ").append(GmodAddons.sizeText(freedBytes)).append(". ");
    }
    // Three cases: none are permanent (all can be downloaded again), all are, or only some are.
    // Each uses singular or plural wording based on the count.
    if (permanent == 0)
      message.append("Download ").append(count == 1 ? "it" : "them")
          .append(" \u4ee5\u6062\u590d").append(count == 1 ? "it." : "them.");
    else if (permanent == count)
      message.append(count == 1 ? "\u5b83" : "\u5b83\u4eec")
          .append(" \u662f\u624b\u52a8\u590d\u5236\u7684\uff0c\u542f\u52a8\u5668\u65e0\u6cd5\u91cd\u65b0\u4e0b\u8f7d")
          .append(count == 1 ? "it" : "them")
          .append(" \uff1a\u5220\u9664\u5c06\u6c38\u4e45\u79fb\u9664")
          .append(count == 1 ? "its" : "their").append(" \u4e2a\u6587\u4ef6\u3002\u8bf7\u5c06")
          .append(count == 1 ? "it" : "them").append(" \u6539\u4e3a\u5173\u95ed\u4ee5\u4fdd\u7559")
          .append(count == 1 ? "it." : "them.");
    else
      message.append("\u521b\u610f\u5de5\u574a \u9644\u52a0\u5185\u5bb9\u53ef\u4ee5\u4ece Steam \u91cd\u65b0\u4e0b\u8f7d\uff0c\u4f46 ")
          .append(permanent).append(permanent == 1 ? " \u662f " : " were")
          .append(" \u662f\u624b\u52a8\u590d\u5236\u7684\uff1a\u5220\u9664\u5c06\u6c38\u4e45\u79fb\u9664")
          .append(permanent == 1 ? "its" : "their")
          .append(" \u4e2a\u6587\u4ef6\u3002");
    if (shared > 0)
      message.append(' ').append(shared).append(shared == 1 ? " belongs" : " belong")
          .append(" \u591a\u4e2a\u6536\u85cf\uff0c\u5e76\u5c06")
          .append(shared == 1 ? "is" : "are")
          .append(" \u4ece\u6240\u6709\u6536\u85cf\u4e2d\u5220\u9664\u3002");
    new AlertDialog.Builder(this)
        .setTitle("\u5220\u9664 " + mods(count) + "?")
        .setMessage(message.toString())
        .setPositiveButton("\u5220\u9664 ", (confirm, which) -> {
          // Checked again because a scan or operation may have started while the dialog was open.
          if (operationInProgress || scanning) return;
          finishSelection();
          runAddon("\u6b63\u5728\u5220\u9664 " + mods(count), () -> chosen.delete(addonsRoot, gmodUser));
        })
        .setNegativeButton("Cancel", null).show();
  }

  /**
   * Leaves selection mode like endSelection, but the focus is stored as "select" so it is restored
   * after the operation's rescan rather than now.
   */
  private void finishSelection() {
    focusedMod = selectionBar.hasFocus() ? "select" : null;
    selecting = false;
    selected.clear();
    render();
  }

  private void toggleAllMods() {
    // isEnabled mirrors the busy and selection checks made in updateSelection. pending keeps this
    // scan's plan, since the next scan replaces toggleAll.
    if (toggleAll == null || !toggleAllButton.isEnabled()) return;
    ModToggleAll pending = toggleAll;
    focusedMod = "toggle-all";
    runAddon(pending.enable ? "\u6b63\u5728\u542f\u7528\u6240\u6709 mod" : "\u6b63\u5728\u7981\u7528\u6240\u6709 mod",
        () -> pending.apply(addonsRoot, gmodUser));
  }

  /**
   * Allows operations to throw checked exceptions. runAddon shows the message of any exception as
   * the failure text.
   */
  public interface AddonOperation { void run() throws Exception; }

  /**
   * Recurses through the row tree and disables every Button subclass, which includes ToggleButton
   * and CheckBox. Rows are re-enabled by being rebuilt in render, not by this method.
   */
  private void setRowsEnabled(View view, boolean enabled) {
    if (view instanceof ToggleButton || view instanceof Button) view.setEnabled(enabled);
    else if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        setRowsEnabled(((ViewGroup) view).getChildAt(i), enabled);
  }

  private void runAddon(String pending, AddonOperation operation) {
    // Refused while busy or after destroy, so at most one change runs at a time.
    if (operationInProgress || scanning || destroyed || worker.isShutdown()) return;
    operationInProgress = true;
    // Invalidates any scan in flight, so its older lists are not shown while files change.
    refreshGeneration++;
    setRowsEnabled(modList, false);
    updateSelection();
    status.setText(pending + "\u2026");
    worker.execute(() -> {
      String result;
      try {
        operation.run();
        // The success text reuses the pending label, lowercased with the root locale so the result
        // does not depend on the device language.
        result = "\u5b8c\u6210\uff1a" + pending.toLowerCase(Locale.ROOT);
      } catch (Exception e) {
        result = "\u5931\u8d25\uff1a" + e.getMessage();
      }
      String finalResult = result;
      // The follow-up refresh rescans and shows the result text instead of the found count.
      // refresh itself returns early if the activity was destroyed.
      ui.post(() -> {
        operationInProgress = false;
        refresh(finalResult);
      });
    });
  }

  /**
   * Sections with no mods are skipped. Each mod row uses "<profile id>/<name>" as its focus key
   * and modKey as its selection key.
   */
  private void renderSections(List<ModManager.GameSection> sections) {
    for (ModManager.GameSection section : sections) {
      if (section.mods.isEmpty()) continue;
      modList.addView(skin.section(section.profile.displayName), skin.below(28));
      for (ModManager.ModEntry mod : section.mods) {
        String focusKey = section.profile.id + "/" + mod.name;
        ToggleButton toggle = skin.toggle(mod.enabled);
        toggle.setEnabled(!operationInProgress && !mod.conflict);
        toggle.setContentDescription(mod.name);
        toggle.setOnClickListener(v -> {
          focusedMod = focusKey;
          toggleMod(mod, toggle.isChecked());
        });
        // The tag text and the icon tile both reflect the kind: folder, VPK, or anything else
        // shown as mixed.
        String kindLabel = mod.kind == ModManager.Kind.FOLDER ? "\u6587\u4ef6\u5939 " : mod.kind == ModManager.Kind.VPK ? "VPK" : "Mixed";
        String kindMark = mod.kind == ModManager.Kind.FOLDER ? "DIR" : mod.kind == ModManager.Kind.VPK ? "VPK" : "MIX";
        item(modList, modKey(section, mod),
            icons.tile(kindMark, !mod.enabled), mod.name, null,
            skin.tag(mod.conflict ? "Conflict" : kindLabel,
                mod.conflict ? 0xffe8604f : 0xff5b666f), toggle, null, focusKey);
      }
    }
  }

  /**
   * Same flow as runAddon for a single mod switch: block the UI, change it on the worker, then
   * rescan with a success or failure message. Only IOException is reported here.
   */
  private void toggleMod(ModManager.ModEntry mod, boolean enable) {
    if (operationInProgress || destroyed || worker.isShutdown()) return;
    operationInProgress = true;
    refreshGeneration++;
    setRowsEnabled(modList, false);
    updateSelection();
    status.setText((enable ? "\u6b63\u5728\u542f\u7528 " : "\u6b63\u5728\u7981\u7528 ") + mod.name + "\u2026");
    worker.execute(() -> {
      try {
        ModManager.setEnabled(mod, enable);
        ui.post(() -> {
          operationInProgress = false;
          refresh((enable ? "\u5df2\u542f\u7528 " : "\u5df2\u7981\u7528 ") + mod.name);
        });
      } catch (IOException e) {
        ui.post(() -> {
          operationInProgress = false;
          refresh("\u66f4\u65b0\u5931\u8d25 " + mod.name + ": " + e.getMessage());
        });
      }
    });
  }
}
