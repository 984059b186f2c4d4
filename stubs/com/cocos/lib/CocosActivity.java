// Stand-in for the Cocos engine's game activity, which is not served anywhere: a plain Activity here.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
