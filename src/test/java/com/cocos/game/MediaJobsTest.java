/*
 * Runs the media jobs end to end against an in-memory image store registered under the media
 * authority. It covers screenshot detection from store changes, photo picking through
 * ModifyImageActivity, and saving a file into the gallery. JUnit runs the base class's @Before
 * first, so the activity is already started when the store is set up.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.cocos.game.device.DeviceModule;
import com.cocos.game.device.ModifyImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaJobsTest extends AppActivityTestBase {
    private MediaStoreProvider media;

    @Before
    public void provideMediaStore() {
        // Registers MediaStoreProvider under MediaStore.AUTHORITY, so the inserts, queries and
        // file opens made by the code under test reach it.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private void addImage(String path, long secondsAgo) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        // DATE_ADDED is in seconds, so secondsAgo is subtracted after the clock is divided by
        // 1000.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - secondsAgo);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The explicit notify is what wakes the registered content observers, because
        // MediaStoreProvider sends none on insert.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    @Test
    public void screenShotListening() {
        DeviceModule.screenShotListenerDo(true);
        // Added a minute before listening began, so it fails the start-time check and nothing is
        // reported.
        addImage("/sdcard/Pictures/Screenshots/Screenshot_0.png", 60);
        assertTrue(scripts().isEmpty());
        addImage("/sdcard/Pictures/Screenshots/Screenshot_1.png", 0);
        // Called only to run the main-thread observers before the next insert, so each new insert
        // is the newest row when it is read.
        scripts();
        // A camera photo becomes the newest row here, but its path lacks "screenshot".
        addImage("/sdcard/DCIM/Camera/IMG_2.jpg", 0);
        scripts();
        DeviceModule.screenShotListenerDo(false);
        // Added after stopping, so this screenshot must not appear and exactly one callback is
        // expected.
        addImage("/sdcard/Pictures/Screenshots/Screenshot_3.png", 0);
        assertEquals("[screenShotCallback('/sdcard/Pictures/Screenshots/Screenshot_1.png');]", scripts().toString());
    }

    @Test
    public void selectPhoto() throws IOException {
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        String target = new File(app.getFilesDir(), "head.png").getPath();
        DeviceModule.selectPhoto(target);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ModifyImageActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the constant's own name as its value; the target path reaches
        // ModifyImageActivity separately, through its "imageName" extra.
        assertEquals("choosePhotoImage", started.getStringExtra(ModifyImageActivity.choosePhotoImage));

        ModifyImageActivity activity = Robolectric.buildActivity(ModifyImageActivity.class, started).setup().get();
        ShadowActivity picker = shadowOf(activity);
        Intent pick = picker.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Delivers a file URI as the picked image, so openInputStream reads the four bytes written
        // above.
        picker.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(target).toPath()));
        assertTrue(activity.isFinishing());

        // A second activity built from the same intent is cancelled, which must report false with
        // an empty path.
        ShadowActivity cancelled = shadowOf(Robolectric.buildActivity(ModifyImageActivity.class, started).setup().get());
        cancelled.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("[selectPhotoCallback(true, '" + target + "');, selectPhotoCallback(false, '')]", scripts().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveFileToPhoto() throws IOException {
        // Native graphics mode makes compress write real PNG bytes, so saveFileToPhoto receives a
        // decodable image.
        File image = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DeviceModule.saveFileToPhoto(image.getPath());
        // The saved row's display name is "shotscreen", not the source file's name.
        assertEquals("shotscreen", media.rows.get(0).getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        // The provider's first insert gets id 1, so the image bytes must have been written to that
        // row's file.
        assertTrue(media.file(Uri.parse("content://media/external/images/media/1")).length() > 0);
        // A media-scan broadcast for the original file path must also have been sent.
        Intent scan = shadowOf(app.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + image.getPath(), scan.getDataString());
    }
}
