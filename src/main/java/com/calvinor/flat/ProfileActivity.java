/*
 * Android screen that shows and edits the player profile the game reads at launch: Steam link
 * state, name, ID, language, country and two avatar images. Each edit writes shared preferences or
 * an avatar file, then render() rebuilds the whole screen from a fresh PlayerProfile snapshot and
 * keeps the scroll position. Decoding a picked image and refreshing from Steam run on one
 * background thread. Their results are posted back to the main thread through show(). The message,
 * messageError and refreshing fields carry state between those background results and the next
 * redraw.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProfileActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult also uses them to choose
     * which avatar file receives the picked image.
     */
    private static final int PICK_OWN = 1;
    private static final int PICK_DEFAULT = 2;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so image saves and Steam refreshes run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Skin skin;
    private ScrollView scroll;
    /**
     * Notice drawn above the sections on every render until it is replaced; null hides it.
     */
    private String message;
    private boolean messageError;
    /**
     * Set while a Steam refresh is in flight; it blocks a second refresh and turns the refresh row
     * into plain, untappable text.
     */
    private boolean refreshing;
    /**
     * Gates the automatic Steam refresh in onResume, so it runs at most once per activity instance
     * and is skipped when the activity is recreated from saved state.
     */
    private boolean started;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        started = state != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering on every resume picks up changes made elsewhere, such as after returning from
        // the Steam login screen.
        render();
        if (!started) {
            started = true;
            PlayerProfile.Snapshot profile = PlayerProfile.compute(this);
            // The automatic refresh needs both the sync's own due check and no running download
            // service.
            if (SteamProfileSync.dueAutomatically(this, profile) && !SteamDownloadService.active()) {
                refreshFromSteam(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pending posts are dropped and the worker accepts no new tasks; a task that is already
        // queued can still post later, and show() then skips rendering because the activity is
        // destroyed.
        ui.removeCallbacksAndMessages(null);
        worker.shutdown();
        super.onDestroy();
    }

    private void render() {
        // The old scroll offset is read before skin.screen replaces the content, and it is
        // restored at the end of render.
        int top = scroll == null ? 0 : scroll.getScrollY();
        LinearLayout root = skin.screen("Profile", "你在 Garry's Mod 中的形象。保存 Steam 登录信息后，你的名称、ID、国家/地区和头像来自你的 Steam 账户；你可以在此覆盖它们。没有 Steam 也能正常使用。更改在下次游戏启动时生效。");
        // The cast relies on skin.screen placing root directly inside a ScrollView.
        scroll = (ScrollView) root.getParent();
        PlayerProfile.Snapshot profile = PlayerProfile.compute(this);
        if (message != null) {
            // Error notices use a fixed red background; other notices use the skin's accent
            // colour.
            ViewGroup notice = skin.panel(messageError ? 0xffe8604f : skin.accent);
            TextView text = skin.text(message, 14, 0xffe6eaed);
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            notice.addView(text);
            root.addView(notice, skin.below(20));
        }

        root.addView(skin.section("Steam"), skin.below(24));
        if (profile.linked) {
            root.addView(skin.row("Steam 账户", profile.steamName == null ? "已登录" : "已登录：" + profile.steamName, null, null));
            // A steamFetched of 0 means the Steam data was never loaded; otherwise the time is
            // shown relative to now at minute resolution, e.g. "5 minutes ago".
            String refreshMessage = profile.steamFetched == 0
                ? "名称、国家/地区和头像尚未加载。"
                : "上次更新" + DateUtils.getRelativeTimeSpanString(profile.steamFetched, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) + ".";
            root.addView(skin.row("从 Steam 刷新", refreshing ? "正在更新…" : refreshMessage, null,
                    refreshing ? null : () -> refreshFromSteam(false)));
        } else {
            root.addView(skin.row("登录 Steam", "可选。保存 Steam 登录信息后，将自动使用你的 Steam 名称、ID、国家/地区和头像。", null,
                    () -> startActivity(new Intent(this, SteamDownloadActivity.class).putExtra("franchise", getIntent().getStringExtra("franchise")))));
        }

        root.addView(skin.section("Identity"), skin.below(28));
        // Any nameSource other than "custom" or "steam", including null, is tagged "Default".
        String name = "custom".equals(profile.nameSource) ? "Custom" : "steam".equals(profile.nameSource) ? "Steam" : "Default";
        root.addView(skin.row("Name", profile.name, skin.tag(name, 0xff8d99a3), () -> editName(profile)));
        // Printed unsigned, so a 64-bit ID with its top bit set still shows as a positive number.
        root.addView(skin.row("SteamID", Long.toUnsignedString(profile.steamId64), skin.tag(profile.linked ? "Steam" : "Local", 0xff8d99a3), null));
        root.addView(skin.text(profile.linked ? "你的 Steam 账户 ID，来自保存的登录信息。" : "在此设备上生成的本地 ID。仅用于单人游戏和你托管的服务器中的你自己的玩家；Steam 服务器始终看到你的真实 Steam 账户。", 12.5f, 0xff8d99a3), skin.below(8));
        if (!profile.linked) {
            root.addView(skin.secondary("新建本地 ID", this::newLocalId), skin.below(10));
        }

        root.addView(skin.row("Language", profile.language.isEmpty() ? "保持游戏内语言" : SteamLanguages.name(profile.language), null,
                () -> chooseLanguage(profile)), skin.below(12));
        // A custom country gets no suffix; any source other than custom, steam or device falls
        // through to " (automatic)".
        String country = profile.country + ("custom".equals(profile.countrySource) ? "" :
            "steam".equals(profile.countrySource) ? "（自动：Steam 账户）" :
            "device".equals(profile.countrySource) ? "（自动：设备区域）" : " (automatic)");
        root.addView(skin.row("Country", country, null, () -> editCountry(profile)));

        root.addView(skin.section("Avatar"), skin.below(28));
        ToggleButton toggle = skin.toggle(profile.avatarEnabled);
        toggle.setContentDescription("启用账户头像");
        // The toggle writes the preference immediately and does not re-render.
        toggle.setOnCheckedChangeListener((button, checked) ->
            PlayerProfile.prefs(this).edit().putBoolean("avatar_enabled", checked).apply());
        root.addView(skin.row("启用账户头像", "向其他玩家和在计分板上显示你的头像。", toggle,
                () -> toggle.setChecked(!toggle.isChecked())));

        boolean customAvatar = "custom".equals(profile.avatarSource);
        // avatar() returns the text column so buttons can be appended to it; the whole row is its
        // parent, which is added to root below.
        LinearLayout visible = avatar("你的头像",
                customAvatar ? "你的图片。" : "steam".equals(profile.avatarSource) ? "你的 Steam 头像。" :
                        !profile.linked ? "没有头像。从此设备选择一张图片。" : profile.steamFetched == 0 ?
                                "从 Steam 刷新以加载你的 Steam 头像。" : "你的 Steam 账户没有头像。",
                profile.avatarPath, "None");
        visible.addView(skin.secondary("选择图片…", () -> pick(PICK_OWN)), skin.below(8));
        // Only a custom avatar can be removed; deleting its file lets the Steam avatar, if any,
        // show again.
        if ("custom".equals(profile.avatarSource)) {
            visible.addView(skin.secondary(profile.linked ? "使用 Steam 头像" : "移除 ",
                    () -> remove(PlayerProfile.customAvatar(this))), skin.below(8));
        }
        root.addView((View) visible.getParent(), skin.below(16));

        LinearLayout fallback = avatar("默认头像（对他人显示）",
                profile.defaultAvatarPath == null ? "Built-in." : "你的图片。",
                profile.defaultAvatarPath, "Built-in");
        fallback.addView(skin.secondary("选择图片…", () -> pick(PICK_DEFAULT)), skin.below(8));
        if (profile.defaultAvatarPath != null) {
            fallback.addView(skin.secondary("使用内置", () -> remove(PlayerProfile.defaultAvatar(this))), skin.below(8));
        }
        root.addView((View) fallback.getParent(), skin.below(20));
        root.addView(skin.text("默认头像显示给自身头像不可用的玩家：机器人，以及在你托管的服务器或局域网中的玩家。", 12.5f, 0xff8d99a3), skin.below(8));

        // Posted so the scroll runs after the new content has been laid out; scrolling before
        // layout could be clamped to the old height.
        scroll.post(() -> scroll.scrollTo(0, top));
    }

    /**
     * Builds a row with a 96dp square preview and a weighted text column, and returns the column
     * rather than the row. The file is decoded on the calling thread. A null path or an
     * undecodable file shows the placeholder label instead.
     */
    private LinearLayout avatar(String title, String detail, String path, String placeholder) {
        LinearLayout outer = new LinearLayout(this);
        outer.setGravity(Gravity.TOP);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(new ColorDrawable(skin.SURFACE));
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image != null) {
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(image);
            view.setContentDescription(title);
            frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            TextView text = skin.label(placeholder, 0xff5b666f);
            text.setGravity(Gravity.CENTER);
            frame.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        outer.addView(frame, new LinearLayout.LayoutParams(skin.dp(96), skin.dp(96)));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(skin.text(title, 15, 0xffe6eaed));
        TextView description = skin.text(detail, 12.5f, 0xff8d99a3);
        description.setPadding(0, skin.dp(2), 0, 0);
        text.addView(description);
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textLP.leftMargin = skin.dp(16);
        outer.addView(text, textLP);
        return text;
    }

    /**
     * Stores the notice and redraws. The isDestroyed check keeps results posted from the worker
     * after destruction from building views.
     */
    private void show(String text, boolean error) {
        message = text;
        messageError = error;
        if (!isDestroyed()) render();
    }

    /**
     * Wraps a dialog input with horizontal padding so it lines up with the dialog text.
     */
    private View inset(View view) {
        FrameLayout frame = new FrameLayout(this);
        frame.setPadding(skin.dp(24), skin.dp(8), skin.dp(24), 0);
        frame.addView(view);
        return frame;
    }

    private void editName(PlayerProfile.Snapshot prior) {
        // The name override lives in the "settings" preferences under gmod_player_name, not in
        // PlayerProfile.prefs like the other fields.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        EditText input = skin.input(prior.steamName == null ? "unnamed" : prior.steamName,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setContentDescription("玩家名称");
        // The input is pre-filled with the saved override, or else with the name the snapshot
        // resolved.
        input.setText(prefs.getString("gmod_player_name", prior.name));
        input.setSelectAllOnFocus(true);
        String detail = !prior.linked ? "其他玩家在多人游戏中看到的名称。" :
                prior.steamName != null ? "你的 Steam 名称为「" + prior.steamName + "」。保存其他名称即可在 Garry's Mod 中使用它。" :
                        "从 Steam 刷新以使用你的 Steam 名称，或在此处设置名称。";
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Name").setMessage(detail)
            .setView(inset(input)).setPositiveButton("Save", null).setNegativeButton("Cancel", null);
        // When linked, the neutral button removes the override so the Steam name applies; when not
        // linked, it stores the literal "unnamed".
        if (prior.linked) {
            builder.setNeutralButton("使用 Steam 名称", (dialog, which) -> {
                prefs.edit().remove("gmod_player_name").apply();
                render();
            });
        } else {
            builder.setNeutralButton("使用默认", (dialog, which) -> {
                prefs.edit().putString("gmod_player_name", "unnamed").apply();
                render();
            });
        }
        AlertDialog dialog = builder.create();
        // The positive button's listener is replaced after the dialog is shown, so a failed
        // validation keeps the dialog open and shows the error on the field instead of dismissing
        // it.
        dialog.setOnShowListener(unused -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                prefs.edit().putString("gmod_player_name", PlayerName.validate(input.getText().toString())).apply();
                dialog.dismiss();
                render();
            } catch (IllegalArgumentException error) {
                input.setError(error.getMessage());
            }
        }));
        dialog.show();
    }

    private void editCountry(PlayerProfile.Snapshot prior) {
        SharedPreferences prefs = PlayerProfile.prefs(this);
        EditText input = skin.input(prior.country, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // At most two characters, forced to upper case, so typing "us" stores "US";
        // PlayerProfile.country can still reject the value, which lands in the catch below.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2), new InputFilter.AllCaps()});
        input.setContentDescription("国家/地区代码");
        input.setText(prefs.getString("country", ""));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Country")
            .setMessage("两位国家/地区代码，例如 US、DE 或 BR。选择「自动」时使用你 Steam 账户的国家/地区，否则使用此设备的区域。")
            .setView(inset(input)).setPositiveButton("Save", null)
            .setNeutralButton("Automatic", (d, which) -> {
                prefs.edit().remove("country").apply();
                render();
            }).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(unused -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String value = input.getText().toString().trim();
                // Saving an empty field acts the same as Automatic and removes the override.
                if (value.isEmpty()) {
                    prefs.edit().remove("country").apply();
                } else {
                    prefs.edit().putString("country", PlayerProfile.country(value)).apply();
                }
                dialog.dismiss();
                render();
            } catch (IllegalArgumentException error) {
                input.setError(error.getMessage());
            }
        }));
        dialog.show();
    }

    private void chooseLanguage(PlayerProfile.Snapshot prior) {
        String[] keys = SteamLanguages.gmodKeys();
        String[] names = new String[keys.length + 1];
        names[0] = "保持游戏内语言";
        for (int index = 0; index < keys.length; index++) names[index + 1] = SteamLanguages.name(keys[index]);
        // The list has a "keep" entry at position 0, so indexes are shifted by one. An empty or
        // unknown language gives indexOf -1, which becomes 0; keys[3] becomes 4.
        int current = Arrays.asList(keys).indexOf(prior.language) + 1;
        new AlertDialog.Builder(this).setTitle("Language")
            .setSingleChoiceItems(names, current, (dialog, index) -> {
                PlayerProfile.prefs(this).edit().putString("language",
                        index == 0 ? "" : keys[index - 1]).apply();
                dialog.dismiss();
                show(index == 0 ? "Garry's Mod 保留在其自身菜单中设置的语言。" :
                        "Garry's Mod 下次将以 " + names[index] + " 启动。你仍可在游戏菜单中更改。", false);
            }).setNegativeButton("Cancel", null).show();
    }

    private void newLocalId() {
        new AlertDialog.Builder(this).setTitle("获取新的本地 ID？")
            .setMessage("按玩家保存数据的附加内容（金钱、等级、道具、保存的进度）会在你自己的游戏和服务器中把你视为新玩家。旧的本地 ID 无法恢复。")
            .setPositiveButton("新 ID", (dialog, which) -> {
                // show() re-renders afterwards, so the SteamID row reads the current local ID.
                PlayerProfile.localSteamId(this, true);
                show("已生成新的本地 ID。将在下次游戏启动时生效。", false);
            }).setNegativeButton("Cancel", null).show();
    }

    private void pick(int target) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
        try {
            // The target code comes back as the request code in onActivityResult.
            startActivityForResult(intent, target);
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            show("此设备上没有可用的图片选择器。", true);
        }
    }

    private void remove(File file) {
        try {
            // A missing file counts as success and clears any notice.
            Files.deleteIfExists(file.toPath());
            show(null, false);
        } catch (IOException failed) {
            show("无法移除该图片。", true);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes, a cancelled pick and a result without a URI are ignored.
        if ((request != PICK_OWN && request != PICK_DEFAULT) || result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri source = data.getData();
        File target = request == PICK_OWN ? PlayerProfile.customAvatar(this)
                : PlayerProfile.defaultAvatar(this);
        // Set without rendering; the render in onResume, which follows the result, shows it while
        // the worker runs.
        message = "正在保存图片…";
        messageError = false;
        worker.execute(() -> {
            String resultMessage;
            boolean error;
            try {
                Bitmap image = decodePicked(source);
                PlayerProfile.savePng(PlayerProfile.squareAvatar(image), target);
                resultMessage = "图片已保存。将在下次游戏启动时生效。";
                error = false;
            } catch (IOException read) {
                // IOException messages, such as those from decodePicked, are shown as they are;
                // otherwise a generic text is used.
                resultMessage = read.getMessage() == null ? "无法读取该图片。" : read.getMessage();
                error = true;
            } catch (RuntimeException | OutOfMemoryError decodeFailed) {
                resultMessage = "无法读取该图片。";
                error = true;
            }
            // Copied into locals the lambda can capture.
            String shown = resultMessage;
            boolean shownError = error;
            ui.post(() -> show(shown, shownError));
        });
    }

    /**
     * Reads the URI three times: bounds only, a subsampled decode, then EXIF orientation. A bitmap
     * rotated upright is returned.
     */
    private Bitmap decodePicked(Uri source) throws IOException {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(source)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Data that is not an image leaves the bounds non-positive, so it fails here before a full
        // decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("此文件不是此设备可读取的图片。");
        }
        int wanted = PlayerProfile.AVATAR_SIZE;
        int small = Math.min(bounds.outWidth, bounds.outHeight);
        int large = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Sample doubles while the short side would still be at least the wanted size, or while
        // the long side exceeds 4096. For a 4000x3000 image and a wanted size of 500: sample goes
        // 1 to 2 to 4, stops because 3000/8 = 375 < 500, and decodes to 1000x750.
        while (small / (sample * 2) >= wanted || large / sample > 4096) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // Requests full-colour ARGB so the avatar keeps alpha and colour depth.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap image;
        try (InputStream input = resolver.openInputStream(source)) {
            image = BitmapFactory.decodeStream(input, null, options);
        }
        // The bounds pass can succeed while the real decode still returns null.
        if (image == null) throw new IOException("此文件不是此设备可读取的图片。");
        int rotation = 0;
        try (InputStream input = resolver.openInputStream(source)) {
            // openInputStream can return null, which leaves the rotation at 0.
            if (input != null) {
                // Only the three pure rotations are applied; other orientation values, including
                // mirrored ones, keep the image as decoded.
                switch (new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException | RuntimeException metadataUnavailable) {
            // Without readable orientation data the image is kept as decoded.
        }
        if (rotation == 0) return image;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Creates a new, rotated bitmap with filtering; for 90 and 270 the width and height swap.
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }

    /**
     * Checks both this screen's flag and the sync's global running state, so a refresh started
     * elsewhere also blocks this one.
     */
    private void refreshFromSteam(boolean automatic) {
        if (refreshing || SteamProfileSync.running()) return;
        refreshing = true;
        show("正在从 Steam 更新…", false);
        Context context = getApplicationContext();
        worker.execute(() -> {
            boolean failed;
            String result;
            try {
                SteamProfileSync.refresh(context);
                // A successful automatic refresh yields a null message, which clears the notice
                // rather than announcing the update.
                result = automatic ? null : "已从 Steam 更新。";
                failed = false;
            } catch (Exception unavailable) {
                // Only an IOException's own message is shown; every other failure gets the generic
                // Steam text. Both get the note that the saved profile is unchanged.
                result = (unavailable instanceof IOException && unavailable.getMessage() != null
                        ? unavailable.getMessage() : "无法连接 Steam。") + " 你保存的个人资料未更改。";
                failed = true;
            }
            String shown = result;
            boolean shownError = failed;
            ui.post(() -> {
                // Cleared on the main thread before show() re-renders, so the refresh row becomes
                // tappable again in the same redraw.
                refreshing = false;
                show(shown, shownError);
            });
        });
    }

}
