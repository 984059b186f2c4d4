/*
 * Detects shakes from raw accelerometer readings and calls DeviceModule.shakePhoneCallback
 * whenever a reading qualifies. The constructor only fetches the sensor service, so the caller
 * must call onStart to register and onStop to unregister.
 */
package com.cocos.game.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class ShakeListener implements SensorEventListener {
    private static final int SENSOR_VALUE = 16;
    private SensorManager mSensorManager = null;
    private OnShakeListener mOnShakeListener = null;

    public interface OnShakeListener {
        void onShake();
    }

    public ShakeListener(Context c) {
        mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mOnShakeListener = listener;
    }

    public void onStart() {
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onStop() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;

        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // An event counts as a shake when any axis exceeds 16 m/s² in magnitude, about 1.6 g.
            // A device at rest sees only gravity, roughly 9.8 on one axis, so it never triggers.
            // Every consecutive event over the threshold fires the callback again.
            if ((Math.abs(values[0]) > SENSOR_VALUE
                    || Math.abs(values[1]) > SENSOR_VALUE || Math
                    .abs(values[2]) > SENSOR_VALUE)) {
                Log.i("cocos2dx-ShakeListener", "onSensorChanged=====> X:" + values[0] + " Y:" + values[1] + " Z:" + values[2]);
                DeviceModule.shakePhoneCallback();
            }
        }
    }
}
