/*
 * Base class for Robolectric tests that need the whole activity. Before each test it clears the
 * static sensor and microphone listeners that DeviceModule holds, then creates, starts and resumes
 * a new AppActivity. Subclasses read the engine scripts the modules produced from the log entries
 * under the bridge's tag.
 */
package com.cocos.game;

import android.os.Looper;

import com.cocos.game.device.DeviceModule;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** Starts AppActivity as Android does; the scripts that the modules evaluate are read back from the log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppActivityTestBase {
    protected AppActivity app;

    @Before
    public void startApp() {
        // These statics persist between tests in the same process, so without the reset a listener
        // left by one test would be reused by the next.
        DeviceModule.mShakeListener = null;
        DeviceModule.mRotateListener = null;
        DeviceModule.mMicSoundListener = null;
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    protected static List<String> scripts() {
        // Runs pending main-thread work first, so scripts sent through a handler are already in
        // the log.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG).stream()
                .map(log -> log.msg).collect(Collectors.toList());
    }

    protected static String waitForScript(String prefix) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, to wait for scripts sent from
        // background threads.
        for (int i = 0; i < 100; i++) {
            for (String script : scripts()) {
                if (script.startsWith(prefix)) {
                    return script;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no script " + prefix + " in " + scripts());
    }
}
