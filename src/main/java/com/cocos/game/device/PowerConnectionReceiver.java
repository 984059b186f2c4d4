/*
 * Listens for power broadcasts, logs whether a charger was connected or disconnected, and reports
 * a charging flag of 1 or 0 to DeviceModule.batteryConnectChanged.
 */
package com.cocos.game.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

public class PowerConnectionReceiver extends BroadcastReceiver {
    public PowerConnectionReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("cocos2dx", "充电发生变化：");
        String action = intent.getAction();

        switch (action) {
            case Intent.ACTION_POWER_CONNECTED:
                Log.d("cocos2dx", "充电连接：");
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                Log.d("cocos2dx", "充电断开：");
                break;
            default:
                break;
        }

        //是否充电状态
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // The device counts as charging when the battery status extra is charging or full, or when
        // the action is power-connected, because that broadcast carries no status. A missing extra
        // reads as -1 and matches neither status, so a disconnect reports 0.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL ||
                //接上电源的广播不带电池状态
                Intent.ACTION_POWER_CONNECTED.equals(action);

        if (isCharging) {
            DeviceModule.batteryConnectChanged(1);
        } else {
            DeviceModule.batteryConnectChanged(0);
        }
    }
}
