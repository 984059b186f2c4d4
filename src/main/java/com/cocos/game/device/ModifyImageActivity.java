/*
 * Opens the system gallery picker as soon as it starts, copies the chosen image's bytes to the
 * path given in its "imageName" extra, and reports the outcome to DeviceModule.selectPhotoCallback
 * before finishing. A cancelled pick, missing data or a failed copy all report false with an empty
 * path.
 */
package com.cocos.game.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//打开系统相册选图, 选中的图片拷贝到游戏给的路径
public class ModifyImageActivity extends Activity {
    public static final String choosePhotoImage = "choosePhotoImage";
    private static final int REQUEST_PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the picker only on a fresh start; after a recreation the picker is already open
        // and its result still comes back here, so opening it again would stack a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pick, REQUEST_PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String imageName = getIntent().getStringExtra("imageName");
        // The check short-circuits, so copyPhoto runs only for an OK result that carries a content
        // URI.
        boolean saved = resultCode == RESULT_OK && data != null && data.getData() != null && copyPhoto(data, imageName);
        DeviceModule.selectPhotoCallback(saved, saved ? imageName : "");
        finish();
    }

    private boolean copyPhoto(Intent data, String imageName) {
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(imageName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
