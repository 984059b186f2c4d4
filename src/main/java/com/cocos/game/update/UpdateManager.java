/*
 * Downloads an APK from a URL into a fixed file name inside the save folder on a background
 * thread. Progress, completion, failure and cancellation are reported to UpdateModule's static
 * callbacks, and installApk later hands that file to the system package installer. A static flag
 * limits downloads to one at a time across all instances. cancelDownload sets an instance flag
 * that the download loop checks after each chunk it writes. httpStringGet is a separate static
 * helper that fetches a page as text.
 */
package com.cocos.game.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateManager {
    /**
     * Android 7.0 (API level 24). From this level on, installApk must give the installer a
     * FileProvider content URI instead of a file URI.
     */
    public static final int SYSTEM_VERSION_7 = Build.VERSION_CODES.N;
    private static final int UPDATE_DOWNLOADING = 1;
    private static final int UPDATE_DOWNLOAD_ERROR = 2;
    private static final int UPDATE_DOWNLOAD_COMPLETED = 3;
    private static final int UPDATE_DOWNLOAD_CANCELED = 4;
    public static final String UPDATE_SAVENAME = "project_two.apk";
    /**
     * The flag is static, so the one-download rule covers every UpdateManager instance. The worker
     * thread sets it and clears it when it finishes, whether the download succeeded, was cancelled
     * or hit an I/O error.
     */
    private static boolean UPDATE_IS_DOWNLOADING = false;
    private String savefolder;
    private Context ctx = null;
    /**
     * Set by cancelDownload on the caller's thread and polled by the download thread after each
     * chunk it writes.
     */
    private Boolean canceled;

    /**
     * Maps message codes to UpdateModule callbacks on the looper of the thread that constructed
     * this UpdateManager. The error case expects msg.obj to carry the error text.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_DOWNLOADING:
                    UpdateModule.downloadProgressChanged(msg.arg1, msg.arg2);
                    break;
                case UPDATE_DOWNLOAD_ERROR:
                    UpdateModule.downloadCompleted(false, msg.obj.toString());
                    break;
                case UPDATE_DOWNLOAD_COMPLETED:
                    UpdateModule.downloadCompleted(true, "");
                    break;
                case UPDATE_DOWNLOAD_CANCELED:
                    UpdateModule.downloadCanceled();
                    break;
            }
        }
    };

    public UpdateManager(Context context, String _savepath) {
        ctx = context;
        savefolder = _savepath;
        Log.e("savefolder", savefolder);
        canceled = false;
    }


    /**
     * 获取网页内容
     */
    public static String httpStringGet(String urlString) throws Exception {

        return httpStringGet(urlString, "utf-8");
    }

    /**
     * Sends a GET with a 3 second connect timeout and a 5 second read timeout, then decodes the
     * body with enc. The body is rebuilt line by line with the platform line separator, so
     * original line endings are normalized and a non-empty result always ends with a separator. An
     * empty body returns an empty string. Exceptions reach the caller; the finally block only
     * makes sure the reader is closed.
     */
    public static String httpStringGet(String urlString, String enc)
            throws Exception {
        BufferedReader br = null;
        String page = null;

        try {
            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter("http.useragent", "android");
            HttpParams httpParams = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpGet httpGet = new HttpGet();
            httpGet.setHeader("Content-Type", "text/plain; charset=utf-8");
            httpGet.setURI(new URI(urlString));
            HttpResponse rsp = httpclient.execute(httpGet);

            br = new BufferedReader(new InputStreamReader(rsp.getEntity()
                    .getContent(), enc));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = br.readLine()) != null) {
                sb.append(line + NL);
            }
            br.close();

            page = sb.toString();
            Log.i("page", page);

            System.out.println(page + "page");

        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                Log.d("BBB", e.toString());
            }

        }

        return page;
    }

    /**
     * Wraps a progress update in an UPDATE_DOWNLOADING message. The handler passes arg1 to
     * downloadProgressChanged as the progress and arg2 as the total size.
     */
    private void sendMessage(int arg1, int arg2) {
        Message msg = new Message();
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.what = UPDATE_DOWNLOADING;
        updateHandler.sendMessage(msg);
    }

    public boolean isHasApk() {
        File apkFile = new File(savefolder, UPDATE_SAVENAME);
        if (apkFile.exists()) {
            Log.e("UpdateManager", "ok");

            return true;
        }
        Log.e("UpdateManager", "not ok");
        return false;
    }

    public void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // On Android 7.0 and later, the APK is exposed through FileProvider under the authority
        // made of the package name plus .TTFileProvider. That authority must match a provider
        // declared for this app, and read access to the URI is granted to the installer.
        if (Build.VERSION.SDK_INT >= SYSTEM_VERSION_7) {
            File file = new File(savefolder, UPDATE_SAVENAME);
            File file1 = new File(ctx
                    .getApplicationContext()
                    .getFileStreamPath(UPDATE_SAVENAME)
                    .getPath());
            Log.e("UpdateManager", "update  7");
            isHasApk();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName = ctx.getPackageName();
            Uri apkUri = FileProvider.getUriForFile(ctx, packageName + ".TTFileProvider", file);
            Log.d("cocos2d-x", "installApk " + packageName + ".TTFileProvider");
            Log.d("cocos2d-x", "file: " + file);
            Log.d("cocos2d-x", "file: " + file1);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 执行的数据类型

            intent.setDataAndType(Uri.fromFile(new File(savefolder, UPDATE_SAVENAME)), "application/vnd.android.package-archive");

        }
        ctx.startActivity(intent);
    }

    public boolean downloadPackage(final String apkUrl) {
        Log.e("downloadPackage_run1", apkUrl);
        // Returns false without starting a thread when a download is already marked as running.
        // The worker checks the flag again and exits quietly if another thread set it first.
        if (UPDATE_IS_DOWNLOADING) {
            return false;
        }

        // Reset here so that a cancel left over from an earlier download does not stop the new one
        // at its first chunk.
        canceled = false;

        new Thread() {
            @Override
            public void run() {
                if (!UPDATE_IS_DOWNLOADING) {
                    UPDATE_IS_DOWNLOADING = true;
                }
                else {
                    return;
                }

                HttpURLConnection conn = null;
                FileOutputStream fos = null;
                InputStream is = null;

                int nSendProb = 0, nCurProb = 0;
                boolean bCompleted = false;

                try {
                    URL url = new URL(apkUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.connect();
                    // getContentLength returns -1 when the server sends no length. Progress below
                    // then comes out negative, never rises above 0, and is never reported, but the
                    // file still downloads.
                    int length = conn.getContentLength();
                    is = conn.getInputStream();
                    File apkFile = new File(savefolder, UPDATE_SAVENAME);
                    File absoluteFile = new File(ctx
                            .getApplicationContext()
                            .getFileStreamPath(UPDATE_SAVENAME)
                            .getPath());
                    // Any APK left by an earlier run is deleted before the new file is opened for
                    // writing.
                    if (apkFile.exists()) {
                        apkFile.delete();
                        Log.e("downloadPackage_run4", "delete");
                    }
                    Log.e("downloadPackage_run4", "11111");
                    Log.e("ApkFile1：", apkFile.toString());
                    fos = new FileOutputStream(apkFile);

                    Log.e("downloadPackage_run5", apkUrl);
                    int count = 0;
                    byte[] buf = new byte[1024];

                    while (true) {
                        int numread = is.read(buf);
                        // read returns -1 at the end of the stream, and a 0 also ends the loop
                        // here. Leaving the loop this way marks the download as complete.
                        if (numread <= 0) {
                            bCompleted = true;
                            break;
                        } else {
                            count += numread;
                            // Progress is counted in tenths of a percent, from 0 to 1000. For
                            // example, 350,000 of 1,400,000 bytes gives 0.25 * 1000 = 250. It is
                            // reported only when it rises, so at most about 1000 progress
                            // callbacks are made whatever the file size.
                            nCurProb = (int) (((float) count / length) * 1000);

                            if (nCurProb > nSendProb) {
                                nSendProb = nCurProb;
                                UpdateModule.downloadProgressChanged(nSendProb, length);
                            }

                            fos.write(buf, 0, numread);

                            // Cancellation is checked after the chunk is written. The loop then
                            // exits with bCompleted still false, so the partial file is closed and
                            // later deleted.
                            if (canceled)
                                break;
                        }
                    }

                    if (canceled) {
                        UpdateModule.downloadCanceled();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.d("cocos2dx", "失败 MalformedURLException");
                    UpdateModule.downloadCompleted(false, e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("cocos2dx", "失败 IOException");
                    Log.e("失败原因", e.getMessage());
                    UpdateModule.downloadCompleted(false, e.getMessage());
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }

                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                //取消或出错时删掉下了一半的安装包
                if (!bCompleted && fos != null) {
                    // Removes the partial file after a cancel or an I/O error. When fos is null,
                    // the output file was never opened, so nothing is deleted.
                    new File(savefolder, UPDATE_SAVENAME).delete();
                }
                // The flag is cleared before the success callback, so script reacting to
                // completion can start another download immediately.
                UPDATE_IS_DOWNLOADING = false;

                if (bCompleted) {
                    UpdateModule.downloadCompleted(true, "");

                }
            }
        }.start();
        return true;
    }

    /**
     * Only requests cancellation: the worker stops after its current chunk and reports through
     * downloadCanceled.
     */
    public void cancelDownload() {
        canceled = true;
    }

}
