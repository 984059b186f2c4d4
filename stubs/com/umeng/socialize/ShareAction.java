// Stand-in for Umeng's share SDK, which is not served: share() only logs the text it was given.
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

public class ShareAction {
    private String text;

    public ShareAction(Activity activity) {
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public void share() {
        Log.i("ShareAction", "share: " + text);
    }
}
