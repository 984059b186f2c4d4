// Stand-in for the Cocos engine's script bridge: there is no script engine here, so each script
// handed to it is logged under TAG, where a run or a test reads the callbacks.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
