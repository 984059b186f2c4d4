/*
 * Tests the microphone listener, the permission checks and request, and the volume helper on the
 * running activity. ShadowAudioRecord feeds the microphone a constant sample that the test
 * chooses. Callbacks are collected by advancing the main looper and idling any looper whose thread
 * is named "MicSoundListener". Permissions are removed from the package's requested list to make
 * their checks fail.
 */
package com.cocos.game;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.cocos.game.device.DeviceModule;
import com.cocos.game.device.PermissionModule;
import com.cocos.game.device.VoiceVolumn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionJobsTest extends AppActivityTestBase {
    /**
     * Volatile because the feed callback reads it off the main thread while the test writes it.
     */
    private volatile short sample;

    private void feedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every sample read equals the current value of sample, so the level stays
                // constant until the test changes it.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, sample);
                return sizeInShorts;
            }
        });
    }

    private static int micCallbacks() {
        // Lets 30 ms of main-looper time pass, so delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("MicSoundListener")) {
                shadowOf(looper).idle();
            }
        }
        return (int) scripts().stream().filter(s -> s.startsWith("micSoundCallback(")).count();
    }

    private void denyInManifest(String permission) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Removing the permission from the requested list makes the checks below report it as not
        // granted.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(permission)).toArray(String[]::new);
    }

    @Test
    public void micSoundListeningWithPermission() {
        feedMicrophone();
        DeviceModule.micSoundListenerDo(true);
        // the blocking reads keep off the main thread
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        sample = 2;
        // A sample of 2 squares to 4, too quiet for any callback.
        assertEquals(0, micCallbacks());
        // 16-bit samples: 256 squared, not its bytes 0 and 1
        sample = 256;
        assertTrue(micCallbacks() > 0);
        // Every sample is 256, so the mean square and the first reported value are 65536.0.
        assertEquals("micSoundCallback(65536.0);", scripts().get(0));
        DeviceModule.micSoundListenerDo(false);
        int heard = micCallbacks();
        // After stopping, another round of looping must add no callbacks.
        assertEquals(heard, micCallbacks());
    }

    @Test
    public void micSoundListeningAsksThenStartsOnGrant() {
        denyInManifest(Manifest.permission.RECORD_AUDIO);
        feedMicrophone();
        sample = 256;
        DeviceModule.micSoundListenerDo(true);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // Without the grant, starting asks only for RECORD_AUDIO and reports nothing yet.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(0, micCallbacks());
        // Passing the grant through AppActivity starts the listener, which then reports the fed
        // level.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(micCallbacks() > 0);
    }

    @Test
    public void permissionChecksAndRequest() {
        assertTrue(PermissionModule.checkLocationAuth());
        assertTrue(PermissionModule.checkRecordAuth());
        assertTrue(PermissionModule.checkWriteExternalAuth());
        assertTrue(PermissionModule.checkCameraAuth());
        denyInManifest(Manifest.permission.CAMERA);
        assertFalse(PermissionModule.checkCameraAuth());
        // Returns true here and issues one request with code MY_PERMISSION for six permissions,
        // even though only the camera is missing.
        assertTrue(PermissionModule.sendPermissionForAllPermission());
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(PermissionModule.MY_PERMISSION, request.requestCode);
        assertEquals(6, request.requestedPermissions.length);
    }

    @Test
    public void volumeReadAndAdjustIsClamped() {
        VoiceVolumn volume = DeviceModule.mVoiceVolumnModle;
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), volume.GetRingVoiceMax());
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        assertEquals(2, volume.GetCallVoiceCurrentValue());
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Volume 3 raised by 2 reads back as 5.
        volume.AddMusicVoiceVolumn(2);
        assertEquals(5, volume.GetMusicVoiceCurrentValue());
        // Raising by 1000 stops at the stream maximum, and lowering by 1000 below stops at 0.
        volume.AddMusicVoiceVolumn(1000);
        assertEquals(volume.GetMusicVoiceMax(), volume.GetMusicVoiceCurrentValue());
        volume.ReduceMusicVoiceVolumn(1);
        assertEquals(volume.GetMusicVoiceMax() - 1, volume.GetMusicVoiceCurrentValue());
        volume.ReduceMusicVoiceVolumn(1000);
        assertEquals(0, volume.GetMusicVoiceCurrentValue());
    }
}
