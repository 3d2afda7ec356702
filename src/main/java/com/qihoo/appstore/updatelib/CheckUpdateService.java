/*
 * Runs update checks, APK downloads and app-store hand-offs as intents handled on a background
 * service, using static helpers that build and start those intents. Callers use checkUpdate,
 * startDownload or startAppStoreToUpdate, and onHandleIntent sends each intent to a worker method
 * based on its action. Results go back through an optional ResultReceiver: code 17 when a download
 * starts, 18 for progress, and 19 for the final result, whose "error_code" is -1 on success or 2
 * on failure. A static AtomicBoolean marks a running download; while it is set, later download
 * requests and update checks are skipped. When an install must finish before the app store is
 * opened, installAndWaitComplete listens for package-added broadcasts and blocks for up to four
 * minutes.
 */
package com.qihoo.appstore.updatelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.qihoo.appstore.crash.CrashReportManager;
import com.qihoo.appstore.crash.MyCrashHandler;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CheckUpdateService extends MultiIntentService {
    private static final String TAG = "CheckUpdateService";
    private static final String ACTION_DOWNLOAD = "com.qihoo.checkupdate.sdk.ACTION_DOWNLOAD";
    private static final String ACTION_CHECKUPDATE = "com.qihoo.checkupdate.sdk.ACTION_CHECKUPDATE";
    static final String ACTION_INSTALL_OR_OPEN_APPSTORE = "com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE";
    private static final String ACTION_START_APPSTORE = "com.qihoo.checkupdate.sdk.ACTION_START_APPSTORE";
    private static final String EXTRA_NOTIFICATION = "notification";
    private static final String EXTRA_RESULT_RECEIVER = "ResultReceiver";
    private static final String EXTRA_AUTO_SHOW_DIALOG_OR_NOTIFICATION = "autoShowDialogOrNotification";
    private static final String EXTRA_AUTO_DOWNLOAD = "AutoDownload";
    /**
     * Static, so it is shared by every instance of the service. doDownload sets it at its start
     * and clears it in its finally block, or earlier on the auto-install-and-open path. The
     * download branch of onHandleIntent and doCheckupdate both check it.
     */
    private static AtomicBoolean sIsDownloading = new AtomicBoolean(false);
    /**
     * Lives as long as the service: it is created in onCreate, where it also posts any stored
     * crash file, and cancelled in onDestroy.
     */
    private CrashReportManager mCrashReportManager;

    public CheckUpdateService() {
        super("CheckUpdateService");
    }

    public void onCreate() {
        super.onCreate();
        MyCrashHandler.getInstance().register(getApplicationContext());
        mCrashReportManager = new CrashReportManager(getApplicationContext());
        mCrashReportManager.postCrashFile();
    }

    public void onDestroy() {
        if (mCrashReportManager != null) {
            mCrashReportManager.cancel();
        }
        super.onDestroy();
    }

    /**
     * Picks the worker by action string. An intent with none of the four known actions is ignored
     * and is logged only in debug mode. getAction is called directly, so the intent must be
     * non-null here.
     */
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_START_APPSTORE.equals(action)) {
            doStartAppStore(intent);
        } else if (ACTION_DOWNLOAD.equals(action)) {
            // A download request that arrives while another download is running is dropped, and no
            // result is sent to its receiver.
            if (!sIsDownloading.get()) {
                doDownload(intent);
            } else if (UpdateManager.isDebug()) {
                Log.d(TAG, "onStart doDownload(intent); downloading. skip");
            }
        } else if (ACTION_CHECKUPDATE.equals(action)) {
            doCheckupdate(intent);
        } else if (ACTION_INSTALL_OR_OPEN_APPSTORE.equals(action)) {
            // Exceptions from handling a finished download are only printed, so the service still
            // handles later intents.
            try {
                doNotifyDownloadComplete(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (UpdateManager.isDebug()) {
            Log.d(TAG, "onStart intent=" + intent.toUri(0) + ",fail,no action...");
        }
    }

    /**
     * Handles a finished download whose APK path is in the intent's data URI. If the archive's
     * package is the app store and the store is already installed, the store is asked to update
     * the target app. If the store is not installed, the method either installs the APK, waits,
     * and then launches the store, or opens the file in the system viewer. For any other package,
     * the viewer is opened only when Utils.isMyNewPackage accepts the archive's package name and
     * version code.
     */
    protected void doNotifyDownloadComplete(Intent intent) {
        Uri dataUri = null;
        if (intent != null) {
            dataUri = intent.getData();
        }

        String path = null;
        if (dataUri != null) {
            path = dataUri.getPath();
        }

        PackageInfo packageInfo = null;
        // The archive is parsed only when the file exists. A missing file leaves packageInfo null,
        // which leads to the else branch, where the same path check fails, so nothing is done.
        if (path != null && new File(path).exists()) {
            packageInfo = getPackageManager().getPackageArchiveInfo(path, 0);
        }

        boolean result = packageInfo != null && "com.qihoo.appstore".equals(packageInfo.packageName);
        if (result) {
            DownloadInfo downloadInfo = intent.getParcelableExtra("DownloadInfo");
            AppInfo updateInfo = downloadInfo != null ? downloadInfo.updateInfo : null;
            boolean hasAppStore = UpdateManager.isAppStoreInstalled(this);
            if (hasAppStore) {
                if (downloadInfo != null && updateInfo != null) {
                    Utils.startAppStoreToUpdate(this, updateInfo, updateInfo.packageName,
                            !Utils.isMyNewVersion(this, updateInfo));
                }
            } else if (path != null && new File(path).exists()) {
                if (updateInfo != null && "com.qihoo.appstore".equalsIgnoreCase(downloadInfo.packageName)
                        && downloadInfo != null && downloadInfo.autoInstallAndOpen) {
                    // 1000 * 60 * 4 = 240000 ms, which is four minutes. The store is launched only
                    // if the package counts as installed once the wait ends.
                    boolean installComplete = installAndWaitComplete(this, path, 1000 * 60 * 4);
                    if (installComplete) {
                        Utils.startAppStoreToUpdate(this, updateInfo, updateInfo.packageName, true);
                    }
                } else {
                    try {
                        // Opens the APK with ACTION_VIEW and the MIME type the intent carried.
                        // NEW_TASK is needed because a service has no activity task to start into.
                        // Launch failures are logged only in debug mode.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setDataAndType(dataUri, intent.getType());
                        startActivity(i);
                    } catch (Exception e) {
                        if (UpdateManager.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            DownloadInfo downloadInfo = intent.getParcelableExtra("DownloadInfo");
            if (path != null && new File(path).exists() && downloadInfo != null
                    && packageInfo != null && Utils.isMyNewPackage(this, packageInfo.packageName, packageInfo.versionCode)) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(dataUri, intent.getType());
                    startActivity(i);
                } catch (Exception e) {
                    if (UpdateManager.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Queues a download. DownloadInfo and the receiver travel as extras under the same keys that
     * doDownload reads back.
     */
    static void startDownload(Context context, DownloadInfo di, ResultReceiver handler) {
        Intent i = new Intent(context, CheckUpdateService.class);
        i.setAction(ACTION_DOWNLOAD);
        i.putExtra("DownloadInfo", di);
        i.putExtra("ResultReceiver", handler);
        context.startService(i);
    }

    static void checkUpdate(Context context, String packageName, boolean showNotification, ResultReceiver resultHandler, boolean autoShowDialogOrNotification) {
        Intent i = new Intent(context, CheckUpdateService.class);
        i.setAction(ACTION_CHECKUPDATE);
        i.putExtra("notification", showNotification);
        i.putExtra("autoShowDialogOrNotification", autoShowDialogOrNotification);
        if (resultHandler != null) {
            i.putExtra("ResultReceiver", resultHandler);
        }
        // The package name is encoded as an opaque URI, which doCheckupdate reads back with
        // getEncodedSchemeSpecificPart. For example, "com.example" becomes "package:com.example".
        i.setData(Uri.parse("package:" + packageName));
        context.startService(i);

        // Separately tries to start a service in the store package, passing startType 2001 and the
        // caller's package name. Any exception from this start is ignored, so it never affects the
        // update check queued above.
        try {
            Intent t = new Intent();
            t.setClassName("com.qihoo.appstore", "com.qihoo.express.mini.service.DaemonCoreService");
            t.putExtra("startType", 2001);
            t.putExtra("start_type_app_package_name", context.getPackageName());
            context.startService(t);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the store launch through the service so that it runs in doStartAppStore on the worker
     * thread. appInfo must be non-null because its packageName is read here.
     */
    static void startAppStoreToUpdate(Context context, AppInfo appInfo, boolean autoDownload) {
        Intent i = new Intent(context, CheckUpdateService.class);
        i.setAction(ACTION_START_APPSTORE);
        i.setData(Uri.parse("package:" + appInfo.packageName));
        i.putExtra("AutoDownload", autoDownload);
        i.putExtra("UpdateInfo", appInfo);
        context.startService(i);
    }

    private void doStartAppStore(Intent intent) {
        try {
            Uri dataUri = intent.getData();
            String packageName = null;
            if (dataUri != null) {
                // Gives the part after "package:". A missing data URI or an empty name means
                // nothing is launched.
                packageName = dataUri.getEncodedSchemeSpecificPart();
            }
            if (!TextUtils.isEmpty(packageName)) {
                AppInfo appInfo = intent.getParcelableExtra("UpdateInfo");
                // AutoDownload defaults to true when the extra is absent.
                Utils.startAppStoreToUpdate(this, appInfo, packageName,
                        intent.getBooleanExtra("AutoDownload", true));
            } else if (UpdateManager.isDebug()) {
                Log.e(TAG, "doStartAppStore packagename is null");
            }
        } catch (Exception ex) {
            if (UpdateManager.isDebug()) {
                Log.e(TAG, "doStartAppStore", ex);
            }
        }
    }

    /**
     * Runs one update check at a time, because the method is synchronized. errorCode starts at 2
     * and becomes -1 only after a non-empty response has been parsed. If there is a receiver, the
     * finally block sends code 19 on every path, including the early return taken while a download
     * is running; in that case the bundle holds only error_code 2.
     */
    private synchronized void doCheckupdate(Intent intent) {
        ResultReceiver resultHandler = null;
        if (intent != null) resultHandler = intent.getParcelableExtra("ResultReceiver");
        int errorCode = 2;
        Bundle resultData = new Bundle();
        try {
            if (sIsDownloading.get()) {
                if (UpdateManager.isDebug()) {
                    Log.d(TAG, "onStart doCheckupdate downloading. skip");
                }
                return;
            }
            Uri dataUri = intent.getData();
            String packageName = null;
            if (dataUri != null) {
                packageName = dataUri.getEncodedSchemeSpecificPart();
            }
            boolean notification = intent.getBooleanExtra("notification", false);
            // A newer version shows UI only when autoShowDialogOrNotification is set, and it
            // defaults to true. The notification flag chooses a notification instead of the
            // activity.
            boolean autoShowDialogOrNotification = intent.getBooleanExtra("autoShowDialogOrNotification", true);
            if (TextUtils.isEmpty(packageName)) {
                if (UpdateManager.isDebug()) {
                    Log.w(TAG, "doCheckupdate packageName is null,return");
                }
                resultData.putString("error_msg", "doCheckupdate packageName is null,return");
            } else {
                String url = Utils.getCheckUpdateUrl(this, packageName);
                String response = HttpHelper.get(this, url);
                if (!TextUtils.isEmpty(response)) {
                    // The response is parsed into a JSONObject and then an AppInfo. packageName is
                    // then set from the request, so the result always names the package that was
                    // queried.
                    JSONObject jo = NBSJSONObjectInstrumentation.init(response);
                    AppInfo appInfo = new AppInfo(jo);
                    appInfo.packageName = packageName;
                    resultData.putParcelable("UpdateInfo", appInfo);
                    if (appInfo.isNewVersion && autoShowDialogOrNotification) {
                        if (!notification) {
                            Intent newVersionIntent = new Intent(this, CheckUpdateAcitivty.class);
                            newVersionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newVersionIntent.putExtra("UpdateInfo", appInfo);
                            startActivity(newVersionIntent);
                        } else {
                            NotificationHelper.notifyNewUpdate(this, appInfo);
                        }
                    }
                    // Success here means a response was received and parsed, whether or not a
                    // newer version exists. Callers read isNewVersion from the "UpdateInfo"
                    // parcelable.
                    errorCode = -1;
                } else {
                    if (UpdateManager.isDebug()) {
                        Log.e(TAG, "doCheckupdate HTTP response is null");
                    }
                    resultData.putString("error_msg", "HTTP response is null");
                }
            }
        } catch (Throwable ex) {
            if (UpdateManager.isDebug()) {
                Log.e(TAG, "doCheckupdate", ex);
            }
            // Any failure, including a JSON parse error, reports code 2. The full stack trace text
            // goes under both "error_msg" and "ExceptionStackTrace".
            errorCode = 2;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            resultData.putString("error_msg", sw.toString());
            resultData.putString("Exception", ex.getClass().getName());
            resultData.putString("ExceptionStackTrace", sw.toString());
        } finally {
            if (resultHandler != null) {
                try {
                    resultData.putInt("error_code", errorCode);
                } catch (Exception e) {

                }
                sendResult(resultHandler, 19, resultData);
            }

        }
    }

    /**
     * A null receiver means the caller asked for no callbacks, so results are dropped.
     */
    private void sendResult(ResultReceiver resultHandler, int code, Bundle data) {
        if (resultHandler != null) resultHandler.send(code, data);
    }

    /**
     * Downloads an APK to downloadInfo.file. It reports code 17 at the start, 18 on each change of
     * whole percent, and 19 at the end. Afterwards it either starts an install, or, for
     * autoInstallAndOpen, sends the result early, installs, waits, and then opens the store. The
     * flag is set first, so checks and other downloads are skipped for the whole run.
     */
    private void doDownload(Intent intent) {
        sIsDownloading.set(true);
        Bundle resultData = new Bundle();
        ResultReceiver resultHandler = intent.getParcelableExtra("ResultReceiver");
        DownloadInfo downloadInfo = intent.getParcelableExtra("DownloadInfo");
        if (downloadInfo != null) {
            resultData.putParcelable("UpdateInfo", downloadInfo.updateInfo);
        }
        // Copies every request extra into the result, so each callback also carries the
        // DownloadInfo and the other extras the caller sent.
        resultData.putAll(intent.getExtras());
        String destFile = null;
        if (downloadInfo != null) destFile = downloadInfo.file;
        File file2 = null;

        // Returns before the try block, so the finally block does not run: only the flag is
        // cleared here, and no result is sent.
        if (downloadInfo == null || TextUtils.isEmpty(destFile)) {
            resultData.putString("error_msg", "DownloadInfo or file path is null");
            sIsDownloading.set(false);
            return;
        }

        file2 = new File(destFile);
        int errorCode = 2;
        try {
            File file = null;
            String url = downloadInfo.downloadUrl;
            if (TextUtils.isEmpty(url)) {
                resultData.putString("error_msg", "服务器没有返回下载地址");
                return;
            }

            if (downloadInfo.showNotification) {
                NotificationHelper.notifyDownloadProgress(this, downloadInfo.title, 0, 0);
            }
            resultData.putLong("progress", 0);
            resultData.putLong("max", 0);
            sendResult(resultHandler, 17, resultData);

            // When the URL equals the update's app-store download URL, the temp file name comes
            // from the URL resolved by HttpHelper.getReslUrl. The download itself still uses the
            // original url.
            if (!TextUtils.isEmpty(url) && url.equals(downloadInfo.updateInfo.appStoreDownloadUrl)) {
                String realUrl = HttpHelper.getReslUrl(this, url);
                file = new File(Utils.getUpdateTempFile(this, realUrl));
            } else {
                file = new File(Utils.getUpdateTempFile(this, url));
            }

            File dstFileParent = file2.getParentFile();
            if (!dstFileParent.exists()) {
                dstFileParent.mkdirs();
            }
            // A leftover destination file is deleted so that the exists check after the rename
            // reflects only this download.
            if (file2.exists()) {
                file2.delete();
            }

            String tempFilePath = HttpHelper.get(this, url, file, new ProgressListener() {
                private int mLastProgress = -1;

                @Override
                public void onProgressChanged(long progress, long max) {
                    // The percentage is computed in float. For example, progress 512 and max 2048
                    // gives 25. Callbacks are sent only when the whole percent changes, so a
                    // download yields about one progress result per percent instead of one per
                    // chunk.
                    int p = (int) (progress * 100.0f / max);
                    if (mLastProgress != p) {
                        if (downloadInfo.showNotification) {
                            NotificationHelper.notifyDownloadProgress(CheckUpdateService.this, downloadInfo.title, progress, max);
                        }
                        mLastProgress = p;
                        resultData.putLong("progress", progress);
                        resultData.putLong("max", max);
                        // The same resultData bundle is changed and resent on every callback, so
                        // it also carries the copied request extras.
                        sendResult(resultHandler, 18, resultData);
                    }
                }
            });

            File tempFile = new File(tempFilePath);
            // The result of renameTo is not checked; the exists test below decides whether the
            // download succeeded.
            tempFile.renameTo(file2);

            if (file2.exists()) {
                // make the downloaded apk and its directory readable for the installer
                Process p = Runtime.getRuntime().exec("chmod 755 " + file2.getPath());
                // waitFor blocks until chmod exits, so the permissions are set before any install
                // starts. Exceptions from the wait are ignored.
                try {
                    p.waitFor();
                } catch (Exception e) {
                }
                p = Runtime.getRuntime().exec("chmod 755 " + file2.getParent());
                try {
                    p.waitFor();
                } catch (Exception e) {
                }
            } else {
                // This return is inside the try block, so the finally block still sends code 19
                // with error_code 2 and this message.
                errorCode = 2;
                resultData.putString("error_msg", "Dest file not exists");
                return;
            }

            // autoInstall is checked before autoInstallAndOpen. The install is only started, not
            // waited for.
            if (downloadInfo != null && downloadInfo.autoInstall) {
                Utils.installApk(this, file2.getPath());
            } else if (downloadInfo != null && downloadInfo.autoInstallAndOpen) {
                // In auto-install-and-open mode, the flag is cleared and the final result (code
                // 19, error_code -1) is sent before the install wait. The caller therefore does
                // not wait up to four minutes, and the finally block skips its own send for this
                // mode.
                sIsDownloading.set(false);
                if (downloadInfo.showNotification) {
                    NotificationHelper.notifyDownloadComplete(this, downloadInfo, file2);
                }

                errorCode = -1;
                try {
                    resultData.putInt("error_code", errorCode);
                } catch (Exception e) {

                }
                resultData.putString("download_file_path", downloadInfo.file);
                sendResult(resultHandler, 19, resultData);

                String packageName = downloadInfo.updateInfo != null
                        ? downloadInfo.updateInfo.packageName : null;
                boolean installComplete = installAndWaitComplete(this, file2.getPath(), 1000 * 60 * 4);
                if (installComplete) {
                    Utils.startAppStoreToUpdate(this, downloadInfo.updateInfo, packageName, true);
                }
            }

            // Also reached after autoInstall. It marks success for the report sent in the finally
            // block.
            errorCode = -1;
        } catch (Throwable ex) {
            // Any failure deletes the partly written destination file. In auto-install-and-open
            // mode the result is sent from here, with errorCode holding its value at the moment of
            // failure.
            if (file2 != null) file2.delete();
            if (UpdateManager.isDebug()) {
                Log.e(TAG, "doDownload", ex);
            }

            if (downloadInfo != null && downloadInfo.autoInstallAndOpen) {
                if (downloadInfo.showNotification) {
                    NotificationHelper.notifyDownloadComplete(this, downloadInfo, file2);
                }

                try {
                    resultData.putInt("error_code", errorCode);
                } catch (Exception e) {

                }
                sendResult(resultHandler, 19, resultData);
            }

            // The error details are added after that send. In the other modes they reach the
            // receiver through the finally block's report.
            errorCode = 2;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);

            resultData.putString("error_msg", sw.toString());
            resultData.putString("ExceptionClassName", ex.getClass().getName());
            resultData.putString("ExceptionStackTrace", sw.toString());
        } finally {
            // In auto-install-and-open mode the result has already been sent, either by the
            // success path or by the catch block.
            if (downloadInfo != null && downloadInfo.autoInstallAndOpen) {
                // the result has already been sent in this case
            } else {
                if (downloadInfo.showNotification) {
                    NotificationHelper.notifyDownloadComplete(this, downloadInfo, file2);
                }

                try {
                    resultData.putInt("error_code", errorCode);
                } catch (Exception e) {

                }
                resultData.putString("download_file_path", downloadInfo.file);
                sendResult(resultHandler, 19, resultData);
            }

            // Cleared on every path that entered the try block, including the returns inside it.
            sIsDownloading.set(false);
        }
    }

    /**
     * Starts an install and blocks the calling worker thread until a package-added broadcast for
     * the archive's package arrives or the timeout ends. It then decides success by asking whether
     * the package is installed, not by whether the broadcast came. It throws
     * AndroidRuntimeException if the file cannot be parsed as an APK.
     */
    private static boolean installAndWaitComplete(Context context, String file, long timeout) {
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(file, 0);
        if (pi == null) {
            throw new AndroidRuntimeException("Can not parse the file " + file + " as apk");
        }
        final String packageName = pi.packageName;
        // The lock is local, so each call waits only on its own receiver. The receiver removes
        // itself after a match, and any exception from the second unregister below is swallowed.
        final Object sLock = new Object();

        BroadcastReceiver br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (sLock) {
                    // Compares, ignoring case, against the scheme-specific part of the "package:"
                    // URI. For example, "package:com.example.app" gives "com.example.app".
                    // Broadcasts for other packages are ignored.
                    if (packageName.equalsIgnoreCase(intent.getData().getSchemeSpecificPart())) {
                        sLock.notifyAll();
                        try {
                            context.getApplicationContext().unregisterReceiver(this);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        // Registered before installApk, so a broadcast sent as soon as the install starts is not
        // missed.
        context.getApplicationContext().registerReceiver(br, intentFilter);

        Utils.installApk(context, file);

        synchronized (sLock) {
            try {
                // The wait can end early on notify or a spurious wakeup, or late by timeout. The
                // check below decides the result in every case.
                sLock.wait(timeout);
            } catch (Throwable ignore) {
            }
        }

        try {
            context.getApplicationContext().unregisterReceiver(br);
        } catch (Throwable ignore) {
        }

        // The answer comes from the installed-package state, so it does not depend on why the wait
        // ended.
        return Utils.isPackageInstalled(context, packageName);
    }
}
