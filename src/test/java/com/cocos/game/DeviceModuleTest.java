/*
 * Checks DeviceModule's static device API against Robolectric's simulated system services. It
 * covers identity, battery, network, vibration, analytics, sharing and clipboard, plus the
 * listeners for network, shake, rotation, volume and charging. Each listener test turns the
 * listener on, drives the shadow service with events, turns it off and compares the full list of
 * scripts produced. An exact expected list therefore also proves that nothing arrived after
 * stopping.
 */
package com.cocos.game;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.cocos.game.device.DeviceModule;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceModuleTest extends AppActivityTestBase {

    @Test
    public void deviceInfo() {
        assertEquals(Build.MODEL, DeviceModule.getDeviceName());
        assertEquals(Build.VERSION.RELEASE, DeviceModule.getSystemVersion());
        assertEquals("1.0", DeviceModule.getAppVersion());
        assertEquals("1", DeviceModule.getAppVerCode());
        // Checks only the form, six lowercase hex pairs joined by colons, and not any particular
        // address.
        assertTrue(DeviceModule.getMacAddress().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
    }

    @Test
    public void userTokenIsMd5OfAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals("abc", DeviceModule.getAndroidID());
        // The expected token is the lowercase hex MD5 digest of "abc", the Android ID set just
        // above.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceModule.getUserToken());
        // bytes under 0x10 keep their leading zero
        assertEquals("0cc175b9c0f1b6a831c399e269772661", DeviceModule.md5("a"));
    }

    @Test
    public void batteryLevelIsLevelOverScaleClamped() {
        // Worked case: level 40 over scale 50 gives 0.8.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // the current level on the first call, and no receiver left registered
        assertEquals(0.8f, DeviceModule.getBatteryLevel(), 0.0001f);
        assertTrue(shadowOf(app.getApplication()).getRegisteredReceivers().isEmpty());
        // Level 70 over scale 50 would give 1.4, so the next assertion shows the result is clamped
        // to 1.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 70).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(1f, DeviceModule.getBatteryLevel(), 0f);
    }

    @Test
    public void networkStatus() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network maps to "none", a mobile network to "wwan" and Wi-Fi to "wifi".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", DeviceModule.getNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        assertEquals("wwan", DeviceModule.getNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertEquals("wifi", DeviceModule.getNetworkStatus());
    }

    private static NetworkInfo network(int type) {
        // Builds an available, connected NetworkInfo, so only the type decides the status string.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void netChangeListening() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        // stopping before listening does nothing
        DeviceModule.stop();
        // Turning listening off before it was ever on must also do nothing.
        DeviceModule.netChangeListenerDo(false);
        DeviceModule.netChangeListenerDo(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One connectivity broadcast gives exactly one callback carrying the current status.
        assertEquals("[netChangeCallback('wifi');]", scripts().toString());
        DeviceModule.stop();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The count stays at one, so stop() removed the receiver.
        assertEquals(1, scripts().size());
    }

    @Test
    public void vibrate() {
        DeviceModule.mobileShake(300);
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // The shadow vibrator records the duration that mobileShake passed to it.
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
    }

    @Test
    public void analytics() {
        // Only initialisation is asserted; the two event calls only need to complete without
        // throwing.
        DeviceModule.initUmeng();
        assertTrue(UMConfigure.getInitStatus());
        DeviceModule.UmengPoint("start");
        DeviceModule.UmengPointLevel("pass", "3");
    }

    @Test
    public void shareToWx() {
        DeviceModule.shareToWx();
        // shared through the running activity
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text must reach the wrapped intent inside the chooser.
        assertEquals("快来玩", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clipboardRoundTripEscapesQuotesBackslashesAndNewlines() {
        // The Java literal holds: it's a, a backslash, b, a newline, c.
        DeviceModule.copyToClipboard("it's a\\b\nc");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("it's a\\b\nc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        DeviceModule.getClipContent();
        // In the callback the quote becomes \', the backslash becomes \\ and the newline becomes
        // \n, so the text stays a valid single-quoted JavaScript string.
        assertEquals("[clipCallback( 'it\\'s a\\\\b\\nc');]", scripts().toString());
    }

    @Test
    public void shakeListeningAboveThresholdOnly() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        DeviceModule.shakePhoneListenerDo(true);
        // All three axes at 16 stay silent even though their combined length is about 27.7, while
        // one axis at -16.5 fires. The test is therefore per axis, uses absolute values, and has
        // its threshold between 16 and 16.5.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{16f, -16f, 16f}).build());
        assertTrue(scripts().isEmpty());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, -16.5f}).build());
        assertEquals("[shakePhoneCallback('');]", scripts().toString());
        DeviceModule.shakePhoneListenerDo(false);
        // Switching off must unregister the same listener object that DeviceModule keeps in
        // mShakeListener.
        assertFalse(shadowOf(sm).hasListener(DeviceModule.mShakeListener));
    }

    @Test
    public void rotateListening() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetic);
        DeviceModule.rotatePhoneListenerDo(true);
        // Models a flat device, with gravity only along z and the field in the y–z plane, so all
        // three orientation angles come out as zero of either sign.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build(), accelerometer);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0f, 20f, -40f}).build(), magnetic);
        // Only the newest script is checked, because it is the one produced after both readings
        // are known.
        assertTrue(scripts().get(scripts().size() - 1).matches("rotatePhoneCallback\\(-?0\\.0,-?0\\.0,-?0\\.0\\);"));
        DeviceModule.rotatePhoneListenerDo(false);
        assertFalse(shadowOf(sm).hasListener(DeviceModule.mRotateListener));
    }

    @Test
    public void volumeListening() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        DeviceModule.audioValumeListenerDo(true);
        // Trace: listening starts by reporting the current level 4. The ring-stream broadcast is
        // then ignored, and the music-stream broadcast reports 6.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        app.sendBroadcast(volumeChanged(AudioManager.STREAM_RING));
        app.sendBroadcast(volumeChanged(AudioManager.STREAM_MUSIC));
        DeviceModule.audioValumeListenerDo(false);
        // A second stop must not throw, and the broadcast after it must add nothing.
        DeviceModule.audioValumeListenerDo(false);
        app.sendBroadcast(volumeChanged(AudioManager.STREAM_MUSIC));
        assertEquals("[voiceChangeCallback(4," + max + ");, voiceChangeCallback(6," + max + ");]", scripts().toString());
    }

    private static Intent volumeChanged(int stream) {
        // Builds the volume-change broadcast with the stream type extra that the listener filters
        // on.
        return new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream);
    }

    @Test
    public void chargingListening() {
        // Expected: connecting maps to 1 and disconnecting to 0.
        DeviceModule.batteryStateListenerDo(true);
        // the power broadcasts carry no battery status
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        DeviceModule.batteryStateListenerDo(false);
        // A repeated stop must be harmless, and the later connect, even with a full status extra,
        // must add nothing.
        DeviceModule.batteryStateListenerDo(false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals("[batteryStatusChanged(1);, batteryStatusChanged(0);]", scripts().toString());
    }

    @Test
    public void openSysSetting() {
        DeviceModule.openSysSetting();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings page must be opened for this app's own package.
        assertEquals("package:com.cocos.game", intent.getDataString());
    }
}
