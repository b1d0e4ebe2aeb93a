/*
 * Robolectric tests of GModWebView and GModWebAsset. Each test gets a freshly set-up Activity with
 * GModWebView initialized on it, and GModWebView is shut down afterwards. The page tests create a
 * page, find its WebView through the latest dialog, drive it with command and pointer calls, idle
 * the main looper, and then read the shadow WebView's last loaded URL and last evaluated script.
 * The asset tests call GModWebAsset's static helpers directly on paths, headers and byte arrays.
 */
package com.fennotro.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GModWebTest {
    private Activity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so initialize receives a
        // live Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GModWebView.initialize(activity);
    }

    @After
    public void stop() {
        // This also runs after the test that already called shutdown itself, so shutdown is called
        // twice there.
        GModWebView.shutdown(activity);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by the calls under test has
        // finished before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new page: its WebView is the content of the Presentation on the page's virtual display. */
    private static WebView page(int id) {
        // Idles first so the page's dialog is showing, then takes the most recent dialog, so call
        // this right after the create it belongs to.
        idle();
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pageLoadsScriptsReportsAndIsDestroyed() {
        int id = GModWebView.create(320, 240);
        WebView web = page(id);
        // Runs the WebView client's page-load callbacks as for a successful load.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        GModWebView.command(id, 0, "asset://html/menu.html", 0, 0);
        // Command 2 evaluates its text as JavaScript in the page.
        GModWebView.command(id, 2, "document.title", 0, 0);
        idle();

        String url = "https://gmod-assets.invalid/html/menu.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
        // Robolectric's WebView has no frame-aware bridge, so the page says the Lua bridge is off.
        List<String> events = Arrays.asList(GModWebView.events(id));
        assertTrue(events.get(0), events.get(0).startsWith("[\"console\""));
        // Events are JSON arrays with escaped slashes, so the URL is matched as
        // https:\/\/gmod-assets.invalid\/html\/menu.html.
        assertTrue(events.toString(), events.contains("[\"begin\",\"" + url.replace("/", "\\/") + "\"]"));
        assertTrue(events.toString(), events.contains("[\"ready\",\"" + url.replace("/", "\\/") + "\"]"));

        GModWebView.destroy(id);
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Once a page is destroyed its events come back empty rather than failing.
        assertEquals(0, GModWebView.events(id).length);
        GModWebView.shutdown(activity);
        // After shutdown, page ids start again at 0.
        assertEquals(0, GModWebView.create(320, 240));
    }

    @Test
    public void leftButtonWhileRightIsHeldIsButtonZeroWithItsBit() {
        int id = GModWebView.create(320, 240);
        WebView web = page(id);
        // Right button (1) goes down first, then left (0); in DOM terms the left press is button 0
        // with buttons 1|2 = 3.
        GModWebView.pointer(id, 1, 5, 6, 1);
        GModWebView.pointer(id, 1, 5, 6, 0);
        idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript()
                .contains("MouseEvent('mousedown',") && shadowOf(web).getLastEvaluatedJavascript()
                .contains("button:0,buttons:3,clientX:5,clientY:6"));
        // Action 2 releases the left button, so only the right button's bit 2 is left in buttons.
        GModWebView.pointer(id, 2, 5, 6, 0);
        idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("button:0,buttons:2,"));
    }

    @Test
    public void assetPathsStayInsideGameFolders() {
        // A leading garrysmod/ is stripped, and the case of the path is kept as given.
        assertEquals("maps/gm_flat.bsp", GModWebAsset.gamePath("garrysmod/maps/gm_flat.bsp"));
        assertEquals("Materials/Gui/X.PNG", GModWebAsset.gamePath("Materials/Gui/X.PNG"));
        assertEquals("data/save.json", GModWebAsset.gamePath("data/save.json"));
        // Refused here: .. segments, leading slashes, backslashes, drive letters, folders outside
        // the allowed set, bare root files, .lua under data, and NUL bytes.
        for (String refused : new String[]{"maps/../cfg/x.txt", "/maps/x.bsp", "maps\\x.bsp", "c:/x.png",
                "cfg/autoexec.txt", "x.png", "lua/bin/x.dll", "data/x.lua", "html/a\0.html"})
            assertNull(refused, GModWebAsset.gamePath(refused));
        // There are 13 candidate images for a map, from maps/thumb/<map>.png down to the noicon
        // fallback; a traversing name gives none.
        String[] thumbs = GModWebAsset.mapImagePaths("mapimage/gm_flat");
        assertEquals(13, thumbs.length);
        assertEquals("maps/thumb/gm_flat.png", thumbs[0]);
        assertEquals("materials/gui/noicon.png", thumbs[12]);
        assertEquals(0, GModWebAsset.mapImagePaths("mapimage/../x").length);
    }

    @Test
    public void onlyTheAssetOriginMayReadAssets() {
        String base = "https://gmod-assets.invalid/";
        // Allowed: a Referer under the base, or an Origin equal to the base without its slash,
        // with the header name matched in any case.
        assertTrue(GModWebAsset.initiatorAllowed(Collections.singletonMap("Referer", base + "html/menu.html"), base));
        assertTrue(GModWebAsset.initiatorAllowed(Collections.singletonMap("origin", "https://gmod-assets.invalid"), base));
        // A lookalike host, a null Origin, and (allowed) a request with neither header.
        assertFalse(GModWebAsset.initiatorAllowed(Collections.singletonMap("Origin", "https://gmod-assets.invalid.example"), base));
        assertFalse(GModWebAsset.initiatorAllowed(Collections.singletonMap("Origin", null), base));
        assertTrue(GModWebAsset.initiatorAllowed(Collections.singletonMap("Accept", "*/*"), base));
    }

    @Test
    public void sniffedHtmlIsServedAsHtmlWithAssetLinksRewritten() {
        byte[] page = "\uFEFF <!DOCTYPE html><a href='asset://html/x.html'>".getBytes(StandardCharsets.UTF_8);
        // A BOM and whitespace before <!DOCTYPE html> still sniff as HTML over the declared type,
        // while <htmlx> does not; BM bytes win over image/png.
        assertEquals("text/html", GModWebAsset.contentType("text/plain", page));
        assertEquals("text/plain", GModWebAsset.contentType("text/plain", "<htmlx>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("image/bmp", GModWebAsset.contentType("image/png", "BM..".getBytes(StandardCharsets.UTF_8)));
        assertEquals("\uFEFF <!DOCTYPE html><a href='https://gmod-assets.invalid/html/x.html'>",
                new String(GModWebAsset.rewriteURLs("text/html", page, "https://gmod-assets.invalid/"), StandardCharsets.UTF_8));
        // Only text/html is rewritten; other types come back with identical bytes.
        assertArrayEquals(page, GModWebAsset.rewriteURLs("image/png", page, "https://gmod-assets.invalid/"));
    }
}
