// Stand-in for Umeng's share SDK, which is not served: share() hands the text to the system's share sheet
// through the activity it was given.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

public class ShareAction {
    private final Activity activity;
    private String text;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
