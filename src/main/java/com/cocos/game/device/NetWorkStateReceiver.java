/*
 * Receives the connectivity broadcasts registered by DeviceModule.netChangeListenerDo and passes
 * each one to DeviceModule.netChangeCallback, which reports the current status to the game; the
 * API-level branches only print to stdout.
 */
package com.cocos.game.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NetWorkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("网络状态发生变化");
        DeviceModule.netChangeCallback();
        if(Build.VERSION.SDK_INT < 23){
            System.out.println("API level " + Build.VERSION.SDK_INT);
        }else{
            System.out.println("API level 大于23");
            System.out.println("API level " + Build.VERSION.SDK_INT);
        }

    }
}
