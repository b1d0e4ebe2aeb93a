/*
 * Builds the control-layout editor screen, then `load` reads the profile's layout and the custom
 * buttons, remembering each file's text as the expected content. `render` rebuilds the tool rows
 * for the current selection and redraws `Preview`. `Preview` is a canvas on which a tap selects a
 * button and a drag moves it in the shared `layout`, which the resize, colour, reset and import
 * paths change as well. `save` writes the layout text together with the expected contents. Export
 * and import go through the system document picker, and their results arrive in
 * `onActivityResult`. If loading fails, `layout` stays null, and the preview, touches and picker
 * results are ignored.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制布局编辑器：编辑当前配置文件的触控布局（位置、大小、⋯ 菜单、隐藏与颜色），合并自定义按钮，
 * 重置、保存、导出与导入。
 */
public final class TouchLayoutActivity extends Activity {
    /**
     * Request codes that tell the two picker results apart in `onActivityResult`.
     */
    private static final int EXPORT = 1, IMPORT = 2;
    /** The colours that "颜色" steps through. */
    private static final int[] COLOURS = {0xffffffff, 0xff4aa3ff, 0xff5fdca8, 0xffff9a3c, 0xffff7aa2};

    private Skin skin;
    private File layoutFile, customFile;
    /**
     * `expectedLayout` and `expectedCustom` hold the files' text as last read or saved, and they
     * are passed along with every save.
     */
    private String profileName, expectedLayout, expectedCustom;
    /**
     * The custom buttons as read from `customFile`; they are replaced by `importedCustom` once a
     * save writes those.
     */
    private List<CustomButtons.Entry> entries = new ArrayList<>();
    /** Custom buttons that an import brought; saved with the layout. */
    private List<CustomButtons.Entry> importedCustom;
    private TouchLayout layout;
    /**
     * The button chosen in the preview, whose controls the tool rows show; null when nothing is
     * selected.
     */
    private TouchLayout.Button selected;
    /**
     * The long side of the screen divided by the short side; it is used both to parse layouts and
     * to size the preview.
     */
    private float aspect;
    private Preview preview;
    private TextView status;
    private LinearLayout tools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        aspect = screenAspect(this);
        LinearLayout column = skin.screen("控制布局",
                "拖动按钮以移动它；点按以选择它，然后更改大小、颜色，或将它隐藏或放入 ⋯ 菜单。保存后在下次游戏启动时生效。");
        preview = new Preview(this);
        column.addView(preview, skin.below(16));
        // `status` and `tools` are added before `load` runs, because `load` may already put a
        // message in `status`.
        status = skin.text("", 14, 0xffe6eaed);
        column.addView(status, skin.below(10));
        tools = new LinearLayout(this);
        tools.setOrientation(LinearLayout.VERTICAL);
        column.addView(tools, skin.below(6));
        try {
            load();
        } catch (IOException e) {
            layout = null;
            status.setText("无法加载控制布局：" + e.getMessage());
            status.setTextColor(0xffe8604f);
            return;
        }
        render();
    }

    /** Reads the active profile's layout (or the defaults) and the custom buttons. */
    private void load() throws IOException {
        String profileId = getIntent().getStringExtra("profile");
        GameContentProfile profile = profileId == null ? null : GameContentProfile.forId(profileId);
        // A missing or unknown profile id falls back to the default profile.
        if (profile == null) profile = GameContentProfile.DEFAULT;
        String mod = getIntent().getStringExtra("mod");
        // With a "mod" extra, the user folder comes from that mod's description under the storage
        // root; otherwise it is the profile's own user folder.
        File game = mod == null ? Storage.user(this, profile)
                : GameMod.read(new File(mod)).userDirectory(Storage.root(this), profile);
        // The layout file's name is derived from the game's config.cfg.
        profileName = TouchLayout.profileFile(LaunchSettings.read(new File(game, "cfg/config.cfg")));
        layoutFile = new File(game, "cfg/" + profileName);
        customFile = CustomButtons.file(this);
        expectedLayout = LaunchSettings.read(layoutFile);
        expectedCustom = LaunchSettings.read(customFile);
        entries = CustomButtons.load(customFile);
        try {
            // An empty file text means there is no layout yet, so the defaults are used.
            layout = expectedLayout.isEmpty() ? defaults() : TouchLayout.parse(expectedLayout, aspect);
        } catch (IOException broken) {
            // A damaged layout opens as the defaults, and saving replaces it.
            layout = defaults();
            status.setText(broken.getMessage() + " 已载入默认布局。");
        }
        // Custom buttons are merged into whichever layout was loaded, including the defaults.
        layout.mergeCustom(entries, CustomButtons.textures(entries));
        // This only runs when the intent carries the key, so an absent extra leaves the layout as
        // parsed.
        if (getIntent().hasExtra(LaunchSettings.SHOW_JOYSTICK_KEY))
            layout.placeSprintForJoystick(getIntent().getBooleanExtra(LaunchSettings.SHOW_JOYSTICK_KEY, false));
    }

    private TouchLayout defaults() throws IOException {
        return TouchLayout.parse(defaultLayout(this), aspect);
    }

    /** The game runs in landscape, so the screen's long side is the width. */
    static float screenAspect(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result is the same in either orientation. For example, 2400×1080 or 1080×2400 both
        // give 2400/1080 ≈ 2.22.
        return Math.max(metrics.widthPixels, metrics.heightPixels)
                / (float) Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** The layout that a reset restores. */
    static String defaultLayout(Context context) throws IOException {
        try (InputStream in = context.getResources().openRawResource(R.raw.touch_default)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void render() {
        // This runs after every change, before the preview is drawn and the tools are rebuilt.
        layout.arrangeMore();
        preview.invalidate();
        // The tools are rebuilt from scratch each time, so labels such as 显示/隐藏 and 放入/移出 follow
        // the current state.
        tools.removeAllViews();
        if (selected != null) {
            tools.addView(skin.label(selected.label(), skin.accent));
            LinearLayout size = new LinearLayout(this);
            size.addView(skin.secondary("缩小", () -> resize(.9f)), weight(0));
            size.addView(skin.secondary("放大", () -> resize(1.1f)), weight(8));
            size.addView(skin.secondary(selected.hidden() ? "显示" : "隐藏", () -> {
                // XOR flips only the HIDE bit and leaves the button's other flags alone.
                selected.flags ^= TouchLayout.HIDE;
                render();
            }), weight(8));
            size.addView(skin.secondary("颜色", this::nextColour), weight(8));
            tools.addView(size, skin.below(8));
            // The ⋯ option appears only when the button allows it and the layout has a ⋯ anchor.
            if (selected.canBeInMore() && layout.moreAnchor() != null)
                tools.addView(skin.secondary(selected.inMore() ? "移出 ⋯ 菜单" : "放入 ⋯ 菜单", () -> {
                    layout.setInMore(selected, !selected.inMore());
                    render();
                }), skin.below(8));
        }
        CheckBox snap = skin.check("对齐网格");
        snap.setChecked(layout.snap);
        // The checkbox writes straight into the layout without re-rendering.
        snap.setOnCheckedChangeListener((box, on) -> layout.snap = on);
        tools.addView(snap, skin.below(12));
        tools.addView(skin.primary("保存", this::save), skin.below(12));
        LinearLayout transfer = new LinearLayout(this);
        transfer.addView(skin.secondary("导出", () -> pick(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/json").putExtra(Intent.EXTRA_TITLE, "controls.json"), EXPORT)), weight(0));
        transfer.addView(skin.secondary("导入", () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*"), IMPORT)), weight(8));
        tools.addView(transfer, skin.below(8));
        tools.addView(skin.link("重置为默认布局", this::reset), skin.below(8));
    }

    private LinearLayout.LayoutParams weight(int leftDp) {
        // Zero width with weight 1 makes the buttons in a row equal in width; `leftDp` is the gap
        // before each one.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.leftMargin = skin.dp(leftDp);
        return params;
    }

    private void resize(float factor) {
        // The top-left corner stays fixed while width and height are scaled. For example, a width
        // of 0.2 becomes 0.18 with 缩小 and 0.22 with 放大.
        layout.rect(selected, selected.x1, selected.y1, selected.width() * factor, selected.height() * factor);
        render();
    }

    private void nextColour() {
        int next = 0;
        // Finds the current colour's index and steps to the next one, wrapping from the last back
        // to white. A colour not in the list leaves `next` at 0, so it also goes to white.
        for (int i = 0; i < COLOURS.length; i++) if (COLOURS[i] == selected.color()) next = (i + 1) % COLOURS.length;
        selected.color(COLOURS[next]);
        render();
    }

    private void reset() {
        try {
            layout.reset(defaults(), entries, CustomButtons.textures(entries));
            selected = null;
            status.setText("已恢复默认布局。保存以应用。");
            render();
        } catch (IOException e) {
            status.setText(e.getMessage());
        }
    }

    private void save() {
        // The text is built before the write, and `expectedLayout` moves to it only after the save
        // succeeds.
        String next = layout.cfg(profileName);
        try {
            TouchLayoutTransfer.save(layoutFile, expectedLayout, next, customFile, expectedCustom, importedCustom);
            expectedLayout = next;
            // Once imported custom buttons are saved, they become `entries`, and the file is read
            // again so the next save expects what is now on disk.
            if (importedCustom != null) {
                entries = importedCustom;
                importedCustom = null;
                expectedCustom = LaunchSettings.read(customFile);
            }
            status.setText("已保存。更改在下次游戏启动时生效。");
        } catch (IOException e) {
            // On failure the expected values and any pending import stay as they were, so saving
            // can be retried.
            new AlertDialog.Builder(this).setTitle("控制布局").setMessage("无法保存：" + e.getMessage())
                    .setPositiveButton("OK", null).show();
        }
    }

    private void pick(Intent intent, int request) {
        // `CATEGORY_OPENABLE` limits the picker to documents that can be opened as streams.
        startActivityForResult(intent.addCategory(Intent.CATEGORY_OPENABLE), request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = data == null ? null : data.getData();
        // A cancelled pick, a missing URI, or a layout that never loaded is ignored.
        if (result != RESULT_OK || uri == null || layout == null) return;
        try {
            if (request == EXPORT) {
                // Unsaved imported custom buttons are exported if there are any; otherwise the
                // loaded ones are.
                String json = TouchLayoutTransfer.export(layout, importedCustom != null ? importedCustom : entries);
                // Mode "wt" truncates an existing document, so a shorter export leaves none of the
                // old bytes behind.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                status.setText("已导出控制布局。");
            } else if (request == IMPORT) {
                TouchLayoutTransfer.Imported imported;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    imported = TouchLayoutTransfer.read(in, aspect);
                }
                List<CustomButtons.Entry> commands = imported.commandButtons();
                // With no command buttons the import applies at once. Otherwise each label and
                // command is listed, and the import is applied only if 导入 is chosen.
                if (commands.isEmpty()) apply(imported);
                else {
                    StringBuilder list = new StringBuilder();
                    for (CustomButtons.Entry entry : commands) list.append("\n").append(entry.label).append("：").append(entry.consoleCommand);
                    new AlertDialog.Builder(this).setTitle("导入控制布局？")
                            .setMessage("此布局包含运行控制台命令的按钮：" + list)
                            .setPositiveButton("导入", (d, w) -> apply(imported))
                            .setNegativeButton("Cancel", null).show();
                }
            }
        } catch (IOException e) {
            status.setText(e.getMessage());
        }
    }

    private void apply(TouchLayoutTransfer.Imported imported) {
        layout = imported.layout;
        // An import without custom buttons keeps any earlier unsaved imported list, and otherwise
        // the loaded entries are merged.
        if (imported.custom != null) importedCustom = imported.custom;
        List<CustomButtons.Entry> custom = importedCustom != null ? importedCustom : entries;
        layout.mergeCustom(custom, CustomButtons.textures(custom));
        // The selection is cleared because the old button belongs to the layout that was just
        // replaced.
        selected = null;
        status.setText("已导入。保存以应用。");
        render();
    }

    /** The layout at the screen's shape: drag to move, tap to select. */
    private final class Preview extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
                text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float grabX, grabY;
        private boolean moved;

        Preview(Context context) {
            super(context);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(skin.dp(1.5f));
            text.setTextSize(skin.dp(10));
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(0xffe6eaed);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // The height keeps the screen's shape. For example, 1000 px wide at an aspect of 2.22
            // gives 450 px.
            setMeasuredDimension(width, Math.round(width / aspect));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(skin.SURFACE);
            if (layout == null) return;
            int w = getWidth(), h = getHeight();
            for (TouchLayout.Button button : layout.buttons) {
                // Button coordinates are fractions of the screen from 0 to 1, scaled here to the
                // view's size.
                RectF r = new RectF(button.x1 * w, button.y1 * h, button.x2 * w, button.y2 * h);
                // Hidden buttons are faintest, buttons in the ⋯ menu dimmer, and other buttons
                // strongest; zones get only an outline.
                int alpha = button.hidden() ? 0x30 : button.inMore() ? 0x60 : 0xa0;
                if (!button.zone()) {
                    // Keeps the button's RGB and replaces its alpha with the one chosen above.
                    fill.setColor(button.color() & 0x00ffffff | alpha << 24);
                    canvas.drawRoundRect(r, skin.dp(4), skin.dp(4), fill);
                }
                line.setColor(button == selected ? skin.accent : button.zone() ? skin.LINE : 0x80ffffff);
                canvas.drawRoundRect(r, skin.dp(4), skin.dp(4), line);
                canvas.drawText(button.label(), r.centerX(), r.centerY() + text.getTextSize() / 3, text);
            }
        }

        /** The topmost button under the point; zones only where no button is. */
        private TouchLayout.Button at(float x, float y) {
            TouchLayout.Button zone = null;
            // The loop walks from the last button drawn, which is topmost, returning the first
            // non-zone hit and otherwise the topmost zone it passed.
            for (int i = layout.buttons.size() - 1; i >= 0; i--) {
                TouchLayout.Button b = layout.buttons.get(i);
                if (x < b.x1 || x > b.x2 || y < b.y1 || y > b.y2) continue;
                if (!b.zone()) return b;
                if (zone == null) zone = b;
            }
            return zone;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (layout == null) return false;
            // Touch points are turned into the same 0–1 fractions that the layout uses.
            float x = event.getX() / getWidth(), y = event.getY() / getHeight();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the parent from taking over the gesture while a button is dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    selected = at(x, y);
                    moved = false;
                    if (selected != null) {
                        // The offset from the button's corner keeps the touched point under the
                        // finger during the drag.
                        grabX = x - selected.x1;
                        grabY = y - selected.y1;
                    }
                    render();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (selected == null) return true;
                    moved = true;
                    // Only the preview is redrawn while dragging, so the tool rows are not rebuilt
                    // on every move.
                    layout.rect(selected, x - grabX, y - grabY, selected.width(), selected.height());
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A drop on the ⋯ button puts a button in its menu; out of the menu's area takes it out.
                    if (selected != null && moved) layout.dropMore(selected, x, y, true);
                    // A tap without movement just shows the new selection's tools.
                    render();
                    return true;
                default:
                    return true;
            }
        }
    }
}
