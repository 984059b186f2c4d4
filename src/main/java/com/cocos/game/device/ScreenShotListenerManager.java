/*
 * Watches the internal and external image stores and reads the newest image row on every change.
 * The path is reported to DeviceModule.screenShotCallback only when it contains "screenshot" in
 * any case, was added since listening began, and differs from the last path reported. startListen
 * always unregisters first, so calling it twice still leaves only one pair of observers. The
 * observers are built on a main-looper handler, so their callbacks run on the main thread.
 */
package com.cocos.game.device;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

public class ScreenShotListenerManager {
    /**
     * Reads only the file path and the add time, in seconds since the epoch, from each row.
     */
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    private final Context mContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private MediaContentObserver mInternalObserver;
    private MediaContentObserver mExternalObserver;
    private long mStartListenTime;
    /**
     * Remembers the last reported path, because several change notifications can point at the same
     * newest row and each would otherwise report it again.
     */
    private String mLastCallbackPath;

    private ScreenShotListenerManager(Context context) {
        mContext = context;
    }

    public static ScreenShotListenerManager newInstance(Context context) {
        return new ScreenShotListenerManager(context);
    }

    public void startListen() {
        stopListen();
        //只回调开始监听之后新增的截图, DATE_ADDED 以秒为单位
        mStartListenTime = System.currentTimeMillis() / 1000;
        mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // notifyForDescendants is true, so changes under item URIs below each collection also
        // trigger the observer.
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
    }

    public void stopListen() {
        if (mInternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mInternalObserver);
            mInternalObserver = null;
        }
        if (mExternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mExternalObserver);
            mExternalObserver = null;
        }
    }

    //读取最新的一张图片, 是截图就回调
    private void handleMediaContentChange(Uri contentUri) {
        try (Cursor cursor = mContext.getContentResolver().query(contentUri, MEDIA_PROJECTIONS, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " desc")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
            // Example: listening began at 1000 s. A row
            // /sdcard/Pictures/Screenshots/Screenshot_1.png added at 1005 is reported. The same
            // kind of path added at 940 fails the time check, and a camera image added at 1005
            // fails the substring check.
            if (path != null && dateAdded >= mStartListenTime && path.toLowerCase().contains("screenshot")
                    && !path.equals(mLastCallbackPath)) {
                mLastCallbackPath = path;
                DeviceModule.screenShotCallback(path);
            }
        }
    }

    private class MediaContentObserver extends ContentObserver {
        private final Uri mContentUri;

        MediaContentObserver(Uri contentUri) {
            super(mUiHandler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleMediaContentChange(mContentUri);
        }
    }
}
