/*
 * After starting the activity, resolves each named call to a public static method, converts its
 * words to the method's parameter types and invokes it. It then drains the main looper and prints
 * only the log entries added since the previous call. The log accumulates across calls, and the
 * seen counter marks how much of it has already been printed.
 */
package com.cocos.game;

import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches AppActivity under Robolectric, then plays the engine's part. For each call in
 * -Dcalls ("Class.method arg arg;…") it invokes that public static method of com.cocos.game.* by
 * reflection, as the engine's bridge does, and prints what it returns and the scripts evalString received.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    /**
     * Packages are tried in this order, so a simple class name in device or update wins over the
     * same name directly in com.cocos.game.
     */
    private static final String[] PACKAGES = {"com.cocos.game.device.", "com.cocos.game.update.", "com.cocos.game."};

    @Test
    public void run() throws Exception {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("started " + app.getClass().getName());
        int seen = 0;
        // Example: -Dcalls="DeviceModule.mobileShake 300; DeviceModule.getNetworkStatus" gives two
        // calls; trim drops the space after the semicolon.
        for (String call : System.getProperty("calls", "DeviceModule.getDeviceName").split(";")) {
            String[] words = call.trim().split("\\s+");
            // Every word after the first is an argument; a call with no arguments gives an empty
            // array.
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            Method method = find(words[0], args.length);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = convert(args[i], method.getParameterTypes()[i]);
            }
            Object result = method.invoke(null, values);
            // Runs main-thread work posted by the call, so its scripts are logged before they are
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(call.trim() + " -> " + (method.getReturnType() == void.class ? "(void)" : result));
            List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG);
            for (ShadowLog.LogItem script : scripts.subList(seen, scripts.size())) {
                System.out.println("  evalString: " + script.msg);
            }
            seen = scripts.size();
        }
    }

    private static Method find(String name, int argCount) throws ClassNotFoundException {
        // Splits at the last dot, so "DeviceModule.getDeviceName" gives the class DeviceModule and
        // the method getDeviceName. A name with no dot makes lastIndexOf return -1, and substring
        // then throws.
        String className = name.substring(0, name.lastIndexOf('.'));
        String methodName = name.substring(name.lastIndexOf('.') + 1);
        for (String pkg : PACKAGES) {
            Class<?> type;
            try {
                type = Class.forName(pkg + className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Method method : type.getMethods()) {
                // Matches by name, argument count and static only, so among overloads of equal
                // count the first one getMethods returns is used, whatever its parameter types.
                if (method.getName().equals(methodName) && method.getParameterCount() == argCount
                        && Modifier.isStatic(method.getModifiers())) {
                    return method;
                }
            }
        }
        throw new ClassNotFoundException("no public static " + name + " with " + argCount + " arguments");
    }

    private static Object convert(String arg, Class<?> type) {
        // Any other parameter type, String included, gets the raw word. Boolean.parseBoolean turns
        // every word except "true" in any case into false.
        if (type == int.class || type == Integer.class) return Integer.parseInt(arg);
        if (type == float.class || type == Float.class) return Float.parseFloat(arg);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(arg);
        return arg;
    }
}
