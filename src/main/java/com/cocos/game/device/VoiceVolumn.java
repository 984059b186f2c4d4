/*
 * Wraps AudioManager to read the current and maximum volume of the voice-call, system, ring and
 * music streams. It also steps the music volume up or down within the range 0 to its maximum, and
 * watches for changes to the music volume. registerVolumeReceiver and unregisterVolumeReceiver
 * must be called on the same instance. While the receiver is registered, each music-stream change
 * is pushed to DeviceModule.voiceChangeCallback.
 */
package com.cocos.game.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

//voice volumn wrapper for java

public class VoiceVolumn {
    private static final String TAG = "Main_VoiceVolumnWrapper";

    public VoiceVolumn (Context context) {
        this._Context = context;
        this._AudioManager = (AudioManager)_Context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int GetCallVoiceMax() {
        return _AudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }

    public int GetCallVoiceCurrentValue() {
        return _AudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    public int GetSystemVoiceMax() {
        return _AudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }

    public int GetSystemVoiceCurrentValue() {
        return _AudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    }

    public int GetRingVoiceMax() {
        return _AudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    public int GetRingVoiceCurrentValue() {
        return _AudioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    public int GetMusicVoiceMax() {
        return  _AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int GetMusicVoiceCurrentValue() {
        return  _AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Adds value to the current music level and caps the result at the stream maximum. For
     * example, current 12 plus value 5 gives 17, which is capped to a maximum of 15.
     * FLAG_PLAY_SOUND asks the system to play its volume-change sound.
     */
    public void AddMusicVoiceVolumn(int value) {
        int currentVolume = GetMusicVoiceCurrentValue();
        currentVolume = currentVolume + value;
        currentVolume = (currentVolume > GetMusicVoiceMax())? GetMusicVoiceMax():currentVolume;
        _AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
    }
    /**
     * Subtracts value and floors the result at 0: for example, current 3 minus value 5 gives -2,
     * which is stored as 0.
     */
    public void ReduceMusicVoiceVolumn(int value) {
        int currentVolume = GetMusicVoiceCurrentValue();
        currentVolume = currentVolume - value;
        currentVolume = (currentVolume < 0)? 0:currentVolume;
        _AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    public void registerVolumeReceiver() {
        // Every call creates a new receiver, and only the latest one is kept in mVolumeReceiver,
        // which is the reference unregisterVolumeReceiver uses.
        mVolumeReceiver = new MyVolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_VOLUME_CHANGED);
        this._Context.registerReceiver(mVolumeReceiver, filter);
    }

    public void unregisterVolumeReceiver() {
        if (mVolumeReceiver != null) {
            this._Context.unregisterReceiver(mVolumeReceiver);
            // Clearing the reference turns a repeated unregister call into a no-op instead of
            // handing the Context a receiver it has already dropped.
            mVolumeReceiver = null;
        }
    }

    /**
     * The action and extra names are written out as raw strings. The volume-changed broadcast
     * arrives for every stream type, and the extra tells the streams apart.
     */
    private final static  String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    private final static  String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    private MyVolumeReceiver mVolumeReceiver;
    private Context _Context;
    private AudioManager _AudioManager;

    private class MyVolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isReceiveVolumeChange(intent)) {
                // The level is read again from AudioManager rather than taken from the intent, so
                // the callback gets the music volume as it is when the broadcast is handled.
                int currVolume = _AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Log.i(TAG, "onReceive:isReceiveVolumeChange currVolume " + currVolume);
                DeviceModule.voiceChangeCallback(currVolume);
            }
        }
    }

    private boolean isReceiveVolumeChange(Intent intent) {
        // Accepts only volume-change broadcasts for the music stream. A missing stream extra
        // defaults to -1, which never equals STREAM_MUSIC, so such intents are ignored.
        return  intent.getAction() != null &&
                intent.getAction().equals(ACTION_VOLUME_CHANGED) &&
                intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC;
    }


}
