/*
 * Keeps one app update's progress as a state machine that the screens, the launcher prompt, the
 * download service and the install receiver share through the single instance from get. State,
 * candidate, progress and error are guarded by the instance's lock, and each change goes through
 * set, which notifies listeners on the main thread. Checks and installer staging run on one daemon
 * worker thread; the download runs on the caller's thread in runDownload. The candidate and the
 * installer session with its token persist in the "updates" preferences, so the constructor can
 * rebuild the state after a restart.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * 应用更新：检查最新发布版本（UpdateRelease），由 UpdateDownloadService 下载（UpdateDownload），
 * 再交给 UpdateInstaller 安装。状态保存在 {@code updates} 偏好中，监听者在主线程收到变化。
 */
final class UpdateManager {
    /**
     * IDLE is the starting state and what clearSession leaves when no APK remains; FAILED carries
     * its message in error.
     */
    enum State { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, READY, INSTALLING, FAILED }

    interface Listener { void changed(); }

    /** Reads the latest release's JSON. */
    interface Fetch { String latest() throws IOException; }

    /** What the screens show; a copy, so it never changes under them. */
    static final class Snapshot {
        final State state;
        final UpdateRelease.Candidate candidate;
        final long downloaded;
        final String error;
        final long checkedAt;

        Snapshot(State state, UpdateRelease.Candidate candidate, long downloaded, String error, long checkedAt) {
            this.state = state;
            this.candidate = candidate;
            this.downloaded = downloaded;
            this.error = error;
            this.checkedAt = checkedAt;
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    static final long AUTOMATIC_INTERVAL_MS = 24L * 60 * 60 * 1000;
    /**
     * 1 MiB, the byte limit passed to the release read.
     */
    private static final int RELEASE_LIMIT = 1024 * 1024;
    private static UpdateManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GDroid-updates");
        t.setDaemon(true);
        return t;
    });
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Package-visible so other sources can replace the network ones; check and runDownload call
     * them off the main thread.
     */
    Fetch fetch = () -> UpdateHttp.text(UpdateHttp.read(UpdateRelease.API, RELEASE_LIMIT));
    UpdateDownload.ConnectionFactory connections = UpdateHttp::open;
    private State state = State.IDLE;
    private UpdateRelease.Candidate candidate;
    /**
     * announced is the uptime in milliseconds of the last progress report passed on, used to
     * throttle reports.
     */
    private long downloaded, announced;
    private String error;
    /**
     * Volatile because cancel comes from the UI thread while the download thread polls isCanceled.
     */
    private volatile boolean canceled;

    private UpdateManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        try {
            String stored = prefs.getString("candidate", null);
            if (stored != null) candidate = UpdateRelease.Candidate.decode(stored);
        } catch (JSONException | IOException stale) {
            prefs.edit().remove("candidate").apply();
        }
        // A stored candidate no newer than the running version has been installed, so its APK and
        // record are removed.
        if (candidate != null && !candidate.newerThan(currentVersion())) {
            // Installed by now: its APK and record go.
            UpdateDownload.apk(directory(), candidate).delete();
            prefs.edit().remove("candidate").apply();
            candidate = null;
        }
        // A kept candidate is READY when its APK is on disk, otherwise AVAILABLE.
        if (candidate != null) state = UpdateDownload.apk(directory(), candidate).isFile() ? State.READY : State.AVAILABLE;
        // The session is stored as "id/token"; the installer is asked about the id before the
        // slash, and a live session overrides READY or AVAILABLE with INSTALLING.
        String session = prefs.getString("session", "");
        // A session the installer no longer holds ended unheard (or under the old version): it blocks nothing.
        if (!session.isEmpty() && context.getPackageManager().getPackageInstaller()
                .getSessionInfo(Integer.parseInt(session.split("/")[0])) != null) state = State.INSTALLING;
        else prefs.edit().remove("session").apply();
    }

    /**
     * Keeps the application context, so an activity passed in is not held by the singleton.
     */
    static synchronized UpdateManager get(Context context) {
        if (instance == null) instance = new UpdateManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Duplicates are skipped, so a screen that listens on every resume is called once per change.
     */
    void listen(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void unlisten(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * checkedAt is read from preferences on each call and stays 0 until a check succeeds.
     */
    synchronized Snapshot snapshot() {
        return new Snapshot(state, candidate, downloaded, error, prefs.getLong("checked", 0));
    }

    /**
     * Fields change under the lock; listeners run later on the main thread and read the state
     * through snapshot.
     */
    private void set(State next, String message) {
        synchronized (this) {
            state = next;
            error = message;
        }
        main.post(() -> {
            for (Listener listener : listeners) listener.changed();
        });
    }

    /** Whether the launcher checks by itself. */
    boolean automatic() {
        return prefs.getBoolean("automatic", true);
    }

    void setAutomatic(boolean on) {
        prefs.edit().putBoolean("automatic", on).apply();
    }

    /** A check once a day while automatic checks are on and nothing else runs. */
    void checkAutomatic() {
        // With nothing stored, checked is 0, so the first call checks at once; check still refuses
        // while other work runs.
        if (automatic() && System.currentTimeMillis() - prefs.getLong("checked", 0) >= AUTOMATIC_INTERVAL_MS) check();
    }

    /** The launcher tells of an update when it checks by itself, or once a download has begun. */
    static boolean announces(boolean automatic, Snapshot snapshot) {
        // A candidate is announced when checks are automatic or the state is anything but
        // AVAILABLE, and INSTALLING always announces; with manual checks and state AVAILABLE the
        // result is false.
        return snapshot.candidate != null && (automatic || snapshot.state != State.AVAILABLE)
                || snapshot.state == State.INSTALLING;
    }

    synchronized boolean installing() {
        return state == State.INSTALLING;
    }

    /**
     * Empty when the package cannot be found; candidates are compared against this string.
     */
    String currentVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The variant this build is, as UpdateInstaller checks it. */
    String abi() {
        // Empty when the application has no meta-data or no value under that key.
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString(UpdateRelease.ABI_METADATA, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    File directory() {
        return new File(context.getFilesDir(), "updates");
    }

    void check() {
        synchronized (this) {
            // Refused while a check, download or install runs, since a check replaces the
            // candidate those rely on.
            if (state == State.CHECKING || state == State.DOWNLOADING || state == State.INSTALLING) return;
        }
        set(State.CHECKING, null);
        worker.execute(() -> {
            try {
                // A null result means nothing is offered and becomes UP_TO_DATE.
                UpdateRelease.Candidate found = new UpdateRelease(fetch.latest()).select(abi(), currentVersion());
                synchronized (this) {
                    candidate = found;
                }
                // Putting a null string removes the key, so an up-to-date result also forgets the
                // stored candidate.
                prefs.edit().putLong("checked", System.currentTimeMillis())
                        .putString("candidate", found == null ? null : found.encode()).apply();
                // Files of a release that this check no longer offers go.
                File[] files = directory().listFiles();
                // Only files named with the found candidate's sha256 and a dot survive; with no
                // candidate the directory is emptied.
                if (files != null) for (File file : files)
                    if (found == null || !file.getName().startsWith(found.sha256 + ".")) file.delete();
                set(found == null ? State.UP_TO_DATE : UpdateDownload.apk(directory(), found).isFile()
                        ? State.READY : State.AVAILABLE, null);
            } catch (IOException | JSONException | RuntimeException e) {
                set(State.FAILED, e.getMessage());
            }
        });
    }

    /** Starts the download service for the update found. */
    void download() {
        synchronized (this) {
            // Resetting canceled under the lock keeps an earlier cancel from stopping this
            // download.
            if (candidate == null || state == State.DOWNLOADING || state == State.INSTALLING) return;
            canceled = false;
            downloaded = 0;
        }
        set(State.DOWNLOADING, null);
        // runDownload then runs on the service's thread; a service started this way must promote
        // itself to the foreground soon after.
        context.startForegroundService(new Intent(context, UpdateDownloadService.class));
    }

    /** The download itself, on the service's thread; returns the verified APK. */
    File runDownload(UpdateDownload.Progress progress) throws IOException {
        UpdateRelease.Candidate wanted;
        synchronized (this) {
            // The candidate is read once under the lock and used for the whole download.
            wanted = candidate;
        }
        try {
            File apk = UpdateDownload.downloadWithRetries(directory(), wanted, connections, this::isCanceled,
                    (bytes, verifying) -> {
                        long now = SystemClock.uptimeMillis();
                        synchronized (this) {
                            downloaded = bytes;
                            // Screens and the notification hear of progress twice a second at most.
                            if (!verifying && now - announced < 500) return;
                            announced = now;
                        }
                        progress.update(bytes, verifying);
                        set(State.DOWNLOADING, null);
                    }, Thread::sleep);
            set(State.READY, null);
            return apk;
        } catch (IOException | RuntimeException e) {
            set(canceled ? State.AVAILABLE : State.FAILED, canceled ? null : e.getMessage());
            throw e;
        }
    }

    void cancel() {
        // Only raises the flag; the download loop sees it through isCanceled.
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }

    /** Stages the downloaded update in the package installer, off the main thread. */
    void install() {
        UpdateRelease.Candidate wanted;
        synchronized (this) {
            // Only READY may install, so a second tap does nothing while INSTALLING.
            if (state != State.READY) return;
            wanted = candidate;
            canceled = false;
        }
        set(State.INSTALLING, null);
        worker.execute(() -> {
            try {
                // The state stays INSTALLING after staging; clearSession, called by finished on
                // the installer's status, moves it on.
                UpdateInstaller.install(context, this, UpdateDownload.apk(directory(), wanted), wanted);
            } catch (UpdateInstaller.NotNewer upToDate) {
                // When the APK is not newer than what is installed, its file and stored candidate
                // are dropped and the message stays as error with UP_TO_DATE.
                UpdateDownload.apk(directory(), wanted).delete();
                prefs.edit().remove("candidate").apply();
                synchronized (this) {
                    candidate = null;
                }
                set(State.UP_TO_DATE, upToDate.getMessage());
            } catch (IOException | RuntimeException e) {
                set(UpdateDownload.apk(directory(), wanted).isFile() ? State.READY : State.AVAILABLE, e.getMessage());
            }
        });
    }

    /** Remembers the installer session; the token comes back in its status broadcast. */
    String recordSession(int sessionId) {
        // 16 random bytes are digested and cut to 32 characters; commit writes "id/token" before
        // returning, so it is stored before the installer can answer.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String token = UpdateDownload.digest(random).substring(0, 32);
        prefs.edit().putString("session", sessionId + "/" + token).commit();
        return token;
    }

    boolean ownsSession(int sessionId, String token) {
        // A missing session never matches, so nothing is owned once clearSession has run.
        return (sessionId + "/" + token).equals(prefs.getString("session", null));
    }

    void clearSession() {
        // Cleared first, so any later broadcast for this session fails ownsSession.
        prefs.edit().remove("session").commit();
        synchronized (this) {
            // Only INSTALLING moves, to READY when the candidate's APK remains, else IDLE.
            if (state != State.INSTALLING) return;
        }
        set(candidate != null && UpdateDownload.apk(directory(), candidate).isFile() ? State.READY : State.IDLE, null);
    }

    /** An installer status: the session ends, and a failure says why. */
    void finished(String failure) {
        clearSession();
        // The failure is attached to the state clearSession left, for example READY when the APK
        // remains.
        if (failure != null) set(snapshot().state, failure);
    }
}
