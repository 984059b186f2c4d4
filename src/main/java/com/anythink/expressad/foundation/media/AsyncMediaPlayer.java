/*
 * Tracks the asynchronous preparation of a MediaPlayer. prepare stores the player and url, marks
 * loading, installs a completion callback, then calls prepareAsync. The callback sets prepared,
 * clears loading and forwards to any listener registered through setPreparedListener, all under
 * the shared lock that the status getters also take.
 */
package com.anythink.expressad.foundation.media;

import android.media.MediaPlayer;

public final class AsyncMediaPlayer {

    private volatile MediaPlayer.OnPreparedListener preparedListener;

    private volatile boolean prepared = false;

    private volatile boolean loading;

    Object lock = new Object();

    private MediaPlayer player;

    private String sourceUrl;

    private void prepare(final MediaPlayer player, final String url) {
        this.player = player;
        this.sourceUrl = url;
        loading = true;

        // The callback is installed before prepareAsync so that a preparation finishing quickly is
        // still seen.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mediaPlayer) {
                // The lock orders this against setPreparedListener, so a listener set after
                // preparation completes is not called.
                synchronized (lock) {
                    prepared = true;
                    loading = false;
                    if (preparedListener != null) {
                        preparedListener.onPrepared(mediaPlayer);
                    }
                }
            }
        });

        // If prepareAsync throws, loading ends with prepared still false and the listener is never called.
        try {
            player.prepareAsync();
        } catch (Throwable e) {
            loading = false;
        }
    }

    private boolean isLoading() {
        synchronized (lock) {
            return loading;
        }
    }

    private boolean isPrepared() {
        synchronized (lock) {
            return prepared;
        }
    }

    private void setPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        synchronized (lock) {
            this.preparedListener = preparedListener;
        }
    }

    private String getSourceUrl() {
        return sourceUrl;
    }

    private MediaPlayer getPlayer() {
        return player;
    }

}
