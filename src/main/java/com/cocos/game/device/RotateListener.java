/*
 * Combines accelerometer and magnetic field readings into orientation angles and forwards them to
 * DeviceModule.rotatePhoneCallback. The constructor looks up both sensors and registers for their
 * updates right away, so events arrive as soon as an instance exists; onStop unregisters. Each
 * sensor event replaces the stored vector for its sensor type and then recomputes orientation from
 * both stored vectors. Until both sensors have reported, the other vector is still its initial
 * zero-filled array.
 */
package com.cocos.game.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class RotateListener implements SensorEventListener {


    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 传感器管理器
     */
    private SensorManager mSensorManager;
    /**
     * 传感器
     */
    private Sensor mAccelerometer;
    private Sensor mMagnetic;
    /**
     * 重力数值
     */
    private float[] mAccelerometerValues = new float[3];
    /**
     * 地磁场数值
     */
    private float[] mMagneticValues = new float[3];

    public interface OnOrientationListener {
        void onOrientationChanged(float azimuth, float pitch, float r);
    }

    private OnOrientationListener mOnOrientationListener;

    public RotateListener(Context context) {
        this.mContext = context;
        onStart();
    }

    public void setOnOrientationListener(OnOrientationListener onOrientationListener) {
        this.mOnOrientationListener = onOrientationListener;
    }

    public void onStart() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        Log.d("cocos2d-x", "注册rotate函数");
        registerListener();
    }

    public void onStop() {
        unregisterListener();
    }

    public void registerListener() {
        // If either sensor is missing, nothing is registered and no orientation callbacks ever
        // fire, since both vectors are needed to build the rotation matrix.
        if (null == mSensorManager || null == mAccelerometer || null == mMagnetic) {
            return;
        }

        Log.d("cocos2d-x", "注册rotate函数成功");
        mSensorManager.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mMagnetic,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterListener() {
        mSensorManager.unregisterListener(this);
    }

    private void calculateOrientation() {

        float[] values = new float[3];
        float[] R = new float[9];

        SensorManager.getRotationMatrix(R, null, mAccelerometerValues, mMagneticValues);
        SensorManager.getOrientation(R, values);

        // getOrientation gives azimuth in radians from -pi to pi. Converting to degrees and adding
        // 360 to negative values maps it into 0 to 360.
        float azimuth = (float) Math.toDegrees(values[0]);
        if (azimuth < 0) {
            azimuth += 360;
        }

        // Azimuth is truncated down to a multiple of 5 degrees: for example, 237.8 / 5 = 47.56,
        // which truncates to 47, giving 47 * 5 = 235.
        int azimuthKeep = (int) (azimuth / 5.0f);
        azimuth = azimuthKeep * 5.0f;

        float pitch = (float) Math.toDegrees(values[1]);
        float roll = (float) Math.toDegrees(values[2]);

        Log.d("cocos2d-x", "航向角：" + azimuth + "--俯仰角：" + pitch + "--翻滚角：" + roll);
        DeviceModule.rotatePhoneCallback(azimuth, pitch, roll);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            mAccelerometerValues = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            mMagneticValues = event.values;
        }

        Log.d("cocos2d-x", "rotate动作");
        calculateOrientation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
