/*
 * Gives the running activity to the device, update and permission modules once the engine activity
 * has been created. It later routes each permission result by its first permission name:
 * microphone results go to the shared mic listener held by DeviceModule, and storage-write results
 * go to a new UpdateModule.
 */
package com.cocos.game;

import android.Manifest;
import android.os.Bundle;

import com.cocos.game.device.DeviceModule;
import com.cocos.game.device.MicSoundListener;
import com.cocos.game.device.PermissionModule;
import com.cocos.game.update.UpdateModule;
import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the modules receive an activity that has already been
        // fully created.
        DeviceModule.init(this);
        UpdateModule.init(this);
        PermissionModule.setContext(this);
    }

    //权限申请的回调交给为它写的处理函数
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Guards the permissions[0] reads below, because Android can deliver empty arrays when a
        // request is interrupted.
        if (permissions.length == 0) {
            return;
        }
        if (Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
            // Creates the shared listener when none is held, so a microphone result is never
            // delivered to a null field.
            if (DeviceModule.mMicSoundListener == null) {
                DeviceModule.mMicSoundListener = new MicSoundListener();
            }
            DeviceModule.mMicSoundListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            new UpdateModule().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
