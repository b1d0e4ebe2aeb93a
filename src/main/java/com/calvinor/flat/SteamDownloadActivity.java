/*
 * Builds a screen for Steam sign-in and for game and Workshop downloads. The button actions and
 * the Workshop hand-offs pass the field values to static calls on SteamDownloadService. Status is
 * read back from that service and from its SharedPreferences. While the activity is resumed, a
 * runnable on the main thread calls render every 500 ms, and render sets each control's enabled
 * state, visibility and text from that state. A Workshop item arriving in the launch intent or
 * from the Workshop browser result fills the Workshop field and starts a Workshop download at
 * once.
 */
package com.calvinor.flat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen for signing in to Steam and downloading games and Workshop content.
 */
public final class SteamDownloadActivity extends Activity {
    /**
     * Tied to the main looper, so the refresh loop and its reposts run on the UI thread, where
     * views may be changed.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept in the order returned by GameContentProfile.all(); start() maps the game spinner's
     * selected position back into this list by index.
     */
    private final List<GameContentProfile> profiles = new ArrayList<GameContentProfile>();
    private Skin skin;
    private String franchise;
    private LinearLayout access;
    private LinearLayout transfer;
    private LinearLayout guard;
    private LinearLayout controls;
    private TextView status;
    private TextView bytes;
    private TextView authPrompt;
    private TextView account;
    private TextView signout;
    private ProgressBar progress;
    private Button pause;
    private Button resume;
    private Button discard;
    private Button sendCode;
    private Button signIn;
    private Button gameDownload;
    private Button workshopDownload;
    private Button collection;
    private EditText code;
    private Spinner games;
    private Spinner languages;
    private EditText username;
    private EditText password;
    private CheckBox remember;
    private EditText workshop;
    /**
     * While non-null, this text replaces the service status line and turns the transfer panel to
     * the error colour; each user action resets it to null first.
     */
    private String error;
    /**
     * Token of the last transfer whose collection review was opened automatically, so render opens
     * it only once per token.
     */
    private String reviewOpened = "";
    /**
     * Reposts itself after each render, so one post in onResume keeps it ticking until onPause
     * removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            ui.postDelayed(this, 500L);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Must be filled before the game spinner is built, since the spinner's names and positions
        // come from this list.
        profiles.addAll(GameContentProfile.all());
        // The franchise extra is kept in a field because every child screen launched from here
        // receives it.
        skin = Skin.of(this, franchise = getIntent().getStringExtra("franchise"));
        LinearLayout layout = skin.screen("Steam 下载", "从 Steam 直接将你拥有的 Source 游戏下载到此设备。");

        access = skin.panel(0xFFE8604F);
        access.addView(skin.label("需要存储访问权限", 0xFFE8604F));
        access.addView(skin.text("下载写入共享存储，这需要全部文件访问权限。", 14, 0xFFE6EAED), skin.below(4));
        access.addView(
                skin.secondary(
                        "授予存储权限",
                        () -> {
                            // Before Android 11 (R) the button does nothing, because the all-files
                            // access settings screens exist only from that release on.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                try {
                                    Intent permission =
                                            new Intent(
                                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    permission.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(permission);
                                } catch (Exception ignored) {
                                    startActivity(
                                            new Intent(
                                                    Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                                }
                            }
                        }),
                skin.below(12));
        layout.addView(access, skin.below(20));

        transfer = skin.panel(skin.accent);
        status = skin.text("", 14, 0xFFE6EAED);
        transfer.addView(status);
        bytes = skin.label("", 0xFF8D99A3);
        transfer.addView(bytes, skin.below(6));

        progress = skin.progress();
        // Progress is measured in thousandths; render scales completed over total into the range 0
        // to 1000.
        progress.setMax(1_000);
        LinearLayout.LayoutParams bar = skin.below(10);
        bar.height = skin.dp(3);
        transfer.addView(progress, bar);

        controls = new LinearLayout(this);
        pause = skin.secondary("Pause", SteamDownloadService::pause);
        resume = skin.secondary("Resume", () -> start(false, true));
        discard = skin.secondary("Discard", this::discard);
        // The three buttons share the row equally, each with zero width and weight 1; only the
        // second and third get an 8 dp gap on the left.
        for (Button control : new Button[] {pause, resume, discard}) {
            LinearLayout.LayoutParams split = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (controls.getChildCount() > 0) {
                split.leftMargin = skin.dp(8);
            }
            controls.addView(control, split);
        }
        transfer.addView(controls, skin.below(14));
        collection = skin.secondary("创意工坊合集：审阅与进度", this::openCollection);
        transfer.addView(collection, skin.below(10));
        layout.addView(transfer, skin.below(20));

        guard = skin.panel(skin.accent);
        guard.addView(skin.label("Steam 守卫", skin.accent));
        authPrompt = skin.text("", 14, 0xFFE6EAED);
        guard.addView(authPrompt, skin.below(4));
        LinearLayout codeRow = new LinearLayout(this);
        code = skin.input("Code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // With saving disabled, a typed Guard code is not restored when the activity is recreated.
        code.setSaveEnabled(false);
        codeRow.addView(code, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        sendCode =
                skin.primary(
                        "Submit",
                        () -> {
                            // The code is submitted exactly as typed, and the field is cleared
                            // right after the call.
                            SteamDownloadService.submitCode(code.getText().toString());
                            code.setText("");
                        });
        sendCode.setMinHeight(skin.dp(44));
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        submitParams.leftMargin = skin.dp(8);
        codeRow.addView(sendCode, submitParams);
        guard.addView(codeRow, skin.below(12));
        layout.addView(guard, skin.below(12));

        layout.addView(skin.section("Account"), skin.below(28));
        SteamCredentialStore saved = new SteamCredentialStore(this);
        username = field(layout, "账号名称", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        username.setText(saved.username());
        password = field(layout, "Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        remember = skin.check("在此设备上记住 Steam 登录");
        // The box starts checked exactly when the store holds a non-empty username.
        remember.setChecked(!saved.username().isEmpty());
        layout.addView(remember, skin.below(10));
        layout.addView(
                skin.text(
                        "在此保存 Steam 登录信息以加入服务器。仅输入账号信息不会让你登录。",
                        12.5f, 0xFF8D99A3), skin.below(8));
        signIn = skin.primary("登录以进行多人游戏", this::signIn);
        layout.addView(signIn, skin.below(12));
        account = skin.text("", 13, 0xFF8D99A3);
        layout.addView(account, skin.below(8));
        signout =
                skin.link(
                        "忘记已保存的账号",
                        () -> {
                            // Clears the stored credentials and the service's sign-in message,
                            // then empties the fields. The confirmation goes into error, so it
                            // shows on the next render tick.
                            new SteamCredentialStore(this).clear();
                            SteamDownloadService.clearSignInMessage();
                            username.setText("");
                            password.setText("");
                            remember.setChecked(false);
                            error = "已保存的 Steam 账号已移除。";
                        });
        LinearLayout.LayoutParams signOutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        signOutParams.leftMargin = -skin.dp(8);
        layout.addView(signout, signOutParams);

        layout.addView(skin.section("Game"), skin.below(24));
        layout.addView(skin.label("Title", 0xFF8D99A3), skin.below(14));
        List<String> names = new ArrayList<String>();
        for (GameContentProfile profile : profiles) {
            names.add(profile.displayName);
        }
        games = skin.spinner(names);
        layout.addView(games, skin.below(6));
        // The precedence is the intent's profile extra, then the stored profile preference, then
        // the DEFAULT profile's id. If no id matches, the spinner keeps its initial position; if
        // ids repeat, the last match wins.
        String selected =
                getIntent().getStringExtra("profile");
        if (selected == null) {
            selected =
                    SteamDownloadService.prefs(this)
                            .getString("profile", GameContentProfile.DEFAULT.id);
        }
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).id.equals(selected)) {
                games.setSelection(i);
            }
        }

        layout.addView(skin.label("Language", 0xFF8D99A3), skin.below(14));
        languages = skin.spinner(SteamLanguages.downloadNames());
        layout.addView(languages, skin.below(6));
        String language = SteamDownloadService.prefs(this).getString("language", "english");
        // Assumes spinner position i matches SteamLanguages.KEYS[i], which start() also relies on
        // when it reads the key back. The stored language defaults to "english".
        for (int i = 0; i < 14; ++i) {
            if (SteamLanguages.KEYS[i].equals(language)) {
                languages.setSelection(i);
            }
        }

        gameDownload = skin.primary("下载所选游戏", () -> start(false, false));
        layout.addView(gameDownload, skin.below(18));

        layout.addView(skin.section("Steam 创意工坊"), skin.below(32));
        CheckBox packed = skin.check("保持附加内容打包");
        packed.setChecked(SteamDownloadService.packedAddons(this));
        packed.setOnCheckedChangeListener(
                (button, isChecked) -> {
                    // The revert in the failure branch below fires this listener again. This check
                    // stops that second call, and any change that already equals the stored value,
                    // from saving again.
                    if (isChecked == SteamDownloadService.packedAddons(this)) {
                        return;
                    }
                    // If the save fails, a toast is shown and the box is reset to the value
                    // actually stored.
                    if (!SteamDownloadService.setPackedAddons(this, isChecked)) {
                        Toast.makeText(this, "无法保存附加内容设置", Toast.LENGTH_LONG).show();
                        button.setChecked(SteamDownloadService.packedAddons(this));
                    }
                });
        layout.addView(packed, skin.below(12));
        layout.addView(
                skin.text(
                        "新的 Garry's Mod 创意工坊 安装和服务器下载使用压缩包。关闭则以解包形式安装。"
                                + "2 GiB 及以上的附加内容使用解包。已有安装保持当前格式。",
                        12.5f, 0xFF8D99A3), skin.below(6));
        // The browser is started with request code 731, which onActivityResult checks. The
        // workshop field is only read when the button is clicked, after it has been assigned
        // below.
        layout.addView(
                skin.secondary(
                        "浏览 Garry's Mod 创意工坊",
                        () ->
                                startActivityForResult(
                                        new Intent(this, WorkshopBrowserActivity.class)
                                                .putExtra(
                                                        "franchise",
                                                        franchise)
                                                .putExtra(
                                                        "workshop_page",
                                                        WorkshopLinks.itemPage(
                                                                workshop.getText().toString())),
                                731)),
                skin.below(12));

        workshop =
                field(
                        layout,
                        "项目或合集",
                        "ID 或 URL",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // After recreation the text comes from the saved state; on a fresh start it comes from the
        // stored workshop preference.
        workshop.setText(
                state == null
                        ? SteamDownloadService.prefs(this).getString("workshop", "")
                        : state.getString("workshop", ""));
        layout.addView(
                skin.text(
                        "浏览上方的 创意工坊，或粘贴项目/收藏的 URL 或 ID。Garry's Mod 的项目"
                                + "会安装到 garrysmod/addons，无需 Steam 账户（账户留空即可）；"
                                + "其他游戏的项目会放入 custom/。收藏会列在最前面，方便你查看其大小并选择下载内容。",
                        12.5f, 0xFF8D99A3), skin.below(8));

        workshopDownload = skin.secondary("下载创意工坊模组", () -> start(true, false));
        layout.addView(workshopDownload, skin.below(12));
        layout.addView(skin.rule(), skin.hairline(32));
        layout.addView(
                skin.row(
                        "打开模组管理器",
                        null,
                        null,
                        () ->
                                startActivity(
                                        new Intent(this, ModManagerActivity.class)
                                                .putExtra(
                                                        "franchise",
                                                        franchise))));
        // Only on first creation, so recreating the activity does not restart a download from the
        // same launch intent.
        if (state == null) {
            acceptWorkshopItem(getIntent());
        }
    }

    /** A Workshop item passed in the intent fills the field and starts its download. */
    private void acceptWorkshopItem(Intent launch) {
        // Intents without a workshop_item extra are ignored.
        String share = launch.getStringExtra("workshop_item");
        if (share == null) {
            return;
        }
        try {
            // The parsed id is written back as unsigned decimal, so a 64-bit id with its high bit
            // set appears as a positive number. A parse failure becomes the error text instead of
            // a download.
            workshop.setText(Long.toUnsignedString(SteamFiles.workshopId(share)));
            start(true, false);
        } catch (IllegalArgumentException error) {
            this.error = "无效的创意工坊项目 ID";
            render();
        }
        // Posting waits for layout, so the panel has real width and height. The panel is scrolled
        // into view on both the success and the error path, so the result is visible either way.
        transfer.post(
                () ->
                        transfer.requestRectangleOnScreen(
                                new Rect(0, 0, transfer.getWidth(), transfer.getHeight()),
                                false));
    }

    /** An item picked in the Workshop browser is taken like a launch intent. */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful result with data from the browser launch (request 731) is handled like
        // a launch intent.
        if (request == 731 && result == RESULT_OK && data != null) {
            acceptWorkshopItem(data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The field's automatic saving is switched off in field(), so its text is saved here by
        // hand and read back in onCreate.
        state.putString("workshop", workshop.getText().toString());
        super.onSaveInstanceState(state);
    }

    /**
     * Adds a grey label and an input below it. Automatic state saving is disabled so that
     * sensitive text such as the password is never restored.
     */
    private EditText field(LinearLayout layout, String title, String hint, int inputType) {
        layout.addView(skin.label(title, 0xFF8D99A3), skin.below(14));
        EditText field = skin.input(hint, inputType);
        field.setSaveEnabled(false);
        layout.addView(field, skin.below(6));
        return field;
    }

    /**
     * addon picks a Workshop download rather than a game download. resume takes the profile from
     * the stored preference instead of the spinner. For example, the Resume button calls
     * start(false, true): the profile comes from preferences (defaulting to empty) and the
     * collection is empty.
     */
    private void start(boolean addon, boolean resume) {
        error = null;
        try {
            String profile =
                    resume
                            ? SteamDownloadService.prefs(this).getString("profile", "")
                            : profiles.get(games.getSelectedItemPosition()).id;
            // Game downloads pass an empty collection, so the Workshop field only matters for
            // addon downloads.
            String collection = addon ? workshop.getText().toString().trim() : "";
            SteamDownloadService.Credentials credentials =
                    new SteamDownloadService.Credentials(
                            username.getText().toString().trim(),
                            password.getText().toString(),
                            remember.isChecked());
            SteamDownloadService.start(
                    this,
                    profile,
                    collection,
                    SteamLanguages.KEYS[languages.getSelectedItemPosition()],
                    credentials,
                    resume);
            // The password is cleared only after the service accepts the request; if it throws,
            // the password stays in the field for another try.
            password.setText("");
            // Notification permission is a runtime grant only from Android 13 (TIRAMISU). Request
            // code 9 is not handled by this activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, 9);
            }
        } catch (Exception exception) {
            // If the exception has no message, error stays null, and render shows the service
            // status instead.
            error = exception.getMessage();
        }
        render();
    }

    /**
     * Does the same as start, including password clearing and the notification request, but only
     * signs in.
     */
    private void signIn() {
        error = null;
        try {
            SteamDownloadService.signIn(
                    this,
                    new SteamDownloadService.Credentials(
                            username.getText().toString().trim(),
                            password.getText().toString(),
                            remember.isChecked()));
            password.setText("");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, 9);
            }
        } catch (Exception exception) {
            error = exception.getMessage();
        }
        render();
    }

    private void openCollection() {
        startActivity(
                new Intent(this, WorkshopQueueActivity.class)
                        .putExtra("franchise", franchise));
    }

    /**
     * Unlike start, discard reports back through a callback. The parameter named error shadows the
     * field, hence this.error.
     */
    private void discard() {
        error = null;
        SteamDownloadService.discard(
                this,
                error -> {
                    this.error = error;
                    // The callback can arrive after the activity is gone, so render is skipped
                    // then.
                    if (!isDestroyed()) {
                        render();
                    }
                });
        // Renders at once so the discarding state shows before the next tick.
        render();
    }

    private void render() {
        boolean active = SteamDownloadService.active();
        boolean discarding = SteamDownloadService.discarding();
        boolean busy = active || discarding;
        boolean activating = SteamDownloadService.activationPending(this);
        SharedPreferences prefs = SteamDownloadService.prefs(this);
        // With no stored token there is nothing to resume or discard.
        boolean terminal = prefs.getString("token", "").isEmpty();
        String state = prefs.getString("state", "idle");

        // Downloads are also blocked while activation is pending; sign-in is blocked only while
        // busy.
        gameDownload.setEnabled(!busy && !activating);
        signIn.setEnabled(!busy);
        workshopDownload.setEnabled(!busy && !activating);
        // Resume and Discard need an idle service, a stored token and a state other than complete.
        resume.setEnabled(!busy && !terminal && !state.equals("complete"));
        discard.setEnabled(!busy && !terminal && !state.equals("complete"));
        pause.setEnabled(SteamDownloadService.canPause());
        // The Pause button becomes a cancel button while sign-in is in progress.
        pause.setText(SteamDownloadService.signingIn() ? "取消登录" : "Pause");
        signout.setEnabled(!busy);
        games.setEnabled(!busy);
        languages.setEnabled(!busy);
        username.setEnabled(!busy);
        password.setEnabled(!busy);
        workshop.setEnabled(!busy);
        remember.setEnabled(!busy);
        String signedIn = SteamDownloadService.signInMessage();
        // A message from the service takes priority; otherwise the text says whether a session is
        // saved on the device.
        account.setText(
                signedIn.isEmpty()
                        ? new SteamCredentialStore(this).hasSavedSession()
                                ? "Steam 登录已保存到此设备。"
                                : "此设备上未保存任何 Steam 登录信息。"
                        : signedIn);

        String prompt = SteamDownloadService.challenge();
        authPrompt.setText(prompt);
        // The Guard panel shows only while the service has a non-empty challenge text.
        guard.setVisibility(prompt.isEmpty() ? View.GONE : View.VISIBLE);
        access.setVisibility(LocalFolder.hasAccess(this) ? View.GONE : View.VISIBLE);
        // The error text takes priority, then the discarding notice, then the service's own
        // status.
        status.setText(error != null ? error : discarding ? "正在移除未完成的下载…" : SteamDownloadService.status(this));
        // The panel colour follows the same priority: error, then accent while busy, then the
        // complete colour, else neutral.
        Skin.mark(
                transfer,
                error != null
                        ? 0xFFE8604F
                        : busy
                                ? skin.accent
                                : state.equals("complete") ? 0xFF86C96F : 0xFF5B666F);

        long completed = SteamDownloadService.completed(this);
        long total = SteamDownloadService.total(this);
        // Indeterminate only while a transfer is active and the total is still zero.
        progress.setIndeterminate(active && total == 0);
        // Computed in double to avoid long overflow, and capped at 1000. For example, 536870912 of
        // 2147483648 bytes gives 536870912 * 1000 / 2147483648 = 250.
        progress.setProgress(
                total == 0 ? 0 : (int) Math.min(1_000.0, completed * 1_000.0 / total));
        progress.setVisibility(active || total > 0 ? View.VISIBLE : View.GONE);
        // The divisor is 2^30, so 1610612736 bytes shows as 1.50. Locale.ROOT keeps the decimal
        // point fixed whatever the device locale is.
        bytes.setText(
                total != 0
                        ? String.format(
                                Locale.ROOT,
                                "%.2f / %.2f GiB 已验证",
                                completed / 1_073_741_824d,
                                total / 1_073_741_824d)
                        : "");
        bytes.setVisibility(total != 0 ? View.VISIBLE : View.GONE);
        // Must come after the setEnabled calls above; the row hides only when all three buttons
        // are disabled.
        controls.setVisibility(
                pause.isEnabled() || resume.isEnabled() || discard.isEnabled()
                ? View.VISIBLE
                : View.GONE);
        collection.setVisibility(
                SteamDownloadService.hasQueue(this)
                        || SteamDownloadService.awaitingSelection()
                        ? View.VISIBLE
                        : View.GONE);

        String token = SteamDownloadService.prefs(this).getString("token", "");
        // Opens the review once per token. For example, if token A is awaiting selection, the
        // review opens and reviewOpened becomes A. Later ticks with token A skip it, and a new
        // token opens it again.
        if (SteamDownloadService.awaitingSelection() && !token.equals(reviewOpened)) {
            reviewOpened = token;
            openCollection();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than called, so the first render runs on the next pass of the main loop.
        ui.post(refresh);
    }

    @Override
    public void onPause() {
        // Stops the refresh loop so render does not run while the screen is not in front.
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clears the secret fields. Passing null removes every pending callback and message on
        // this handler, including any queued refresh.
        password.setText("");
        code.setText("");
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
