// Stand-in for the activity of Umeng's share SDK, which is not served: a plain Activity.
package com.umeng.socialize.editorpage;

import android.app.Activity;

public class ShareActivity extends Activity {
}
