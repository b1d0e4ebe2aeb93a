/*
 * Stores the launcher's palette and accent choice as string ids in SharedPreferences and provides
 * an editor view for changing them. read turns the stored ids back into enum constants and falls
 * back to CHARCOAL and GAME. Editor builds a collapsible drawer with one spinner per enum, listed
 * in declaration order, and redraws a sample card through a Skin derived from the current
 * selection whenever either spinner changes. save copies the selection back as ids into an editor
 * supplied by the caller.
 */
package com.calvinor.flat;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class LauncherAppearance {
    private static final String PALETTE_KEY = "launcher_palette";
    private static final String ACCENT_KEY = "launcher_accent";

    /**
     * The id is what gets persisted, the label is shown in the spinner, and style is a style
     * resource; a stored id that matches no constant falls back to the default.
     */
    public enum Palette {
        CHARCOAL("charcoal", "Charcoal", R.style.Palette_Charcoal),
        MIDNIGHT("midnight", "Midnight", R.style.Palette_Midnight),
        FOREST("forest", "Forest", R.style.Palette_Forest),
        PLUM("plum", "Plum", R.style.Palette_Plum),
        OLED("oled", "纯黑（OLED）", R.style.Palette_Oled);

        final String id;
        final String label;
        final int style;

        Palette(String id, String label, int style) {
            this.id = id;
            this.label = label;
            this.style = style;
        }
    }

    /**
     * GAME carries style 0 instead of a style resource; the other fields play the same roles as in
     * Palette.
     */
    public enum Accent {
        GAME("game", "游戏默认", 0),
        BLUE("blue", "Blue", R.style.Accent_GarrysMod),
        CYAN("cyan", "Cyan", R.style.Accent_Portal),
        ORANGE("orange", "Orange", R.style.Accent_HalfLife),
        MINT("mint", "Mint", R.style.Accent_Mint),
        VIOLET("violet", "Violet", R.style.Accent_Violet),
        ROSE("rose", "Rose", R.style.Accent_Rose);

        final String id;
        final String label;
        final int style;

        Accent(String id, String label, int style) {
            this.id = id;
            this.label = label;
            this.style = style;
        }
    }

    final Palette palette;
    final Accent accent;

    private LauncherAppearance(Palette palette, Accent accent) {
        this.palette = palette;
        this.accent = accent;
    }

    public static LauncherAppearance read(SharedPreferences prefs) {
        Palette palette = Palette.CHARCOAL;
        Accent accent = Accent.GAME;
        String storedPalette = prefs.getString(PALETTE_KEY, "");
        String storedAccent = prefs.getString(ACCENT_KEY, "");
        // Each loop scans all constants, so an empty, missing or unknown id leaves the default;
        // for example, a stored "teal" palette reads as CHARCOAL.
        for (Palette value : Palette.values()) if (value.id.equals(storedPalette)) palette = value;
        for (Accent value : Accent.values()) if (value.id.equals(storedAccent)) accent = value;
        return new LauncherAppearance(palette, accent);
    }

    /** Palette and accent editor with a live preview. */
    public static final class Editor {
        final LinearLayout view;
        private final Skin skin;
        private final Spinner palette;
        private final Spinner accent;
        private final FrameLayout preview;

        public Editor(Skin skin, SharedPreferences prefs) {
            this.skin = skin;
            LauncherAppearance stored = read(prefs);
            view = new LinearLayout(skin.activity);
            view.setOrientation(LinearLayout.VERTICAL);
            // The drawer stays hidden until the row is tapped, and the row's action flips its
            // visibility and the Show/Hide text together.
            LinearLayout drawer = new LinearLayout(skin.activity);
            drawer.setOrientation(LinearLayout.VERTICAL);
            drawer.setVisibility(View.GONE);
            TextView toggle = skin.tag("Show", 0xff8d99a3);
            view.addView(skin.row("启动器外观", "调色板和强调色", toggle, () -> {
                boolean open = drawer.getVisibility() != View.VISIBLE;
                drawer.setVisibility(open ? View.VISIBLE : View.GONE);
                toggle.setText(open ? "Hide" : "Show");
            }));
            view.addView(drawer);

            List<String> paletteNames = new ArrayList<>();
            List<String> accentNames = new ArrayList<>();
            // Names are added in values() order, so a spinner position equals the constant's
            // ordinal; setSelection and selection() both depend on this.
            for (Palette value : Palette.values()) paletteNames.add(value.label);
            for (Accent value : Accent.values()) accentNames.add(value.label);
            drawer.addView(skin.label("Palette", 0xff8d99a3), skin.below(12));
            palette = skin.spinner(paletteNames);
            palette.setContentDescription("启动器调色板");
            palette.setSelection(stored.palette.ordinal());
            drawer.addView(palette, skin.below(4));
            drawer.addView(skin.label("强调色", 0xff8d99a3), skin.below(12));
            accent = skin.spinner(accentNames);
            accent.setContentDescription("启动器强调色");
            accent.setSelection(stored.accent.ordinal());
            drawer.addView(accent, skin.below(4));
            drawer.addView(skin.label("实时预览", 0xff8d99a3), skin.below(16));
            preview = new FrameLayout(skin.activity);
            // The preview is only a picture, so accessibility services skip it and everything
            // inside it.
            preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            drawer.addView(preview, skin.below(4));
            drawer.addView(skin.link("重置外观", () -> {
                palette.setSelection(Palette.CHARCOAL.ordinal());
                accent.setSelection(Accent.GAME.ordinal());
                // The preview is refreshed directly because onItemSelected may not fire when a
                // spinner already sits on the reset position.
                refreshPreview();
            }), skin.below(8));

            // One listener serves both spinners, and any change rebuilds the whole preview.
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    refreshPreview();
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            palette.setOnItemSelectedListener(listener);
            accent.setOnItemSelectedListener(listener);
            // Fills the first preview now, so it is drawn even if no selection callback arrives.
            refreshPreview();
        }

        private LauncherAppearance selection() {
            // Maps spinner positions back through values(), which stays correct only while the
            // spinners list every constant in that order.
            return new LauncherAppearance(Palette.values()[palette.getSelectedItemPosition()],
                    Accent.values()[accent.getSelectedItemPosition()]);
        }

        private void refreshPreview() {
            // The Skin from skin.preview supplies the chosen colors for the card, while skin
            // itself still supplies the activity and dp sizes.
            Skin shown = skin.preview(selection());
            LinearLayout card = new LinearLayout(skin.activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(skin.dp(14), skin.dp(14), skin.dp(14), skin.dp(14));
            card.setBackgroundColor(shown.BG);
            card.addView(shown.heading(skin.activity.getString(R.string.app_name), 22));
            ViewGroup panel = shown.panel(shown.accent);
            panel.addView(shown.label("准备就绪", shown.accent));
            panel.addView(shown.text("你的启动器，你的配色。", 13, 0xffe6eaed), shown.below(4));
            card.addView(panel, shown.below(10));
            // The Start button is only a sample: it has an empty action and is made neither
            // clickable nor focusable.
            View start = shown.primary("开始 ", () -> {
            });
            start.setClickable(false);
            start.setFocusable(false);
            card.addView(start, shown.below(10));
            // The old card is removed first, so each refresh leaves exactly one card.
            preview.removeAllViews();
            preview.addView(card);
        }

        /**
         * Only stages the two ids in the given editor; the caller still has to apply or commit it.
         */
        public void save(SharedPreferences.Editor editor) {
            LauncherAppearance value = selection();
            editor.putString(PALETTE_KEY, value.palette.id).putString(ACCENT_KEY, value.accent.id);
        }
    }
}
