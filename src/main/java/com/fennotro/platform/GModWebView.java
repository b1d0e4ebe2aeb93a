/*
 * Renders web pages off-screen and hands their pixels and events to a native engine, which polls
 * for them. Each page gets a virtual display that draws into an ImageReader, with a Presentation
 * on that display hosting a WebView; frames from the reader are copied into straight-alpha RGBA
 * byte arrays that pixels() takes. The public static entry points look up a Page in a shared
 * concurrent map and post their work to the main looper, where all WebView and display state is
 * changed. Events are JSON array strings queued per page and drained by events(). initialize must
 * be given a live Activity before create, and destroy or shutdown frees each page's WebView,
 * display and reader.
 */
package com.fennotro.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 在虚拟显示器上离屏渲染 WebView，向引擎提供像素帧和事件，并注入键鼠输入。 */
public final class GModWebView {
    private static final String ASSETS = "https://gmod-assets.invalid/";
    /**
     * Every WebView call, ImageReader callback and change to Page input state runs through this
     * main-thread handler, which keeps posted operations in order.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Removing a page from this map in destroy is what turns any operation still queued for it
     * into a no-op.
     */
    private static final ConcurrentHashMap<Integer, Page> PAGES = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 so that create can return 0 to mean no page was made.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    /**
     * Held weakly so a finished Activity is not kept alive; volatile because create and shutdown
     * read it from the caller's thread.
     */
    private static volatile WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * setDataDirectorySuffix may be set only once per process and before any WebView exists; the
     * flag stops repeat calls, and the catch covers a WebView that was already created.
     */
    private static boolean dataDirectorySet;

    private GModWebView() {}

    public static void initialize(Activity value) {
        if (!dataDirectorySet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dataDirectorySet = true;
            try { WebView.setDataDirectorySuffix("engine"); } catch (IllegalStateException ignored) {}
        }
        activity = new WeakReference<>(value);
    }

    /** 返回当前的引擎 Activity。 */
    public static Activity owner() { return activity.get(); }

    /** 仅当调用方是当前 Activity 时关闭全部页面。 */
    public static void shutdown(Activity value) {
        // A stale Activity calling late cannot close pages that belong to a newer Activity passed
        // to initialize.
        if (activity.get() != value) return;
        // Removing keys while iterating is allowed on a ConcurrentHashMap; each destroy releases
        // at once on the main thread or waits for the release otherwise.
        for (int id : PAGES.keySet()) destroy(id);
        activity.clear();
    }

    public static int create(int width, int height) { return create(width, height, true); }
    /**
     * Read-only pages have no script bridge and run in loading-page mode, which holds back frames
     * until loadingState commits.
     */
    public static int createReadOnly(int width, int height) { return create(width, height, false, true); }

    public static int create(int width, int height, boolean allowLuaBridge) {
        return create(width, height, allowLuaBridge, false);
    }

    /**
     * Registers the page at once and builds its WebView later on the main thread; since the same
     * handler runs tasks in order, operations posted after this returns see the finished WebView.
     */
    private static int create(int width, int height, boolean allowLuaBridge, boolean internalLoading) {
        final Activity owner = activity.get();
        // Returns 0 with no Activity or a finishing one, which callers can tell apart from real
        // ids starting at 1.
        if (owner == null || owner.isFinishing()) return 0;
        final int id = NEXT.getAndIncrement();
        final Page page = new Page(id, owner);
        PAGES.put(id, page);
        UI.post(() -> {
            // A page destroyed before this task runs is skipped, so no display is created for it.
            if (!PAGES.containsKey(id)) return;
            // On failure the page gets a fatal event and frees what was built, but stays in the
            // map with a null WebView, so later posts ignore it.
            try { page.create(width, height, allowLuaBridge, internalLoading); }
            catch (Throwable error) { page.event("fatal", error.toString()); page.release(); }
        });
        return id;
    }

    /**
     * Numeric command codes from the engine; html passes an empty base so the asset origin is
     * used, key treats any non-zero arg2 as a press, and unknown codes do nothing.
     */
    public static void command(int id, int command, String text, int arg1, int arg2) {
        switch (command) {
            case 0: navigate(id, text); break;
            case 1: html(id, text, ""); break;
            case 2: script(id, text); break;
            case 3: resize(id, arg1, arg2); break;
            case 4: stop(id); break;
            case 5: wheel(id, arg1); break;
            case 6: key(id, arg1, arg2 != 0); break;
            case 7: text(id, text); break;
            case 8: loadingState(id, text); break;
            default: break;
        }
    }

    public static void resize(int id, int width, int height) {
        post(id, page -> page.resize(width, height));
    }

    /** 执行状态脚本；新状态提交到画面后丢弃旧帧并发出 loading-state 事件。 */
    private static void loadingState(int id, String javascript) {
        // Flow: run the script, then wait for a visual-state callback, then for a committed frame,
        // then drop old frames and emit loading-state; each step rechecks the navigation
        // generation captured here.
        post(id, page -> {
            long generation = page.navigation;
            // In loading-page mode frames stop at once and any pending frame is dropped, so the
            // engine never sees the state from before the script.
            if (page.loadingPage) {
                page.awaitingLoadingState = true;
                page.pixels.set(null);
            }
            // Wrapped in an arrow function called at once so the script may use return and its
            // top-level variables stay local.
            String expression = "(()=>{" + javascript + "})()";
            page.web.evaluateJavascript(expression, ignored -> {
                // 信号脚本返回虽然落后于设置命令，但不得重新发布已被覆盖的导航代数。
                if (page.closed || page.web == null || page.navigation != generation) return;
                // The callback fires once the DOM state at this point is ready to be drawn; the
                // generation is passed only as the request id.
                page.web.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long completedGeneration) {
                        if (page.closed || page.web == null || page.navigation != generation) return;
                        Runnable commit = () -> {
                            if (page.closed || page.web == null || page.navigation != generation) return;
                            // 淘汰提交点前已读取的帧；取得图像但未写入字节时必须关闭其句柄。
                            try {
                                Image discarded = page.reader == null ? null : page.reader.acquireLatestImage();
                                if (discarded != null) discarded.close();
                            } catch (IllegalStateException ignored) {}
                            // In loading-page mode the reader drops any image stamped before this
                            // moment.
                            page.minimumFrameNanos = System.nanoTime();
                            // 重置节流时间，使下一帧立即被复制。
                            page.lastFrame = 0;
                            page.pixels.set(null);
                            page.awaitingLoadingState = false;
                            page.event("loading-state");
                            page.web.postInvalidateOnAnimation();
                        };
                        // On Q and later the frame-commit callback runs once, after the next frame
                        // is committed, and the invalidate forces that frame to be drawn.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && page.web.isHardwareAccelerated()) {
                            page.web.getViewTreeObserver().registerFrameCommitCallback(commit);
                            page.web.postInvalidateOnAnimation();
                        } else {
                            // 没有帧提交回调时等待两个 UI 动画周期。
                            page.web.postOnAnimation(() -> page.web.postOnAnimation(commit));
                        }
                    }
                });
            });
        });
    }

    public static void navigate(int id, String url) {
        post(id, page -> {
            String resolved = assetURL(url);
            // Once a page has navigated to the asset origin, bridge messages from any other origin
            // are ignored for the rest of its life.
            if (GModWebAsset.isAssetOrigin(resolved, ASSETS)) page.assetOnly = true;
            // Recorded so onPageStarted can give an about:blank or data: start the address that
            // was asked for.
            page.pendingURL = resolved;
            page.web.loadUrl(resolved);
        });
    }

    public static void html(int id, String html, String baseURL) {
        post(id, page -> {
            String base = baseURL.isEmpty() ? ASSETS : assetURL(baseURL);
            page.pendingURL = base;
            page.web.loadDataWithBaseURL(base,
                    html.replace("asset://", ASSETS), "text/html", "UTF-8", null);
        });
    }

    public static void script(int id, String text) {
        post(id, page -> page.web.evaluateJavascript(text, null));
    }

    public static void stop(int id) { post(id, page -> page.web.stopLoading()); }

    public static void bind(int id, String object, String method) {
        // The key joins object and method with a NUL so each pair is kept once; an empty method
        // only creates the object. Bindings are then injected again.
        post(id, page -> { page.bindings.put(object + '\0' + method, new String[]{object, method}); page.installBindings(); });
    }

    public static void reply(int id, int callback, String argsJSON) {
        // argsJSON is put into the script as-is and is passed to apply, so it must be a JSON
        // array; for example callback 5 with [1,"a"] calls the stored function with 1 and "a" and
        // then removes it.
        script(id, "window.__gmodReply&&window.__gmodReply("+callback+","+argsJSON+");");
    }

    /**
     * Returns at most 128 events per call, oldest first; the rest wait for the next call. An
     * unknown id gives an empty array.
     */
    public static String[] events(int id) {
        Page page = PAGES.get(id);
        if (page == null) return new String[0];
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        while (out.size() < 128) {
            String event = page.events.poll();
            if (event == null) break;
            out.add(event);
        }
        return out.toArray(new String[0]);
    }

    public static byte[] pixels(int id) {
        Page page = PAGES.get(id);
        // getAndSet hands each copied frame out once; null means no new frame since the last call
        // or no such page.
        return page == null ? null : page.pixels.getAndSet(null);
    }

    /**
     * Phase 1 is press, 2 is release, anything else is move; button 3 is a finger, 0 the primary
     * mouse button, 1 and 2 the others.
     */
    public static void pointer(int id, int phase, int x, int y, int button) {
        post(id, page -> {
            if (button == 3) {
                long now = SystemClock.uptimeMillis();
                // All events of one gesture share the down time taken at phase 1.
                if (phase == 1) page.touchDownTime = now;
                MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
                properties.id = 0;
                properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                coords.x = x;
                coords.y = y;
                coords.pressure = 1;
                coords.size = 1;
                int action = phase == 1 ? MotionEvent.ACTION_DOWN : phase == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // One pointer, no meta or button state, unit precision, default device, no edge
                // flags, sent as a touchscreen source.
                MotionEvent event = MotionEvent.obtain(page.touchDownTime, now, action, 1,
                        new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                        0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
                page.web.dispatchTouchEvent(event);
                event.recycle();
                return;
            }
            // 鼠标点击走原生触摸事件，使 Chromium 自己处理命中测试、点击聚焦和滚动。
            page.mouseX = x;
            page.mouseY = y;
            // The primary button goes through native events only while no other button is held;
            // otherwise it joins the DOM path below.
            if (button == 0 && page.otherButtons == 0) {
                long now = SystemClock.uptimeMillis();
                // A move with the button up becomes a hover, so only a real press and release can
                // produce a click.
                int action = phase == 1 ? MotionEvent.ACTION_DOWN
                        : phase == 2 ? MotionEvent.ACTION_UP
                        : page.down ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE;
                if (phase == 1) {
                    page.down = true;
                    page.downTime = now;
                    // Focus is needed so later key events reach the WebView.
                    page.web.requestFocus();
                }
                if (phase == 2) page.down = false;
                // This short form of obtain has no meta state; the source is then changed to
                // mouse.
                MotionEvent event = MotionEvent.obtain(page.downTime, now, action, x, y, 0);
                event.setSource(InputDevice.SOURCE_MOUSE);
                if (action == MotionEvent.ACTION_HOVER_MOVE) {
                    // 普通悬停只交给 Chromium 维护 :hover；只有真实点击序列才能触发 click 和虚拟键盘。
                    page.web.dispatchGenericMotionEvent(event);
                } else {
                    page.web.dispatchTouchEvent(event);
                }
                event.recycle();
                // The 150 ms delay lets the page move focus first; the check drops the result if
                // the page was destroyed or replaced. A focused iframe returns null, so no ime
                // event is sent.
                if (phase == 2) UI.postDelayed(() -> {
                    if (PAGES.get(id) != page || page.web == null) return;
                    page.web.evaluateJavascript(EDITABLE_JS, result -> {
                        // 鼠标松开后检查焦点元素是否可编辑，并通知原生输入法。
                        if ("true".equals(result) || "false".equals(result)) {
                            page.event("ime", "true".equals(result) ? "1" : "0");
                        }
                    });
                }, 150);
                return;
            }
            // 多键或非主键仍使用 DOM 注入，避免一次触摸模拟破坏按钮之间的真实按下节奏。
            int mask = button == 1 ? 2 : button == 2 ? 4 : 1;
            if (phase == 1) { page.otherButtons |= mask; page.web.requestFocus(); }
            if (phase == 2) page.otherButtons &= ~mask;
        // buttons is read after the update, so a mouseup no longer lists the button just released;
        // releasing button 1 also sends contextmenu.
        String name = phase == 1 ? "mousedown" : phase == 2 ? "mouseup" : "mousemove";
        String context = button == 1 && phase == 2
                ? "e.dispatchEvent(new MouseEvent('contextmenu',o));" : "";
        page.web.evaluateJavascript("(()=>{let e=document.elementFromPoint("+x+","+y+");if(e){"
                        + "let o={bubbles:true,cancelable:true,button:"
                        + (button == 1 ? 2 : button==2 ? 1 : 0) + ",buttons:" + page.otherButtons
                        + ",clientX:" + x + ",clientY:" + y + "};"
                        + "e.dispatchEvent(new MouseEvent('" + name + "',o));" + context + "}})()", null);
        });
    }

    public static void wheel(int id, int delta) {
        // Scrolls at the last pointer position, and holding a modifier from key() goes along with
        // the scroll.
        post(id, page -> {
            MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
            pointer.id = 0;
            pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
            MotionEvent.PointerCoords coordinates = new MotionEvent.PointerCoords();
            coordinates.x = page.mouseX;
            coordinates.y = page.mouseY;
            coordinates.setAxisValue(MotionEvent.AXIS_VSCROLL, delta);
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                    new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coordinates},
                    page.keyMeta, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
            page.web.dispatchGenericMotionEvent(event);
            event.recycle();
        });
    }

    public static void key(int id, int physicalKey, boolean down) {
        post(id, page -> {
            page.web.requestFocus();
            // Only Shift, Alt and Ctrl change keyMeta; for example, holding left Shift makes the
            // letter A key map to uppercase in the lookup below.
            int modifier = physicalKey == KeyEvent.KEYCODE_SHIFT_LEFT || physicalKey == KeyEvent.KEYCODE_SHIFT_RIGHT ? KeyEvent.META_SHIFT_ON
                    : physicalKey == KeyEvent.KEYCODE_ALT_LEFT || physicalKey == KeyEvent.KEYCODE_ALT_RIGHT ? KeyEvent.META_ALT_ON
                    : physicalKey == KeyEvent.KEYCODE_CTRL_LEFT || physicalKey == KeyEvent.KEYCODE_CTRL_RIGHT ? KeyEvent.META_CTRL_ON : 0;
            page.keyMeta = down ? page.keyMeta | modifier : page.keyMeta & ~modifier;
            int unicode = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                    .get(physicalKey, page.keyMeta);
            // Codes under 32 (including 0 for no mapping, and 10 for Enter) and any chord with
            // Ctrl or Alt go native; plain printable keys only fire DOM key events.
            if (unicode >= 32 && (page.keyMeta & (KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON)) == 0) {
                // Chromium 原生合成键还会产生默认文本事件；用 DOM 只分发键盘事件，避免输入两次。
                String character = new String(Character.toChars(unicode));
                // Stores whether the page cancelled the keydown, so the text that follows can be
                // dropped by text().
                page.web.evaluateJavascript("(()=>{let e=document.activeElement;if(e)window.__gmodCancelText=!e.dispatchEvent(new KeyboardEvent('" + (down ? "keydown" : "keyup")
                        + "',{key:" + JSONObject.quote(character)
                        + ",bubbles:true,cancelable:true,shiftKey:" + ((page.keyMeta & KeyEvent.META_SHIFT_ON) != 0) + "}));})()", null);
                return;
            }
            long now = SystemClock.uptimeMillis();
            page.web.dispatchKeyEvent(new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                    physicalKey, 0, page.keyMeta));
        });
    }

    /**
     * Drops one text insertion if the page cancelled the key before it, otherwise inserts at the
     * caret of the focused editable.
     */
    public static void text(int id, String value) {
        post(id, page -> page.web.evaluateJavascript(
                "(()=>{if(window.__gmodCancelText){window.__gmodCancelText=false;return;}document.execCommand('insertText',false," + JSONObject.quote(value) + ");})()", null));
    }

    /**
     * The page is looked up when the task runs, so operations for destroyed or failed pages are
     * skipped; runtime errors become error events instead of ending the main thread.
     */
    private static void post(int id, Operation operation) {
        UI.post(() -> {
            Page page = PAGES.get(id);
            if (page == null || page.web == null) return;
            try { operation.run(page); }
            catch (RuntimeException error) { page.event("error", error.toString()); }
        });
    }

    public interface Operation { void run(Page page); }

    /**
     * 切换所有页面的前后台状态：转入后台时暂停正在播放的媒体并暂停 WebView，
     * 返回前台时恢复 WebView 并继续播放先前暂停的媒体。
     */
    public static void setForeground(boolean foreground) {
        // Only media that was playing is recorded on pause, so resuming does not start media the
        // page had paused itself.
        UI.post(() -> {
            for (Page page : PAGES.values()) {
                if (page.web == null || page.closed) continue;
                try {
                    if (foreground) {
                        page.web.onResume();
                        page.web.evaluateJavascript(RESUME_MEDIA_JS, null);
                    } else {
                        page.web.evaluateJavascript(PAUSE_MEDIA_JS, null);
                        page.web.onPause();
                    }
                } catch (RuntimeException error) {
                    page.event("error", error.toString());
                }
            }
        });
    }

    /**
     * Removing the page first makes queued operations skip it; closed is set under the asset lock
     * so a read already in progress finishes first and later reads see the page closed.
     */
    public static void destroy(int id) {
        Page page = PAGES.remove(id);
        if (page == null) return;
        synchronized (page.assetLock) { page.closed = true; }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            page.release();
            return;
        }
        CountDownLatch released = new CountDownLatch(1);
        UI.post(() -> {
            try { page.release(); }
            finally { released.countDown(); }
        });
        // Waits at most 5 seconds; after a timeout the release still runs later on the main
        // thread, and an interrupt is passed back to the caller.
        try { released.await(5, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); }
    }

    private static String assetURL(String value) {
        if (value.startsWith("asset://")) return ASSETS + value.substring(8);
        if (value.startsWith("file://")) return ASSETS + value.substring(7).replaceFirst("^/+", "");
        if (value.startsWith("html/") || value.startsWith("data/") || value.startsWith("lua/")) return ASSETS + value;
        return value;
    }

    /**
     * Files ending in .js always get application/javascript; an extension the map does not know
     * gives application/octet-stream.
     */
    private static String mime(String path) {
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(path);
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (path.endsWith(".js")) return "application/javascript";
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * State for one off-screen page; input, size and WebView fields change on the main thread,
     * while events, pixels and the volatile fields are also read from engine or WebView threads.
     */
    public static final class Page {
        final int id;
        final Activity owner;
        WebView web;
        Presentation presentation;
        VirtualDisplay display;
        ImageReader reader;
        int width;
        int height;
        /**
         * Uptime in milliseconds of the last frame copied, used for the 30 ms throttle.
         */
        long lastFrame;
        /**
         * Goes up with each top-level page start; loading-state callbacks from an older value are
         * ignored.
         */
        long navigation;
        // 加载页模式下丢弃时间戳早于此值的帧。
        long minimumFrameNanos;
        long touchDownTime;
        /**
         * Separate from touchDownTime, so a touch gesture and a mouse press keep their own start
         * times.
         */
        long downTime;
        int mouseX;
        int mouseY;
        /**
         * DOM buttons bitmask of non-primary buttons held, built in pointer().
         */
        int otherButtons;
        /**
         * Modifier meta flags kept from key() presses and releases.
         */
        int keyMeta;
        boolean down;
        boolean loadingPage;
        /**
         * While true the reader drops all frames; set on each page start in loading mode and
         * cleared by the loading-state commit.
         */
        boolean awaitingLoadingState;
        volatile boolean assetOnly;
        volatile boolean closed;
        /**
         * True only when the web message listener was added, which also gates binding injection
         * and its removal at release.
         */
        boolean messageListener;
        ScriptHandler documentScript;
        final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
        final AtomicReference<byte[]> pixels = new AtomicReference<>();
        /**
         * Touched only on the main thread, in bind and installBindings.
         */
        final java.util.Map<String, String[]> bindings = new java.util.HashMap<>();
        /**
         * Guards native asset reads against destroy marking the page closed.
         */
        final Object assetLock = new Object();
        /**
         * mainURL is the current top-level address; pendingURL is the last address asked for, used
         * when a start reports about:blank or data:.
         */
        volatile String mainURL = "about:blank";
        volatile String pendingURL = "about:blank";

        public Page(int id, Activity owner) { this.id = id; this.owner = owner; }

        /**
         * Drops new events silently once 1024 are waiting; each is a JSON array, for example
         * event("ime","1") queues ["ime","1"].
         */
        public void event(Object... values) {
            if (events.size() >= 1024) return;
            events.add(new JSONArray(Arrays.asList(values)).toString());
        }

        @SuppressLint("SetJavaScriptEnabled")
        public void create(int width, int height, boolean allowLuaBridge, boolean internalLoading) {
            loadingPage = internalLoading;
            awaitingLoadingState = internalLoading;
            // The display and Presentation must exist first because the WebView takes the
            // Presentation's context and so draws on the virtual display.
            resize(width, height);
            web = new WebView(presentation.getContext());
            web.setBackgroundColor(Color.TRANSPARENT);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // 允许媒体无需用户手势即可自动播放。
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Removes the "; wv" token and adds the suffixes shown, with one suffix only in
            // loading-page mode.
            settings.setUserAgentString(settings.getUserAgentString().replace("; wv", "")
                    + (loadingPage ? " GMod/13" : "") + " CalviNor");

            // Messages are accepted only from the main frame, as strings up to 1052672 characters;
            // bridgeCall then applies its own limit to the arguments.
            if (allowLuaBridge && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                messageListener = true;
                WebViewCompat.addWebMessageListener(web, "__gmodNative", Collections.singleton("*"),
                        (view, message, origin, frame, reply) -> {
                    String payload = message.getType() == WebMessageCompat.TYPE_STRING ? message.getData() : null;
                    if (!frame || payload == null || payload.length() > 1052672) return;
                    if (assetOnly && !GModWebAsset.isAssetOrigin(origin.toString(), ASSETS)) return;
                    try {
                        // Payload is [object, method, argsJSON, callbackId], as built by
                        // __gmodPost in installBindings.
                        JSONArray values = new JSONArray(payload);
                        bridgeCall(values.getString(0), values.getString(1), values.getString(2), values.getInt(3));
                    } catch (JSONException ignored) {
                        event("error", "无效的 Lua 回调参数");
                    }
                });
            } else {
                event("console", "DHTML Lua 回调已禁用：没有帧感知浏览器桥接。");
            }

            web.setWebViewClient(new WebViewClient() {
                @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // 每次顶层导航递增代数，使旧的 visual-state 回调失效。
                    navigation++;
                    if (loadingPage) {
                        // 加载页在状态脚本完成前不输出帧。
                        awaitingLoadingState = true;
                        pixels.set(null);
                    }
                    // A real URL sets both addresses; about:blank or data: starts keep the last
                    // asked-for address, so html() with an asset base still counts as the asset
                    // origin.
                    if (url != null && !url.equals("about:blank") && !url.startsWith("data:")) {
                        mainURL = url;
                        pendingURL = url;
                    } else {
                        // about:blank/baseURL data 会复用上一页地址，不能丢失该相对路径 origin。
                        mainURL = pendingURL;
                    }
                    // Bindings are injected again on each page start and finish so a new document
                    // gets them even where document-start scripts are not supported.
                    event("begin", url); installBindings(); }
                @Override public void onPageFinished(WebView view, String url) { installBindings(); event("ready", url); }
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (!url.startsWith(ASSETS) && !url.startsWith("asset://")) return null;
                    String asset = (url.startsWith(ASSETS) ? request.getUrl().getPath().substring(1) : url.substring(8));
                    int question = asset.indexOf('?');
                    if (question >= 0) asset = asset.substring(0, question);
                    byte[] bytes = null;
                    boolean expected = true;
                    // A main-frame request records its address; a subresource is read only if the
                    // page is on the asset origin and the request's initiator passes
                    // initiatorAllowed.
                    if (request.isForMainFrame()) {
                        pendingURL = url;
                    } else if (!GModWebAsset.isAssetOrigin(mainURL, ASSETS)
                            && !GModWebAsset.isAssetOrigin(pendingURL, ASSETS)
                            || !GModWebAsset.initiatorAllowed(request.getRequestHeaders(), ASSETS)) {
                        // 子资源只在资源页中、且由资源页发起时才可读取。
                        expected = false;
                    }
                    String exact = expected ? GModWebAsset.gamePath(asset) : null;
                    String[] candidates = expected ? GModWebAsset.mapImagePaths(asset) : null;
                    // With candidate paths, the first one readAsset returns bytes for wins and
                    // becomes the name used for the MIME type; otherwise only the exact path is
                    // tried.
                    if (exact != null || candidates != null) {
                        // The lock and closed check stop a read after destroy; an
                        // UnsatisfiedLinkError leaves bytes null, giving a 404.
                        synchronized (assetLock) {
                        try {
                            if (!closed && candidates != null) {
                                for (String path : candidates) {
                                    bytes = readAsset(path);
                                    if (bytes != null) { asset = path; break; }
                                }
                            } else if (!closed) {
                                bytes = readAsset(exact);
                            }
                        } catch (UnsatisfiedLinkError ignored) {}
                        }
                    }
                    String type = GModWebAsset.contentType(mime(asset), bytes);
                    byte[] served = GModWebAsset.rewriteURLs(type, bytes, ASSETS);
                    // A null body becomes a 404 with an empty stream.
                    return new WebResourceResponse(type, "UTF-8",
                            served == null ? 404 : 200, served == null ? "Not Found" : "OK",
                            new java.util.HashMap<>(), new java.io.ByteArrayInputStream(served == null ? new byte[0] : served));
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Subresource failures are ignored; only a main-frame failure is reported.
                    if (!request.isForMainFrame()) return;
                    event("error", error.getDescription().toString());
                    if (loadingPage) {
                        // 加载页的主框架失败时改为显示透明空白页。
                        String failed = request.getUrl().toString();
                        view.stopLoading();
                        // The failed address is kept as base and history URL while a transparent
                        // blank page is shown, so the frame stays clear.
                        view.loadDataWithBaseURL(failed,
                                "<!doctype html><html><head><style>html,body{background:transparent}</style></head>"
                                        + "<body></body></html>",
                                "text/html", "UTF-8", failed);
                        return;
                    }
                    // Outside loading mode the failure also ends with ready, as a finished load
                    // would.
                    event("ready", request.getUrl().toString());
                }
                @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                    // Returning true keeps the app running after the renderer is gone; release
                    // destroys this WebView, and the page stays in the map with a null WebView so
                    // later posts are ignored.
                    event("fatal", "浏览器渲染器已停止"); release(); return true;
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onReceivedTitle(WebView view, String value) { event("title", value); }
                @Override public boolean onConsoleMessage(ConsoleMessage message) { event("console", message.message()); return true; }
                // A short-lived child WebView receives the new window; its first navigation is
                // reported as a child event and loaded in the opener instead, and the child is
                // destroyed.
                @Override public boolean onCreateWindow(WebView opener, boolean dialog, boolean gesture, Message message) {
                    WebView child = new WebView(owner);
                    // A window closed before it navigates is destroyed at its close.
                    child.setWebChromeClient(new WebChromeClient() {
                        @Override public void onCloseWindow(WebView window) { window.destroy(); }
                    });
                    child.setWebViewClient(new WebViewClient() {
                        @Override public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                            // 新窗口的目标地址改在当前面板中打开。
                            event("child", opener.getUrl(), request.getUrl().toString(), dialog);
                            opener.loadUrl(request.getUrl().toString());
                            child.destroy();
                            return true;
                        }
                    });
                    ((WebView.WebViewTransport) message.obj).setWebView(child);
                    // Hands the child to the WebView, which then starts loading the target in it
                    // and reaches shouldOverrideUrlLoading.
                    message.sendToTarget();
                    return true;
                }
            });
            installBindings();
            attach();
            // The first page start raises the navigation count and, in loading mode, holds back
            // frames until a loading state is committed.
            web.loadUrl("about:blank");
        }

        /**
         * Arguments over 1048576 characters are dropped silently; valid ones queue ["call",
         * object, method, parsed array, callback].
         */
        public void bridgeCall(String object, String method, String argsJSON, int callback) {
            if (argsJSON.length() > 1048576) return;
            try {
                event("call", object, method, new JSONArray(argsJSON), callback);
            } catch (JSONException ignored) {
                event("error", "无效的 Lua 回调参数");
            }
        }

        /**
         * Builds one script for the top window only: helpers for posting and replies, plus a stub
         * for each binding. For example, after bind(id,"gui","Open"), window.gui.Open(1,f) posts
         * ["gui","Open","[1]",n] and keeps f under n until reply(id,n,"[true]") calls f(true).
         */
        public void installBindings() {
            if (!messageListener) return;
            StringBuilder code = new StringBuilder(
                    "(()=>{if(window.top!==window)return;" +
                    "window.__gmodPost=window.__gmodPost||((o,f,a,i)=>{let n=window.__gmodNative;if(!n)return;n.postMessage(JSON.stringify([o,f,a,i]));});" +
                    "window.__gmodCallbacks=window.__gmodCallbacks||{};window.__gmodCallId=window.__gmodCallId||0;" +
                    "window.__gmodReply=(id,args)=>{let f=window.__gmodCallbacks[id];delete window.__gmodCallbacks[id];if(f)f.apply(null,args);};");
            for (String[] binding : bindings.values()) {
                String object = JSONObject.quote(binding[0]);
                String method = JSONObject.quote(binding[1]);
                if (binding[1].isEmpty()) {
                    code.append("window[").append(object).append("]=window[").append(object).append("]||{};");
                } else {
                    code.append("window[").append(object).append("]=window[").append(object).append("]||{};")
                            .append("window[").append(object).append("][").append(method)
                            .append("]=function(...args){let id=++window.__gmodCallId;if(typeof args[args.length-1]==='function')window.__gmodCallbacks[id]=args.pop();")
                            .append("window.__gmodPost(").append(object).append(',').append(method)
                            .append(",JSON.stringify(args),id);};");
                }
            }
            code.append("})()");
            // The earlier document-start script is removed so only the newest binding list is
            // registered.
            if (documentScript != null) { documentScript.remove(); documentScript = null; }
            // 支持时在每个文档开始时注入绑定。
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                documentScript = WebViewCompat.addDocumentStartJavaScript(web, code.toString(), Collections.singleton("*"));
            }
            // 同时对当前文档立即注入。
            web.evaluateJavascript(code.toString(), null);
        }

        public void resize(int requestedWidth, int requestedHeight) {
            // 尺寸限制在 64 到 4096；已有虚拟屏幕时只调整尺寸并换用新的 Surface。
            int nextWidth = Math.max(64, Math.min(4096, requestedWidth));
            int nextHeight = Math.max(64, Math.min(4096, requestedHeight));
            if (nextWidth == width && nextHeight == height && reader != null) return;
            ImageReader old = reader;
            width = nextWidth;
            height = nextHeight;
            // Clears any frame of the old size so the engine never gets a buffer that does not
            // match the new width and height.
            pixels.set(null);
            reader = ImageReader.newInstance(nextWidth, nextHeight,
                    PixelFormat.RGBA_8888, 3);
            // Runs on the UI handler; try-with-resources closes every acquired image, including
            // those skipped.
            reader.setOnImageAvailableListener(source -> {
                // 只复制当前读取器和尺寸的最新帧，并限制复制频率。
                try (Image image = source.acquireLatestImage()) {
                    // Images from a replaced reader or of another size are dropped.
                    if (image == null || source != reader || image.getWidth() != width
                            || image.getHeight() != height) return;
                    if (awaitingLoadingState) return;
                    if (loadingPage && image.getTimestamp() < minimumFrameNanos) return;
                    long now = SystemClock.uptimeMillis();
                    // Copies at most one frame per 30 ms, about 33 per second. The loading-state
                    // commit sets lastFrame to 0 so its first frame is not throttled. A frame that
                    // comes sooner asks for a redraw once the 30 ms are over, so the last frame of
                    // an animation still arrives.
                    if (now - lastFrame < 30) {
                        if (web != null) web.postInvalidateDelayed(30 - (now - lastFrame));
                        return;
                    }
                    lastFrame = now;
                    // Rows may be padded: for example, width 100 with a row stride of 448 copies
                    // 400 bytes per row and skips 48.
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buffer = plane.getBuffer();
                    int stride = plane.getRowStride();
                    int pixelStride = plane.getPixelStride();
                    byte[] data = new byte[width * height * 4];
                    for (int y = 0; y < height; y++) {
                        if (pixelStride == 4) {
                            buffer.position(y * stride);
                            buffer.get(data, y * width * 4, width * 4);
                        } else for (int x = 0; x < width; x++) {
                            for (int channel = 0; channel < 4; channel++)
                                data[(y * width + x) * 4 + channel] =
                                        buffer.get(y * stride + x * pixelStride + channel);
                        }
                    }
                    // Android 帧是预乘 alpha，转换为直接 alpha。
                    for (int offset = 0; offset < data.length; offset += 4) {
                        // For example, alpha 128 and value 64 give (16320+64)/128 = 128; a pixel
                        // with alpha 0 has its colour set to 0.
                        int alpha = data[offset + 3] & 0xff;
                        if (alpha == 255) continue;
                        for (int channel = 0; channel < 3; channel++) {
                            int value = data[offset + channel] & 0xff;
                            data[offset + channel] = (byte) (alpha == 0 ? 0
                                    : Math.min(255, (value * 255 + alpha / 2) / alpha));
                        }
                    }
                    // Replaces any frame the engine has not yet taken, so only the newest one is
                    // kept.
                    pixels.set(data);
                } catch (IllegalStateException | BufferUnderflowException error) {
                    event("error", error.toString());
                }
            }, UI);
            // The display switches to the new surface before the old reader is closed, so it never
            // draws into a closed surface.
            if (display != null) {
                display.resize(nextWidth, nextHeight, displayDensity(nextWidth, nextHeight));
                display.setSurface(reader.getSurface());
                if (old != null) old.close();
                return;
            }

            // The own-content-only flag keeps the display from mirroring other screens; it shows
            // only what this Presentation puts on it.
            display = ((DisplayManager) owner.getSystemService(Activity.DISPLAY_SERVICE))
                    .createVirtualDisplay("GMod DHTML " + id, nextWidth, nextHeight,
                            displayDensity(nextWidth, nextHeight), reader.getSurface(),
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                                    | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
            if (display == null) throw new IllegalStateException("无法创建浏览器显示");
            // cancel is empty, so back or outside-touch cancels cannot close the Presentation;
            // only release dismisses it.
            presentation = new Presentation(owner, display.getDisplay()) { @Override public void cancel() {} };
            presentation.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            presentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            presentation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A translucent window with a transparent background keeps the page's own alpha in the
            // frames.
            presentation.getWindow().setFormat(PixelFormat.TRANSLUCENT);
            if (web != null) attach();
        }

        // 加载页按相对 1920x1080 的比例缩放密度，其余页面固定为 160。
        public int displayDensity(int width, int height) {
            if (!loadingPage) return DisplayMetrics.DENSITY_DEFAULT;
            // For example, 1280 by 720 gives a scale of 0.667 and a density of 107; the floor of 1
            // keeps a tiny display valid.
            float scale = Math.min(width / 1920f, height / 1080f);
            return Math.max(1, Math.round(DisplayMetrics.DENSITY_DEFAULT * scale));
        }

        public void attach() {
            // A view can have only one parent, so the WebView is removed from any previous one
            // first.
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            presentation.setContentView(web);
            presentation.show();
        }

        /**
         * Frees the WebView before dismissing the Presentation and releasing the display, then
         * closes the reader; each field is set to null, so a second call only clears pixels.
         */
        public void release() {
            if (web != null) {
                web.stopLoading();
                if (messageListener) WebViewCompat.removeWebMessageListener(web, "__gmodNative");
                web.destroy();
                web = null;
            }
            if (presentation != null) {
                presentation.dismiss();
                presentation = null;
            }
            if (display != null) {
                display.release();
                display = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
            pixels.set(null);
        }
    }

    /**
     * Follows focus into shadow roots; returns null for a focused frame so the caller sends no ime
     * event, and treats button-like input types as not editable.
     */
    private static final String EDITABLE_JS =
            "(()=>{let e=document.activeElement;while(e&&e.shadowRoot&&e.shadowRoot.activeElement)e=e.shadowRoot.activeElement;"
            + "if(!e)return false;if(e.tagName==='IFRAME'||e.tagName==='FRAME')return null;if(e.isContentEditable)return true;"
            + "if(e.tagName==='TEXTAREA')return !e.readOnly&&!e.disabled;"
            + "if(e.tagName==='INPUT')return !e.readOnly&&!e.disabled&&!/^(button|checkbox|color|file|hidden|image|radio|range|reset|submit)$/i.test(e.type);"
            + "return false;})()";

    /**
     * Records only elements that were playing, for RESUME_MEDIA_JS.
     */
    private static final String PAUSE_MEDIA_JS =
            "(()=>{window.__gmodPausedMedia=[];document.querySelectorAll('audio,video').forEach(m=>{"
            + "if(!m.paused){m.pause();window.__gmodPausedMedia.push(m);}});})()";

    /**
     * Rejected play() promises are caught so a blocked resume raises no unhandled rejection; the
     * list is then emptied.
     */
    private static final String RESUME_MEDIA_JS =
            "(()=>{(window.__gmodPausedMedia||[]).forEach(m=>{let p=m.play();if(p&&p.catch)p.catch(()=>{});});"
            + "window.__gmodPausedMedia=[];})()";

    /**
     * Native read of a game file; a null result is treated as not found.
     */
    private static native byte[] readAsset(String path);

}
