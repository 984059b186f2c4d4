/*
 * Provides static helpers that check and request runtime permissions through the AppActivity
 * stored by setContext, which must be called before any other method. Each check asks the
 * PackageManager whether this package holds one permission, and returns true only for
 * PERMISSION_GRANTED. Requests use MY_PERMISSION as the request code, which MicSoundListener's
 * result handler matches.
 */
package com.cocos.game.device;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.cocos.game.AppActivity;

public class PermissionModule extends Activity  {

    private static AppActivity app=null;
    /**
     * Shared request code. Every request here uses 1, so results cannot be told apart by code
     * alone.
     */
    public final static int MY_PERMISSION = 1;
    public static void setContext(AppActivity context){
        app = context;
    }




    public static boolean checkLocationAuth()
    {

        PackageManager pm = app.getPackageManager();
        int permissionCheck =pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION",app.getApplicationContext()
                .getPackageName());

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCameraAuth()
    {
        PackageManager pm = app.getPackageManager();
        int permissionCheck =pm.checkPermission("android.permission.CAMERA",app.getApplicationContext()
                .getPackageName());
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
    public static boolean checkRecordAuth()
    {

        PackageManager pm = app.getPackageManager();
        int permissionCheck =pm.checkPermission("android.permission.RECORD_AUDIO",app.getApplicationContext()
                .getPackageName());

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
    public static boolean checkWriteExternalAuth()
    {

        PackageManager pm = app.getPackageManager();
        int permissionCheck =pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",app.getApplicationContext()
                .getPackageName());

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public  static  boolean sendPermissionForAllPermission()
    {
        // Requests six permissions at once without checking which are already held. The return
        // value is always true and says nothing about the user's answer.
        ActivityCompat.requestPermissions(app,new String[]{"android.permission.RECORD_AUDIO","android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE","android.permission.CAMERA","android.permission.ACCESS_COARSE_LOCATION","android.permission.CALL_PHONE"},MY_PERMISSION);
        return true;

    }



}
