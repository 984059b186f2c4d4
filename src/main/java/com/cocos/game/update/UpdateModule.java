/*
 * Exposes the APK update flow to the game's script layer through static methods. init must run
 * first, with the AppActivity, to build the shared UpdateManager; after that, script can start,
 * cancel and install downloads. Download events from UpdateManager become JavaScript calls such as
 * downloadApkProgress, which are evaluated on the game thread. Starting a download first checks
 * storage permissions. When they are missing, it requests them and returns false, keeping the URL
 * in apkUrlStr so onRequestPermissionsResult can start that download.
 */
package com.cocos.game.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateModule extends Activity{
    public static UpdateManager m_updateMan = null;
    private static Context m_Context = null;
    private static AppActivity app = null;

    /**
     * Connects only to read the Content-Length value. It returns -1 when the server sends no
     * length and 0 when the connection fails with an I/O error.
     */
    public static int getServerApkSize(String path) {
        // 定义URL对象
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        int fileLength = 0;

        try {
            // 打开URL链接
            HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
            // 获得文件长度
            fileLength = urlcon.getContentLength();
            urlcon.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileLength;
    }

    /**
     * The last progress value sent to script, in tenths of a percent; it is reset to 0 each time a
     * download starts.
     */
    static int nLastProgress = 0;
    public static void init(Context context) {
        // Because of this cast, init must receive the AppActivity, which is later used to request
        // permissions.
        app = (AppActivity)context;
        m_Context = context;
        String folder = getDowloadPath(context);
        m_updateMan = new UpdateManager(m_Context, folder);
    }

    static String apkUrlStr = "";

    public static boolean startDownApk(String apkUrl) {
        Log.d("cocos2dx", "getPermission");
        boolean bOk = getPermission();
        Log.d("cocos2dx", "读写权限申请完毕");

        // The URL is stored before the permission outcome is known, so the permission result
        // handler can start the same download once access is granted.
        apkUrlStr = apkUrl;

        // Returns false both when permission is missing and when a download is already running.
        if (bOk) {
            boolean isDownStart = m_updateMan.downloadPackage(apkUrl);
            Log.d("cocos2dx", "startDownApk1111");
            if (isDownStart) {
                Log.d("cocos2dx", "isDownStart");
                nLastProgress = 0;
                return true;
            }
        }

        Log.d("cocos2dx", "读写权限申请失败");
        return false;
    }

    public static void cancelDownloadApk() {
        m_updateMan.cancelDownload();
    }

    public static void startInstallApk() {
        //构造被安装的APP存储路径
        String folder = getDowloadPath(m_Context);
        //设置相应的读写权限
        setPermission(folder);

        m_updateMan.installApk();
    }

    public static boolean isHasApk() {
        return m_updateMan.isHasApk();
    }

    public static void downloadProgressChanged(int progress, int totalsize) {
        // A value lower than or equal to the last one, such as a restarted download's first
        // report, becomes the new baseline that later values are compared against.
        if (progress <= nLastProgress) {
            nLastProgress = progress;
        }

        // Any rise of at least one unit is forwarded; for example, 250 after 249 is sent. A value
        // of 1000 is always forwarded, even when it repeats.
        if (progress - nLastProgress >= 1 || progress == 1000) {
            nLastProgress = progress;

            // Builds a call such as downloadApkProgress('250','1400000'); with both numbers passed
            // as quoted strings.
            String code = "downloadApkProgress(";
            code += "'" + progress + "',";
            code += "'" + totalsize + "');";
            runUpdateJsCode(code);
        }
    }

    /**
     * errorMsg is not passed on; script receives only the true or false flag.
     */
    public static void downloadCompleted(Boolean success, CharSequence errorMsg) {
        if (success) {
            Log.d("cocos2d-Update", "UpdateCallback downloadCompleted true");

            String code = "downloadApkCompleted(true);";
            runUpdateJsCode(code);
        } else {
            Log.d("cocos2d-Update", "UpdateCallback downloadCompleted false");

            String code = "downloadApkCompleted(false);";
            runUpdateJsCode(code);
        }
    }

    public static void downloadCanceled() {
        Log.d("cocos2d-Update", "UpdateCallback downloadCanceled");

        String code = "downloadApkCanceled(false);";
        runUpdateJsCode(code);
    }

    public static String getDowloadPath(Context context) {
        String folder;
        try{
            // Uses the app's own external Downloads folder when external storage is mounted or not
            // removable. Otherwise, or on any exception, it falls back to the shared public
            // Downloads folder.
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()){
                folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
            } else {
                folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            }
        }catch (Exception e) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        return folder;
    }

    public static boolean getPermission() {
        Log.d("cocos2dx", "读写权限申请开始");

        //判断是否已经赋予权限
        if(ContextCompat.checkSelfPermission(m_Context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(m_Context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("cocos2dx", "已有读写权限");
            return true;
        } else {
            Log.d("cocos2dx", "读写权限申请");
            // Requests both permissions with request code 1 and returns false at once, because the
            // user's answer arrives asynchronously.
            ActivityCompat.requestPermissions(app,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        return false;
    }

    public static void setPermission(String filePath) {
        // Runs chmod 777 on the download folder in a separate process. exec does not wait for that
        // process, so installApk can run before the chmod finishes.
        String command = "chmod 777 " + filePath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*添加申请权限后的回调函数，写入相应的处理代码*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the order the
            // permissions were requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //用户的请求代码，如果是1则为读写权限申请返回的标志
                boolean isDownStart = m_updateMan.downloadPackage(apkUrlStr);
                Log.d("cocos2dx", "startDownApk1111");
                if (isDownStart) {
                    Log.d("cocos2dx", "isDownStart");
                    nLastProgress = 0;
                }
            } else {
                //失败的处理;
                Log.d("cocos2dx", "fail");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void runUpdateJsCode(final String code) {
        // Evaluation is posted to the game thread, since callers here include the download worker
        // thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(code);
            }
        });
    }

}
