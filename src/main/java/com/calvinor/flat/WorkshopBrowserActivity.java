/*
 * Lets the user pick a workshop item by browsing its web pages in an embedded view or typing a
 * link or id. It returns the item as an unsigned decimal string under workshop_item. Each finished
 * page whose URL names an item copies that URL into the field. choose checks the field the same
 * way before finishing with RESULT_OK.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 浏览 Steam 创意工坊：打开一个项目页面（或粘贴其链接或 ID），然后选择它。结果以 {@code workshop_item}
 * 返回。
 */
public final class WorkshopBrowserActivity extends Activity {
    /**
     * Start page from the default profile's app id; a non-empty workshop_page extra replaces it.
     */
    static final String BROWSE =
            "https://steamcommunity.com/app/" + GameContentProfile.DEFAULT.steamAppId + "/workshop/";

    private EditText item;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Skin skin = Skin.of(this, getIntent().getStringExtra("franchise"));
        LinearLayout column = skin.screen("浏览 创意工坊",
                "打开一个项目或合集的页面，或粘贴其链接或 ID，然后选择它进行下载。");
        item = skin.input("ID 或 URL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        column.addView(item, skin.below(12));
        column.addView(skin.primary("选择此项目", this::choose), skin.below(8));
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // An item page fills the field, so one tap picks what is on screen.
                if (item(url) != null) item.setText(url);
            }
        });
        LinearLayout.LayoutParams page = skin.below(12);
        page.height = skin.dp(560);
        column.addView(web, page);
        String start = getIntent().getStringExtra("workshop_page");
        web.loadUrl(start == null || start.isEmpty() ? BROWSE : start);
    }

    /** The text as an item for SteamDownloadActivity, or null when it names none. */
    private static String item(String text) {
        try {
            // workshopId throws IllegalArgumentException for text naming no item; the id prints
            // unsigned, so it never shows as negative.
            return Long.toUnsignedString(SteamFiles.workshopId(text));
        } catch (IllegalArgumentException notAnItem) {
            return null;
        }
    }

    private void choose() {
        String picked = item(item.getText().toString());
        if (picked == null) {
            // The activity stays open with the text kept until a valid item is given.
            item.setError("输入 Steam 创意工坊链接或项目 ID");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("workshop_item", picked));
        finish();
    }
}
