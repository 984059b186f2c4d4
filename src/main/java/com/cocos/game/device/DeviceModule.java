/*
 * Bridges the Cocos game's JavaScript to Android device features through static methods. init must
 * run first with the AppActivity, because nearly every method reads the stored context and app
 * fields. Calls from JS either return a value at once (device info, battery, network, hashes) or
 * turn a listener or receiver on or off. Those listeners later call the ...Callback methods here.
 * Each callback builds a JavaScript call string and passes it to runJsCode, which runs it on the
 * game thread. Listener toggles post their work to the UI thread, and listener objects are kept in
 * static fields shared across start and stop cycles.
 */
package com.cocos.game.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.editorpage.ShareActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class DeviceModule {
    /**
     * The rotate, mic and shake listeners are created the first time their toggle starts them and
     * are reused by later starts. A stop before any start finds null and does nothing.
     */
    public static  RotateListener  mRotateListener;
    public static  MicSoundListener   mMicSoundListener;
    public static  ShakeListener   mShakeListener;
    /**
     * Created in init, so screenShotListenerDo depends on init having run.
     */
    public static ScreenShotListenerManager mScreenShotListener;
    /**
     * Created once in init and reused. It is registered and unregistered only through
     * netChangeListenerDo.
     */
    public static NetWorkStateReceiver netWorkStateReceiver;
    /**
     * Set on each battery start and cleared on stop. Stop unregisters whichever receiver this
     * field holds at that moment.
     */
    public static PowerConnectionReceiver powerConnectionReceiver;
    /**
     * Guards unregisterReceiver so that a stop without a prior start does nothing instead of
     * throwing IllegalArgumentException.
     */
    private static boolean netChangeRegistered = false;

   public static VoiceVolumn mVoiceVolumnModle;
    private static Context context = null;
    private static AppActivity app = null;
    private static Handler ccHandler = null;
    /**
     * Holds the last computed level in 0..1. It starts at 1 and is returned unchanged when the
     * sticky battery intent is unavailable.
     */
    private static float batteryLevel = 1f;
    public static ShareActivity shareActivity;
    public static String IMEI       = "";
    public static String copyStr    = "";

    /**
     * Must be called with the AppActivity, because the cast throws ClassCastException for any
     * other Context. A second call replaces the volume, screenshot and share objects but keeps the
     * existing network receiver.
     */
    public static void init(Context context) {
        DeviceModule.context = context;
        app=(AppActivity)context;
        if(netWorkStateReceiver==null){
            netWorkStateReceiver = new NetWorkStateReceiver();
        }

        mVoiceVolumnModle=new VoiceVolumn(context);

        mScreenShotListener = ScreenShotListenerManager.newInstance(context);

        shareActivity=new ShareActivity();

    }

    /**
     * Only the network receiver is released here; the other listeners keep their current state.
     */
    public static void stop() {
        netChangeListenerDo(false);
    }

    //执行JavaScript代码
    public static void runJsCode(final  String code){

        // evalString must run on the game thread, so every callback goes through this method
        // whatever thread it starts on.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(code);

            }
        });
    }


    //获取设备名称
    public static String getDeviceName() {
        if (Build.MODEL == null) throw new AssertionError();
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUserToken() {
        // Produces a 32-character lowercase hex token that stays the same as long as ANDROID_ID
        // does.
        return md5(getAndroidID());
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersion() {
        // Returns the manifest versionName, or an empty string when the package lookup fails.
        try {
            PackageManager m = context.getPackageManager();
            PackageInfo p = m.getPackageInfo(context.getPackageName(), 0);
            if (p.versionName == null) throw new AssertionError();
            return p.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getAppVerCode() {
        PackageManager manager = context.getPackageManager();

        String strVerCode = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // Turns the integer code into a decimal string, e.g. 12 becomes "12". The value stays
            // empty if the lookup fails.
            strVerCode = info.versionCode +"";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strVerCode;
    }

    //获取Mac地址
    public static String getMacAddress() {
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    //获取电量
    public static float getBatteryLevel() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        //粘性广播带着当前电量, 直接读取, 不注册接收者
        Intent intent = context.registerReceiver(null, intentFilter);
        // If the sticky intent is null, the previously stored batteryLevel is returned as is.
        if (intent != null) {
            // Both extras default to 0 when missing; the zero-scale check below catches that case.
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 0);
            Log.d("test", level + " --- " + scale);
            if (scale != 0) {
                // For example, level 45 and scale 100 give 0.45. Any result outside 0..1 is
                // clamped to the nearest bound.
                batteryLevel = (float) level / scale;
                if (batteryLevel < 0) {
                    batteryLevel = 0;
                } else if (batteryLevel > 1) {
                    batteryLevel = 1;
                }
            } else {
                // A zero scale would divide by zero, so 0 is reported instead.
                batteryLevel = 0f;
            }
        }

        return batteryLevel;
    }

    //获取网络状况
    public static String getNetworkStatus() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String retstring = "none";
        if (networkInfo == null)
        {
            return retstring;
        }

        // Only mobile and Wi-Fi are mapped. Any other active type, such as Ethernet, keeps the
        // default "none", the same result as having no network.
        int nType = networkInfo.getType();

        if (nType == ConnectivityManager.TYPE_MOBILE) {
            retstring = "wwan";
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            retstring = "wifi";
        }
        return retstring;
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so hashes of non-ASCII input follow that
            // charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255. For example, byte -1 gives
                // "ff", and byte 10 gives "a", which the case 1 branch pads to "0a", so every byte
                // adds exactly two digits.
                String sTmp = Integer.toHexString(0xFF & messageDigest[i]);
                switch(sTmp.length())
                {
                    case 0:
                        hexString.append("00");
                        break;
                    case 1:
                        hexString.append("0").append(sTmp);
                        break;
                    default:
                        hexString.append(sTmp);

                }

            }
            return hexString.toString().toLowerCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the digest is unavailable; callers then get an empty string.
        return "";
    }

    //震动手机
    public static void mobileShake(int timeMs) {
        //指定硬件震动
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // timeMs is the vibration length in milliseconds.
        vibrator.vibrate(timeMs);
    }

    //初始化友盟
    public static void initUmeng(){
        UMConfigure.init(app,"YOUR_UMENG_APP_KEY","Umeng", UMConfigure.DEVICE_TYPE_PHONE,"");
        UMConfigure.setLogEnabled(true);
    }

    //分享到微信
    public static void shareToWx(){
        new ShareAction(app).withText("快来玩").share();
    }
    //统计关卡
    public static void UmengPointLevel(String pointStr,String level){
        // Sends one event named pointStr, with the level passed as a "level" attribute.
        Map<String, Object> params = new HashMap<>();
        params.put("level", level);

        MobclickAgent.onEventObject(app, pointStr,params);
    }
    //普通配置
    public static  void UmengPoint(String pointStr){
        MobclickAgent.onEvent(app, pointStr);
    }


    //拷贝到黏贴板
    public static void copyToClipboard(final String text) {
        try {
            // The clipboard is used on the UI thread. The surrounding catch covers only posting
            // the runnable, not errors thrown later inside it.
            Runnable runnable = new Runnable() {
                public void run() {
                    ClipboardManager  clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", text);
                    clipboard.setPrimaryClip(clip);
                }
            };
            app.runOnUiThread(runnable);
        } catch (Exception e) {
            Log.d("cocos2dx", "copyToClipboard error");
            e.printStackTrace();
        }
    }


    //获取黏贴板内容
    public static  void  getClipContent(){
        try {
            app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = clipboard.getPrimaryClip();
                    // An empty or missing clipboard sends nothing to JS, so the JS side gets no
                    // clipCallback in that case.
                    if(clipData==null || 0 >= clipData.getItemCount()){
                        return;
                    }
                    // Only the first item is read. getText is null for items without text, which
                    // also produce no callback.
                    CharSequence text = clipData.getItemAt(0).getText();
                    if (text != null){
                        // 转义后再拼进JS字符串字面量
                        String  t = text.toString().replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                        // For example, clipboard text it's is escaped to it\'s, and the code
                        // becomes clipCallback( 'it\'s');.
                        String code = "clipCallback( '";
                        code += t;
                        code += "');";
                        DeviceModule.runJsCode(code);
                    }
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    //监听屏幕截屏
    public static  void  screenShotListenerDo(boolean bStart){
        try {
            Log.d("cocos2dx", "screenShotListenerDo:"+bStart);
            if(bStart){
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // mScreenShotListener comes from init, so this throws NullPointerException
                        // if init was never called.
                        mScreenShotListener.startListen();

                    }
                });
            }else{
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScreenShotListener.stopListen();

                    }
                });

            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    //监听摇一摇
    public static  void  shakePhoneListenerDo(boolean bListener){
        try {
            Log.d("cocos2dx", "shakePhoneListenerDo:"+bListener);
            if(bListener){
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mShakeListener == null) {
                            // The stored context is passed on, so the listener lives as long as
                            // this static field does.
                            mShakeListener = new ShakeListener(context);
                        }
                        mShakeListener.onStart();
                    }
                });
            }else{
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mShakeListener != null) {
                            mShakeListener.onStop();
                        }
                    }
                });

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static  void  rotatePhoneListenerDo(boolean bListener){
        try {
            Log.d("cocos2dx", "rotatePhoneListenerDo:"+bListener);
            if(bListener){
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Created on the first start and reused afterwards. Stopping only calls
                        // onStop and keeps the object.
                        if (mRotateListener == null) {
                            mRotateListener = new RotateListener(context);
                        }
                        mRotateListener.onStart();
                    }
                });
            }else{
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mRotateListener != null) {
                            mRotateListener.onStop();
                        }
                    }
                });

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static  void  micSoundListenerDo(boolean bListener){
        try {
            Log.d("cocos2dx", "micSoundListenerDo:"+bListener);
            if(bListener){
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Without RECORD_AUDIO this path only requests the permission. Listening
                        // starts here only when the permission is already granted.
                        if(!PermissionModule.checkRecordAuth()){

                            Log.d("cocos2dx", "micSoundListenerDo:wule");
                            ActivityCompat.requestPermissions(app,new String[]{"android.permission.RECORD_AUDIO"},PermissionModule.MY_PERMISSION);

                        }else {
                            getToMicSoundListener();
                        }


                    }
                });
            }else{
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("cocos2dx", "micSoundListenerDo:stop");
                        if (mMicSoundListener != null) {
                            Log.d("cocos2dx", "micSoundListenerDo:stop ok");
                            // getStop only clears the run flag. The recording loop sees it on its
                            // next tick and stops and releases the recorder.
                            mMicSoundListener.getStop();
                        }
                    }
                });

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    //网络状况检测
    public static  void  netChangeListenerDo(boolean bListener){
        if(bListener){
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // NetWorkStateReceiver then forwards every connectivity broadcast to
            // netChangeCallback.
            app.registerReceiver(netWorkStateReceiver, filter);
            netChangeRegistered = true;
        }else if(netChangeRegistered){

            app.unregisterReceiver(netWorkStateReceiver);
            netChangeRegistered = false;
        }
    }

    //系统音量监听
    public static  void  audioValumeListenerDo(boolean bListener){
        if(bListener){
            // After registering, the current volume is pushed once so JS starts with a known value
            // instead of waiting for the first change.
            mVoiceVolumnModle.registerVolumeReceiver();

            int currVolume = mVoiceVolumnModle.GetMusicVoiceCurrentValue();
            voiceChangeCallback(currVolume);
        }else{
            mVoiceVolumnModle.unregisterVolumeReceiver();
        }
    }

    /*
    电池状态变化
     */
    public static void  batteryStateListenerDo(boolean bListener){
        if(bListener){
            final String USB_ACTION = "android.hardware.usb.action.USB_STATE";
            final IntentFilter intentFilter = new IntentFilter();   //注册广播过滤器
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);   //连接
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);   //断开连接
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(USB_ACTION);
            powerConnectionReceiver = new PowerConnectionReceiver();
            // After init, context and app are the same activity, so registering here and
            // unregistering through app refer to the same receiver registration.
            context.registerReceiver(powerConnectionReceiver, intentFilter);


        }else if(powerConnectionReceiver!=null){
            Log.d("cocos2dx", "充电监听回调关闭：");
            app.unregisterReceiver(powerConnectionReceiver);
            powerConnectionReceiver = null;

        }
    }




    public static void selectPhoto(String imagePath){

        // Opens ModifyImageActivity in choose-photo mode and passes imagePath as the imageName
        // extra.
        Intent intent = new Intent(context, ModifyImageActivity.class);
        intent.putExtra(ModifyImageActivity.choosePhotoImage,"choosePhotoImage");
        intent.putExtra("imageName",imagePath);

        context.startActivity(intent);

    }

    public static  void  saveFileToPhoto(String imagePath)
    {
        try {
            // Inserts the file into the gallery with the title "shotscreen". A missing file is
            // only logged, and the scan broadcast below is sent either way.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),imagePath ,"shotscreen", null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Asks the media scanner to index the file at imagePath.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(imagePath))));
    }


    public static void openSysSetting(){
        Intent intent = new Intent();
        // Opens this app's details page in system settings, where the user can change its
        // permissions.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);

    }

    public  static void selectPhotoCallback(Boolean  result , String  path){


        // For example, true with /a.png runs selectPhotoCallback(true, '/a.png');. false always
        // runs selectPhotoCallback(false, '').
        if(result){
            String code  = "selectPhotoCallback(true, '";
            code += path;
            code+="');";

            DeviceModule.runJsCode( code);
        }else{
            String code  = "selectPhotoCallback(false, '')";
            DeviceModule.runJsCode( code);
        }

    }

    public static void netChangeCallback(){

        // The status is read again when the broadcast arrives, e.g. netChangeCallback('wifi');.
        String   status= DeviceModule.getNetworkStatus();
        String  code = "netChangeCallback('";
        code+=status;
        code+="');";
        Log.d("cocos2dx", code);
        DeviceModule.runJsCode(code);

    }
    public static void voiceChangeCallback(int nCurValue){

        // Sends the current and maximum music volume together, e.g. voiceChangeCallback(7,15);.
        int  nMax = mVoiceVolumnModle.GetMusicVoiceMax();
        String  code = "voiceChangeCallback(";
        code+=nCurValue;
        code+=",";
        code+=nMax;
        code+=");";
        Log.d("cocos2dx", code);
        DeviceModule.runJsCode(code);
    }

    //截屏回调
    public static void  screenShotCallback(String  strPath){

        Log.d("cocos2dx", "截屏监听回调："+strPath);

        // For example, path /s.png becomes screenShotCallback('/s.png');.
        String  code = "screenShotCallback('";
        code+=strPath;
        code+="');";

        DeviceModule.runJsCode(code);
    }

    public static void shakePhoneCallback(){

        Log.d("cocos2dx", "摇一摇监听回调：");

        // Always sends an empty string argument: shakePhoneCallback('');.
        String  code = "shakePhoneCallback('";

        code+="');";

        DeviceModule.runJsCode(code);
    }
    public static void batteryConnectChanged(int nState){

        Log.d("cocos2dx", "充电监听回调：");

        // nState is passed through as a number, e.g. batteryStatusChanged(1);.
        String  code = "batteryStatusChanged(";
        code+=nState;

        code+=");";

        DeviceModule.runJsCode(code);
    }

    public static void rotatePhoneCallback(float azimuth, float pitch, float roll){

        String  code = "rotatePhoneCallback(";
        // Floats are appended with Java's default formatting, e.g.
        // rotatePhoneCallback(12.5,-3.0,0.25);.
        code+= azimuth;
        code+=",";
        code+=pitch;
        code+=",";
        code+=roll;

        code+=");";
        Log.d("cocos2dx", code);
        DeviceModule.runJsCode(code);
    }

    public static void micSoundCallback(float volume){

        // volume is the mean squared sample value from MicSoundListener, and it is already above
        // that class's 3000 threshold.
        String  code = "micSoundCallback(";
        code+= volume;
        code+=");";
        Log.d("cocos2dx", code);
        DeviceModule.runJsCode(code);
    }
    public  static  void  getToMicSoundListener(){
        // Reuses one listener. getStart sets the run flag, then getNoiseLevel starts recording and
        // posts its polling loop.
        if (mMicSoundListener == null) {
            mMicSoundListener = new MicSoundListener();
        }

        Log.d("cocos2dx", "micSoundListenerDo:222222222222222");
        mMicSoundListener.getStart();

        Log.d("cocos2dx", "micSoundListenerDo:333333333333");
        mMicSoundListener.getNoiseLevel();
    }

}
