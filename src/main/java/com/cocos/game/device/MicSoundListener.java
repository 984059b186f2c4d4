/*
 * Polls the microphone on a background thread and reports loud sound to the game. getNoiseLevel
 * starts an AudioRecord and posts a runnable that reposts itself every 20 ms, reads one buffer and
 * computes the mean of the squared samples. When that mean exceeds 3000, it calls
 * DeviceModule.micSoundCallback. getStop and pause clear the volatile isRun flag from another
 * thread. The next tick then removes the loop and stops and releases the recorder, which
 * getNoiseLevel rebuilds on the next start.
 */
package com.cocos.game.device;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class MicSoundListener  extends Activity {

    /**
     * volatile because it is written on the UI thread and read on the recording thread.
     */
    private volatile boolean isRun =false;
    private boolean isStart=false;
    private  int    number=1;
    private  Runnable runnable=null;
    //录音读取会阻塞, 放在后台线程里做, 不卡主线程
    private HandlerThread recordThread = new HandlerThread("MicSoundListener");
    {
        // The instance initializer runs before recordHandler's field initializer below, so
        // getLooper finds the thread already started.
        recordThread.start();
    }
    Handler recordHandler = new Handler(recordThread.getLooper());

    private  static  int  SAMPLE_RATE_IN_HZ=  44100;
    /**
     * Minimum buffer size for 44.1 kHz mono 16-bit recording; the loop also uses it as the number
     * of shorts read each tick.
     */
    private  int bs = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
    private AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bs);

    private  long  currenttime;
    private  long  endtime;
    private  long   time;

    public  void  getNoiseLevel() {




        // A released recorder reports STATE_UNINITIALIZED, so a restart after a stop builds a new
        // one.
        if (ar.getState() == AudioRecord.STATE_UNINITIALIZED) {
            ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bs);
        }
        ar.startRecording();
        isRun = true;
        runnable = new Runnable() {


            @Override
            public void run() {

                // Reposted first, so the loop keeps running until the else branch removes it. With
                // the 100 ms sleep, each tick takes more than 100 ms.
                recordHandler.postDelayed(this, 20);
                number=0;
                Log.d("cocos2dx", "micSoundListenerDo:888888");
               short[]  buffer = new short[bs];


                try {
                    // 判断是否在录制
                    if (isRun) {
                        // 每100毫秒读取一次录音机音量.
                        Thread.sleep(100);
                        currenttime = System.currentTimeMillis();
                        int r = ar.read(buffer, 0, bs);
                        long v = 0;
                        // 将 buffer 内容取出，进行平方和运算
                        for (int i = 0; i < buffer.length; i++) {
                            // Builds the sum of squares in a long. For example, samples 100 and
                            // -200 add 10000 + 40000.
                            v += buffer[i] * buffer[i];
                        }
                        endtime = System.currentTimeMillis();
                        time = time + (endtime - currenttime);
                        // 平方和除以数据总长度，得到音量大小。
                        double d1 =Math.log10((double) v / r)*10 ;   // 分贝公式

                        // 返回录音数据
                        double testDb=(( float) v / r);
                        Log.d("cocos2dx", String.valueOf(  (float) v / r));
                        // 音量足够大时回调

                        if(testDb> 3000){
                            DeviceModule.micSoundCallback((float)testDb);

                        }

                    } else {
                        // 停止录音, 释放录音机, 再开始时重建
                        if(runnable!=null){
                            // Removing the runnable cancels the post made at the start of this
                            // tick, so no more ticks run.
                            recordHandler.removeCallbacks(runnable);

                        }
                        ar.stop();
                        ar.release();


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        recordHandler.postDelayed(runnable, 20);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("cocos2dx", "micSoundListenerDo:huidiao");
        // Only the shared record request code is handled; on a grant, listening starts through
        // DeviceModule.
        if(requestCode == PermissionModule.MY_PERMISSION ){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DeviceModule.getToMicSoundListener();
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public  void  start(){

    }

    public void  pause(){

        isRun =false;
    }

    public void  getStart(){

        isRun =true;
    }
    public void  getStop(){
        isRun =false;
    }
}
