/*
 * Hosts the SDL-driven game. onCreate resolves the profile and optional mod, prepares storage and
 * sets process environment variables, then builds the arguments that SDL passes to
 * LauncherMainAndroid in the launcher library. Any setup failure sends the user back to
 * LauncherActivity with the error message instead of starting SDL. Later lifecycle callbacks pass
 * foreground, addon and memory signals to native code, guarded by mBrokenLibraries and
 * UnsatisfiedLinkError. The public helpers turn requests from the game into activity starts on the
 * UI thread, and the storage lease taken first is held until onDestroy or the failure path.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.fennotro.platform.GModServerDirectory;
import com.fennotro.platform.GModSteamAuth;
import com.fennotro.platform.GModWebView;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLActivity;

public final class GameActivity extends SDLActivity {
    private static final String TAG = "GDroid";
    static private native void nativeCheckAddons();
    static private native void nativeSetForeground(boolean foreground);
    static private native void nativeTrimMemory(int level);
    /**
     * Set in onCreate before super.onCreate, so it is ready when SDL asks getArguments for the
     * command line.
     */
    private String[] arguments;
    /**
     * Storage lock held for the activity's lifetime and closed on the failure path or in
     * onDestroy.
     */
    private Storage.Lease lease;
    @Override public String[] getLibraries() {
        return new String[]{"SDL2", "launcher"};
    }
    @Override public String getMainFunction() { return "LauncherMainAndroid"; }
    @Override public String[] getArguments() { return arguments; }
    @Override public void onCreate(Bundle state) {
        // A missing extra and an id that forId rejects both fall back to DEFAULT.
        String profileId = getIntent().getStringExtra("profile");
        GameContentProfile profile = profileId == null
            ? GameContentProfile.DEFAULT : GameContentProfile.forId(profileId);
        if (profile == null) profile = GameContentProfile.DEFAULT;
        try {
            // The lock is taken before any content or user directory is recovered or read.
            lease = Storage.lock(this);
            Storage.recoverContent(this);
            String modPath = getIntent().getStringExtra("mod_path");
            GameMod mod = modPath == null ? null : GameMod.read(new File(modPath));
            RuntimeAssets.prepare(this, profile, mod);
            // A mod gets its own user directory under the storage root; otherwise the profile's
            // user directory is used.
            File game = mod == null
                ? Storage.user(this, profile) : mod.userDirectory(Storage.root(this), profile);
            Storage.recoverUser(game);
            if (Storage.customContent(this, profile.id) != null) {
                GameFolder.check(profile, Storage.content(this, profile));
            }
            // The thrown message reaches the launcher through the catch block below.
            if (!Storage.ready(this, profile)) {
                throw new IOException("请先从启动器安装或导入" + profile.displayName
                    + " 请先从启动器。");
            }
            File content = game.getParentFile();
            String lib = getApplicationInfo().nativeLibraryDir;
            File engineContent = Storage.engineContent(this, profile);
            File runtimeVpk = RuntimeAssets.runtime(this);
            // Os.setenv with overwrite set to true changes this process's environment, where
            // native code started by super.onCreate can read it. Both data paths point at the
            // parent of the user directory.
            Os.setenv("APP_DATA_PATH", content.getAbsolutePath(), true);
            Os.setenv("VALVE_GAME_PATH", game.getParentFile().getAbsolutePath(), true);
            Os.setenv("APP_LIB_PATH", lib, true);
            Os.setenv("APP_MOD_LIB", lib, true);
            Os.setenv("SOURCEVR_GAME", profile.gameDir, true);
            Os.setenv("SOURCE_GAME", profile.gameDir, true);
            Os.setenv("SOURCEVR_SHARED_CONTENT_PATH", engineContent.getAbsolutePath(), true);
            Os.setenv("SOURCEVR_WRITE_GAME_PATH", game.getAbsolutePath(), true);
            Os.setenv("EXTRAS_VPK_PATH", runtimeVpk.getAbsolutePath(), true);
            Os.setenv("LANG", "en_US.UTF-8", true);
            Os.setenv("SDL_ANDROID_TRAP_BACK_BUTTON", "1", true);
            Os.setenv("TMPDIR", getCacheDir().getAbsolutePath(), true);
            Os.setenv("SQLITE_TMPDIR", getCacheDir().getAbsolutePath(), true);
            CrashReporter.exportEnvironment(this);
            // 高度设置不超过屏幕短边；宽度按屏幕长宽比推算，取偶数且至少 640。
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            Point screen = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(screen);
            int longSide = Math.max(screen.x, screen.y);
            int shortSide = Math.max(1, Math.min(screen.x, screen.y));
            // Example: a 2400x1080 screen with the default height of 720 gives 2400*720/1080 =
            // 1600, which is already even, so the game launches at 1600x720. shortSide is clamped
            // to 1 so the division never divides by zero.
            int height = Math.min(shortSide, settings.getInt("height", 720));
            int width = Math.max(640, longSide * height / shortSide / 2 * 2);
            String action = getIntent().getStringExtra("action");
            String target = getIntent().getStringExtra("target");
            boolean videoConfig = new File(game, "videoconfig_android.cfg").isFile();
            int heap = LaunchArguments.heapSizeMB(this);
            // Extra arguments come from "launch_args" for the base game, or from a key built from
            // the profile id and mod id when a mod runs, and default to empty.
            arguments = LaunchArguments.build(profile, width, height, action, target,
                settings.getString(mod == null ? "launch_args"
                    : "mod_launch_args_" + profile.id + "_" + mod.id,
                    ""), videoConfig, heap);
            if (GameContentProfile.GARRYSMOD_ID.equals(profile.id)) {
                arguments = LaunchArguments.withExtra(arguments,
                    LaunchArguments.gameToggleArgs(
                        settings.getBoolean("gmod_npc_walkthrough", false),
                        settings.getBoolean("gmod_walk_anim", false),
                        settings.getBoolean("gmod_mute_failed_grab", false)));
            }
            if (GameContentProfile.GARRYSMOD_ID.equals(profile.id)) {
                PlayerProfile.Snapshot player = PlayerProfile.compute(this);
                // The flag is true only when cfg/android_player_name.cfg exists and is non-empty,
                // because File.length returns 0 for a missing file.
                arguments = LaunchArguments.withPlayerName(arguments, player.execName,
                    new File(game, "cfg/android_player_name.cfg").length() > 0L);
                arguments = LaunchArguments.withLanguage(arguments, player.language);
                PlayerProfile.languageApplied(game, player.language);
            }
            // 游戏运行期间保持屏幕常亮。
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception error) {
            // Every failure above ends here: the launcher comes forward with the message, the
            // lease is released, and the method returns without calling super.onCreate, so SDL
            // never starts.
            Log.e(TAG, "启动失败", error);
            Intent launcher = new Intent(this, LauncherActivity.class);
            launcher.putExtra("error", error.getMessage());
            launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launcher);
            if (lease != null) try { lease.close(); } catch (IOException ignore) {}
            finish();
            CrashReporter.exitNormally(this);
            return;
        }
        GModWebView.initialize(this);
        // 按需准备 Steam 运行时，并提供已保存的身份。
        Context appContext = getApplicationContext();
        // The provider captures only the application context and prepares the Steam runtime on
        // each call before reading the saved identity. Both services below share it.
        GModServerDirectory.IdentityProvider steamIdentity = () -> {
            SteamRuntime.prepare(appContext);
            return SteamIdentityProvider.savedIdentity(appContext);
        };
        GModServerDirectory.initialize(steamIdentity);
        GModSteamAuth.initialize(steamIdentity);
        // Called last, so every field, environment variable and service above is set before SDL
        // starts.
        super.onCreate(state);
    }

    /**
     * Skipped when the native libraries failed to load or the activity is finishing.
     */
    private void sendEscape(boolean pressed) {
        if (!mBrokenLibraries && !isFinishing()) {
            if (pressed) onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
            else onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
        }
    }

    // 非鼠标来源的返回键改为向游戏注入 Escape。
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back from any non-mouse source becomes an Escape press on the first down event and a
        // release on up. Repeats and other actions are swallowed, and returning true stops the
        // system from handling it as Back. Mouse back events go to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && (event.getSource() & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                sendEscape(true);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                sendEscape(false);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Sends a full press and release so the game sees one Escape.
        sendEscape(true);
        sendEscape(false);
    }

    public void openGModAddons() {
        runOnUiThread(() -> startActivity(new Intent(this, ModManagerActivity.class)
            .putExtra("in_game", true)));
    }

    public void openGModURL(String url) {
        // Only http and https links, compared without regard to case, are opened, and a null url
        // or scheme returns silently. If no app can open the link, the RuntimeException is shown
        // as a toast instead.
        if (url == null) return;
        Uri address = Uri.parse(url);
        String scheme = address.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return;
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, address));
            } catch (RuntimeException unavailable) {
                Toast.makeText(this, "没有可用的浏览器打开此链接。", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void uninstallGModAddon(String installedPath) {
        if (installedPath == null) return;
        // Strips one leading addons/ or addons_disabled/ prefix, then accepts only a single path
        // segment. Example: "addons/foo" becomes "foo", while "addons/foo/bar", ".." and an empty
        // name are dropped.
        String directory = installedPath;
        if (directory.startsWith("addons/")) directory = directory.substring("addons/".length());
        else if (directory.startsWith("addons_disabled/")) {
            directory = directory.substring("addons_disabled/".length());
        }
        if (directory.isEmpty() || directory.equals(".") || directory.equals("..")
                || directory.contains("/") || directory.contains("\\")) return;
        String requested = directory;
        runOnUiThread(() -> startActivity(new Intent(this, ModManagerActivity.class)
            .putExtra("in_game", true)
            .putExtra("remove_addon", requested)));
    }

    public void scanScreenshot(String path) {
        // Indexing failures are logged and never thrown back to the caller.
        try {
            GameMedia.scanScreenshot(this, path, null);
        } catch (RuntimeException error) {
            Log.w(TAG, "无法请求为以下内容建立相册索引" + path, error);
        }
    }

    /**
     * If the native method is not linked, the UnsatisfiedLinkError is caught and logged rather
     * than thrown.
     */
    private void setDiagnosticForeground(boolean foreground) {
        if (mBrokenLibraries) return;
        try {
            nativeSetForeground(foreground);
        } catch (UnsatisfiedLinkError ignore) {
            Log.w(TAG, "帧看门狗库未加载");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Marked foreground after super.onResume, and then native code rechecks addons.
        setDiagnosticForeground(true);
        if (mBrokenLibraries) return;
        try {
            nativeCheckAddons();
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "nativeCheckAddons：原生库未加载");
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, in reverse order to onResume.
        setDiagnosticForeground(false);
        super.onPause();
    }

    @Override public void onStop() { GModWebView.setForeground(false); super.onStop(); }
    @Override public void onStart() { super.onStart(); GModWebView.setForeground(true); }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (mBrokenLibraries) return;
        try {
            nativeTrimMemory(level);
        } catch (UnsatisfiedLinkError ignore) {
            Log.w(TAG, "onTrimMemory(" + level + "）：原生库未加载");
        }
    }

    @Override public void onDestroy() {
        // Web and Steam services shut down before super.onDestroy, and the lease is released only
        // after it returns.
        GModWebView.shutdown(this);
        GModServerDirectory.shutdown();
        GModSteamAuth.shutdown();
        setDiagnosticForeground(false);
        super.onDestroy();
        if (lease != null) try { lease.close(); } catch (IOException ignore) {}
        CrashReporter.exitNormally(this);
    }
}
