/*
 * Application base class that exposes a shared thread pool and a static instance. It lazily reads
 * the app version from PackageManager, builds a device identifier from telephony IDs and queries
 * connectivity.
 */
package com.weldefen.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LibApplication extends MultiDexApplication {

    /**
     * Fixed pool of five threads shared by all callers; the cached pool below is used only if this
     * field is null.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(5);

    public static ExecutorService getThreadPool(){
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }

    /**
     * Assigned in onCreate, so getInstance and getDisplayMetrics return null or throw before the
     * application is created.
     */
    private static LibApplication instance;
    public static LibApplication getInstance(){
        return instance;
    }

    /**
     * Runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    private String udid = null;
    private String appVersion = null;
    private int appVersionCode = 0;

    public static DisplayMetrics getDisplayMetrics(){
        return getInstance().getResources().getDisplayMetrics();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        initialize();
        instance = this;
    }

    public int getAppVersionCode(){
        // Zero counts as not loaded, so the package info is queried again on each call until a
        // non-zero version code is read.
        if(appVersionCode == 0){
            initialize();
        }
        return appVersionCode;
    }

    public String getAppVersion(){
        if(appVersion == null){
            initialize();
        }
        return appVersion;
    }

    /**
     * On NameNotFoundException the fields keep their defaults and only a log entry is written.
     */
    private void initialize(){
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                appVersion = info.versionName;
                appVersionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 设备唯一标识号
     */
    public String getUDID(){
        // Computed once and cached. The result has the form "IMEI" + deviceId + "-" + "IMSI" +
        // subscriberId, with fixed substitutes when either ID is null.
        if(StringKit.isEmpty(udid)){
            String IMEI = getIMEI();
            String IMSI = getIMSI();
            if(IMEI == null) IMEI = "NNNNNNNNNNNNNNN";
            if(IMSI == null) IMSI = "";
            else if(IMSI.length() < 15){
                for(int i = 0; i < 15 - IMSI.length(); i++){
                    IMSI += "";
                }
            }
            IMEI = "IMEI" + IMEI;
            IMSI = "IMSI" + IMSI;
            udid = IMEI + "-" + IMSI;
        }
        return udid;
    }

    protected final String getIMEI(){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reading the device and subscriber IDs needs the phone-state permission on Android.
        return tm.getDeviceId();
    }

    protected final String getIMSI(){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }


    /**
     * 判断网络是否可用
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        boolean state = false;
        if (networkInfo != null) {
            // True only when an active network exists and is both available and connected; no
            // active network gives false.
            if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                state = true;
            } else {
                state = false;
            }
        }
        return state;
    }

    /**
     * 判断网络类型
     *
     * @return int
     */
    public int getNetworkType(){
        // Returns -1 when there is no active network, otherwise a ConnectivityManager TYPE_
        // constant such as TYPE_WIFI.
        int netType = -1;
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            netType = networkInfo.getType();
            Logger.d(TAG, "NetType = " + netType);
        }
        return netType;
    }
}
