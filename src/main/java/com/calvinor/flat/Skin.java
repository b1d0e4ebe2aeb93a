/*
 * Builds the launcher's styled Android views from one palette and one accent colour. The
 * constructor reads background, surface and line colours from the appearance's palette style, and
 * the accent from the appearance's accent style or else the franchise's. screen() sets the
 * activity's content and returns a width-capped column. Callers fill that column with rows,
 * panels, buttons, inputs and text from the factory methods, placed with below() or hairline().
 * The colours are fixed per instance, so preview() builds another Skin to restyle a screen.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

/**
 * 启动器的界面工具：按所选调色板和强调色构建各屏幕的视图。
 */
final class Skin {
    static final Typeface MONO = Typeface.MONOSPACE;
    private static final int TEXT = 0xffe6eaed;
    private static final int MUTED = 0xff8d99a3;
    /** Text drawn on the accent colour. */
    private static final int ON_ACCENT = 0xff101417;
    /**
     * Single-state sets for StateListDrawable and ColorStateList; DISABLED negates the attribute,
     * so it matches a view whose enabled state is false.
     */
    private static final int[] CHECKED = {android.R.attr.state_checked};
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] DISABLED = {-android.R.attr.state_enabled};

    final Activity activity;
    final int BG;
    final int SURFACE;
    final int LINE;
    final int accent;
    /**
     * Kept so preview() can fall back to the same franchise accent when the previewed appearance
     * has no accent style of its own.
     */
    private final int franchiseAccent;

    private Skin(Activity activity, LauncherAppearance appearance, int franchiseAccent) {
        this.activity = activity;
        this.franchiseAccent = franchiseAccent;
        // Each colour missing from the palette style falls back to opaque black.
        TypedArray palette = activity.obtainStyledAttributes(appearance.palette.style, R.styleable.Skin);
        BG = palette.getColor(R.styleable.Skin_skinBg, 0xff000000);
        SURFACE = palette.getColor(R.styleable.Skin_skinSurface, 0xff000000);
        LINE = palette.getColor(R.styleable.Skin_skinLine, 0xff000000);
        // Recycled before the second obtainStyledAttributes call, as TypedArray instances are
        // pooled and must not be reused after recycle.
        palette.recycle();
        // An accent style of 0 means the appearance chose no accent, so the franchise's accent
        // style decides the colour.
        int accentStyle = appearance.accent.style != 0 ? appearance.accent.style : franchiseAccent;
        TypedArray colours = activity.obtainStyledAttributes(accentStyle, R.styleable.Skin);
        // An accent style without the attribute gives the normal text colour as the accent.
        accent = colours.getColor(R.styleable.Skin_skinAccent, TEXT);
        colours.recycle();
    }

    /** The skin of the stored launcher appearance; a null or unknown franchise takes the first one's accent. */
    static Skin of(Activity activity, String franchiseId) {
        // The loop does not stop at a match, so with duplicate ids the last one wins; with no
        // match the franchise stays the first in the list.
        List<LauncherFranchise> franchises = LauncherFranchise.defaultFranchises();
        LauncherFranchise franchise = franchises.get(0);
        for (LauncherFranchise value : franchises) if (value.id.equals(franchiseId)) franchise = value;
        // The appearance is reread from the "settings" preferences on every call, so each new Skin
        // reflects the latest saved choice.
        return new Skin(activity, LauncherAppearance.read(activity.getSharedPreferences("settings", Context.MODE_PRIVATE)),
                franchise.accentStyle);
    }

    /** The same screen in another appearance, for a live preview. */
    Skin preview(LauncherAppearance appearance) {
        return new Skin(activity, appearance, franchiseAccent);
    }

    /** A column no wider than its maximum, centred by its parent's gravity. */
    static class Column extends LinearLayout {
        /**
         * Cap in pixels, already converted from dp by the caller (screen() passes dp(680)).
         */
        private final int maxWidthPx;

        Column(Context context, int maxWidthPx) {
            super(context);
            this.maxWidthPx = maxWidthPx;
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Only a larger offered width is cut. For example, a 1200 px spec with a 900 px cap
            // becomes 900 px in the same mode. A smaller width or an UNSPECIFIED spec of size 0
            // passes through unchanged.
            if (width > maxWidthPx) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidthPx, MeasureSpec.getMode(widthMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    static ScrollView scroller(Context context) {
        ScrollView scroll = new ScrollView(context);
        // Stretches short content to the viewport's height, so the column's parent fills the
        // screen even when little is shown.
        scroll.setFillViewport(true);
        return scroll;
    }

    /** Pads the view by the system bars, on top of its own padding. */
    @SuppressWarnings("deprecation")
    static void fitSystemBars(View view) {
        // The padding is captured once, before any insets arrive, so each later inset dispatch
        // adds to the original padding instead of stacking on the previous result.
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(),
                    right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
            // The insets are returned unchanged, so they keep propagating as the framework
            // dispatches them.
            return insets;
        });
    }

    /** Recolours the stripe at the left edge of a panel. */
    static void mark(View panel, int color) {
        ((ColorDrawable) ((LayerDrawable) panel.getBackground()).getDrawable(1)).setColor(color);
        // Requires a background built by panel(): layer 1 of its LayerDrawable is the stripe, and
        // any other background fails the casts.
        panel.invalidate();
    }

    int dp(float value) {
        // Converts dp to whole pixels with rounding; at density 2.0, dp(20) gives 40 and dp(0.3)
        // gives 1.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }

    /** Full width, below the previous view by the given margin. */
    LinearLayout.LayoutParams below(float topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    /** One pixel high, for {@link #rule()}. */
    LinearLayout.LayoutParams hairline(float topDp) {
        // Exactly one pixel tall at every density, unlike the dp-based margin above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.topMargin = dp(topDp);
        return params;
    }

    View rule() {
        View rule = new View(activity);
        rule.setBackgroundColor(LINE);
        return rule;
    }

    /**
     * Sets the activity's content to a scrolling column with the title and intro, and returns the
     * column, which sits directly in the ScrollView.
     */
    LinearLayout screen(String title, String intro) {
        ScrollView scroll = scroller(activity);
        scroll.setBackgroundColor(BG);
        fitSystemBars(scroll);
        // The column is at most 680 dp wide and keeps 20 dp side padding inside that width.
        Column column = new Column(activity, dp(680));
        column.setPadding(dp(20), dp(20), dp(20), dp(28));
        // CENTER_HORIZONTAL centres the column when the cap makes it narrower than the scroll
        // view.
        scroll.addView(column, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        column.addView(heading(title, 26));
        // A null intro adds nothing, so the first view a caller adds then follows the title
        // directly.
        if (intro != null) column.addView(text(intro, 14, MUTED), below(6));
        // The content is replaced here, so callers add their views to the returned column
        // afterwards.
        activity.setContentView(scroll);
        return column;
    }

    TextView text(String value, float sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    TextView heading(String value, float sp) {
        TextView view = text(value, sp, TEXT);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    TextView label(String value, int color) {
        TextView view = text(value, 12, color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setAllCaps(true);
        view.setLetterSpacing(0.08f);
        return view;
    }

    TextView tag(String value, int color) {
        TextView view = text(value, 12, color);
        view.setPadding(dp(8), dp(2), dp(8), dp(2));
        // The outline uses the same colour as the text, so one colour styles the whole tag.
        view.setBackground(outline(color));
        return view;
    }

    TextView link(String value, Runnable action) {
        TextView view = text(value, 14, accent);
        // The underline flag is OR-ed in to keep the paint's existing flags, such as antialiasing.
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        view.setPadding(dp(8), dp(6), dp(12), dp(6));
        // The action runs on every click; nothing stops repeated taps.
        view.setOnClickListener(v -> action.run());
        return view;
    }

    View section(String title) {
        TextView view = label(title, MUTED);
        view.setPadding(0, dp(24), 0, dp(6));
        return view;
    }

    /** A surface panel with a stripe of the given colour at its left edge ({@link #mark}). */
    LinearLayout panel(int color) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Layer 0 fills the panel with the surface colour; layer 1 is the stripe that mark() later
        // recolours by its index.
        LayerDrawable background = new LayerDrawable(new Drawable[] {
                new ColorDrawable(SURFACE), new ColorDrawable(color)});
        // Gravity plus a 3 dp layer width confine the stripe to a full-height band at the left
        // edge instead of covering the whole panel.
        background.setLayerGravity(1, Gravity.LEFT | Gravity.FILL_VERTICAL);
        background.setLayerWidth(1, dp(3));
        panel.setBackground(background);
        panel.setPadding(dp(16), dp(12), dp(14), dp(12));
        return panel;
    }

    LinearLayout row(String title, String detail, View trailing, Runnable onClick) {
        // Same row without leading art.
        return row(null, title, detail, trailing, onClick);
    }

    /** A list row: optional art, the title over its detail, and trailing controls. */
    LinearLayout row(ImageView art, String title, String detail, View trailing, Runnable onClick) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.setPadding(0, dp(8), 0, dp(8));
        if (art != null) {
            LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(dp(44), dp(44));
            artParams.rightMargin = dp(12);
            row.addView(art, artParams);
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(title, 16, TEXT));
        if (detail != null) texts.addView(text(detail, 13, MUTED));
        // Zero width with weight 1 lets the texts take all space the art and trailing view leave,
        // pushing the trailing view to the right end.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (trailing != null) {
            // A trailing view's existing LinearLayout params are reused so its requested size
            // survives; only the left margin is overwritten with 12 dp.
            LinearLayout.LayoutParams trailingParams = trailing.getLayoutParams() instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) trailing.getLayoutParams()
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            trailingParams.leftMargin = dp(12);
            row.addView(trailing, trailingParams);
        }
        if (onClick != null) {
            // Transparent at rest, the line colour at 25% alpha while pressed, so clickable rows
            // show touch feedback.
            row.setBackground(pressable(0, LINE));
            row.setOnClickListener(v -> onClick.run());
        }
        return row;
    }

    /** Highlights a selected row. */
    void selected(View row, boolean selected) {
        // Keeps the accent's RGB and sets alpha to 0x33. For example, 0xff3399ff becomes
        // 0x333399ff. Deselecting sets 0, and either branch replaces any pressable background the
        // row had.
        row.setBackgroundColor(selected ? (accent & 0x00ffffff) | 0x33000000 : 0);
    }

    ProgressBar progress() {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(accent));
        bar.setIndeterminateTintList(ColorStateList.valueOf(accent));
        // The unfilled part of the track uses the line colour, while progress and the
        // indeterminate animation use the accent.
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
        return bar;
    }

    Button primary(String value, Runnable action) {
        return button(value, action, accent, ON_ACCENT);
    }

    Button secondary(String value, Runnable action) {
        return button(value, action, LINE, TEXT);
    }

    /** A tab of a tab row, underlined in the accent when active. */
    View tab(String value, boolean active, Runnable action) {
        TextView view = text(value, 15, active ? TEXT : MUTED);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), 0, dp(14), 0);
        if (active) {
            // A one-layer LayerDrawable lets the accent sit as a 2 dp bar along the bottom at full
            // width; inactive tabs get no background.
            LayerDrawable line = new LayerDrawable(new Drawable[] {new ColorDrawable(accent)});
            line.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            line.setLayerHeight(0, dp(2));
            view.setBackground(line);
        }
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /** One choice of a segmented control, filled with the accent when active. */
    View segment(String value, boolean active, Runnable action) {
        Button button = active ? primary(value, action) : secondary(value, action);
        // The selected state lets a segment group tell the active choice apart by state as well as
        // by colour.
        button.setSelected(active);
        return button;
    }

    EditText input(String hint, int inputType) {
        return input(new EditText(activity), hint, inputType);
    }

    <T extends EditText> T input(T field, String hint, int inputType) {
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setTextColor(TEXT);
        field.setHintTextColor(MUTED);
        field.setTextSize(15);
        field.setPadding(dp(12), dp(10), dp(12), dp(10));
        field.setBackground(outline(LINE));
        return field;
    }

    CheckBox check(String value) {
        CheckBox box = new CheckBox(activity);
        box.setText(value);
        box.setTextColor(TEXT);
        // ColorStateList takes the first state set that matches: checked gives the accent, and the
        // empty set catches every other state with the muted colour, so the empty set must stay
        // last.
        box.setButtonTintList(new ColorStateList(new int[][] {CHECKED, {}}, new int[] {accent, MUTED}));
        return box;
    }

    /** An on/off switch: the accent when on, the line colour when off. */
    ToggleButton toggle(boolean on) {
        ToggleButton toggle = new ToggleButton(activity);
        toggle.setTextOn("On");
        toggle.setTextOff("Off");
        toggle.setChecked(on);
        toggle.setAllCaps(false);
        StateListDrawable background = new StateListDrawable();
        background.addState(CHECKED, rounded(accent));
        // The empty state set matches anything, so it is added after CHECKED; added first, it
        // would hide the checked look.
        background.addState(new int[0], rounded(LINE));
        toggle.setBackground(background);
        toggle.setTextColor(new ColorStateList(new int[][] {CHECKED, {}}, new int[] {ON_ACCENT, TEXT}));
        // no larger than the mod manager's 52 x 30 dp slot, with room for the word
        toggle.setTextSize(13);
        toggle.setPadding(dp(6), 0, dp(6), 0);
        toggle.setMinimumWidth(dp(52));
        toggle.setMinimumHeight(dp(30));
        // Both the View minimum and TextView's own minimum are set, because a TextView measures
        // against each of them separately.
        toggle.setMinWidth(dp(52));
        toggle.setMinHeight(dp(30));
        return toggle;
    }

    /** A small delete button; the description names what it removes. */
    View trash(String description, Runnable action) {
        // The fill and text colours are fixed rather than taken from the palette.
        Button button = button("删除", action, 0xff5a2a26, 0xffffd9d4);
        button.setContentDescription(description);
        // fits the mod manager's 36 x 30 dp slot
        button.setTextSize(12);
        button.setPadding(dp(4), 0, dp(4), 0);
        // Button's default minimums are zeroed on both View and TextView so the padding alone
        // decides its size.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        return button;
    }

    Spinner spinner(List<String> values) {
        Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
        spinner.setBackground(outline(LINE));
        spinner.setPopupBackgroundDrawable(new ColorDrawable(SURFACE));
        // Both the closed view and each dropdown row are restyled on every call, including
        // recycled convertViews. The cast holds because simple_spinner_item is a TextView.
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return style((TextView) super.getView(position, convertView, parent));
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return style((TextView) super.getDropDownView(position, convertView, parent));
            }

            private TextView style(TextView view) {
                view.setTextColor(TEXT);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setPadding(dp(12), dp(10), dp(12), dp(10));
                return view;
            }
        });
        return spinner;
    }

    private Button button(String value, Runnable action, int fill, int textColor) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        // A disabled button shows muted text; in every other state it uses the given text colour.
        button.setTextColor(new ColorStateList(new int[][] {DISABLED, {}}, new int[] {MUTED, textColor}));
        // The text colour doubles as the pressed tint, so a primary button flashes the dark
        // on-accent colour and a secondary one flashes the text colour.
        button.setBackground(pressable(fill, textColor));
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** A rounded fill that shows the pressed colour when pressed and dims when disabled. */
    private Drawable pressable(int fill, int pressedTint) {
        StateListDrawable states = new StateListDrawable();
        // The pressed colour is the tint's RGB at alpha 0x40. For example, TEXT 0xffe6eaed gives
        // 0x40e6eaed. States are matched in the order added, so the catch-all empty set is added
        // last.
        states.addState(PRESSED, rounded((pressedTint & 0x00ffffff) | 0x40000000));
        states.addState(DISABLED, rounded(SURFACE));
        states.addState(new int[0], rounded(fill));
        return states;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(6));
        return shape;
    }

    private GradientDrawable outline(int color) {
        GradientDrawable shape = rounded(0);
        // A fill colour of 0 leaves only the stroke, which is never thinner than one pixel even
        // where dp(1) rounds to 0.
        shape.setStroke(Math.max(1, dp(1)), color);
        return shape;
    }
}
