// Stand-in for SDL's SDLActivity, the engine's host Activity, which is not rebuilt here. It has only
// the members GameActivity uses: it loads getLibraries() as SDL does, sets mBrokenLibraries when
// they are absent (as they are here) and then shows a plain text saying so. It starts no engine,
// and the key hooks do nothing.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SDLActivity extends Activity {
    protected static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String error = null;
        try {
            for (String library : getLibraries()) System.loadLibrary(library);
        } catch (UnsatisfiedLinkError | SecurityException missing) {
            error = missing.getMessage();
        }
        mBrokenLibraries = error != null;
        if (mBrokenLibraries) {
            TextView text = new TextView(this);
            text.setText("无法加载游戏引擎库：" + error);
            setContentView(text);
        }
    }

    public static void onNativeKeyDown(int keycode) {
    }

    public static void onNativeKeyUp(int keycode) {
    }
}
