/*
 * Sets up process-wide state when the application starts. It names the cache root folder,
 * initialises the shared ImageLoader singleton with memory and disk caching, and registers a
 * receiver for the force-quit broadcast. When that broadcast arrives, the receiver wipes the
 * session and stops the network-check and socket services. It then resets two long-connection
 * preference flags and restarts the app at LoginActivity in a fresh task, forwarding the message
 * carried by the broadcast.
 */
package cn.torvivel.venus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.torvivel.venus.activity.LoginActivity;
import cn.torvivel.venus.service.CheckNetworkService;
import cn.torvivel.venus.service.SocketClientService;
import cn.torvivel.venus.toolkit.NewMessageNotification;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.Config;
import com.weldefen.framework.LibApplication;
import com.weldefen.framework.kit.PreferenceKit;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class VenusApplication extends LibApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the image-loader setup below, so Config.getCacheImagePath() is read only
        // after the cache root has been named.
        Config.setCacheRootFolder(".Venus");

        final DisplayImageOptions defaultOptions =
                new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .build();
        final ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(
                        getApplicationContext())
                        .defaultDisplayImageOptions(defaultOptions)
                        .discCacheSize(50 * 1024 * 1024)
                        .discCacheFileCount(100)
                        .discCache(new UnlimitedDiscCache(new File(Config.getCacheImagePath())))
                        .build();
        // ImageLoader is a singleton, so every later ImageLoader.getInstance() call in the process
        // uses this one configuration.
        ImageLoader.getInstance().init(config);

        final BroadcastReceiver forceQuitReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The message may be absent, in which case null is forwarded to LoginActivity
                // unchanged.
                String msg = intent.getStringExtra(".force_quit_msg");
                SessionContext sessionContext = SessionContext.getInstance(context);
                sessionContext.clearAllData();
                // Errors from cancelling notifications or stopping either service are swallowed,
                // so the preference reset and the redirect to the login screen still happen.
                try{
                    NewMessageNotification.cancelAll(context);
                    Intent intentService=new Intent(context, CheckNetworkService.class);
                    Intent intentSocketService=new Intent(context, SocketClientService.class);
                    VenusApplication.this.stopService(intentService);
                    VenusApplication.this.stopService(intentSocketService);
                }catch(Exception ex){}
                PreferenceKit.putBoolean(context, "is_long_connect_log_in", false);
                PreferenceKit.putBoolean(context, "has_send_long_connect_log_recover_fail", false);

                Intent intent2=new Intent(context, LoginActivity.class);
                // NEW_TASK is required to start an activity from the application context, and
                // CLEAR_TASK only works together with it. Together they drop every existing
                // activity, so Back cannot return to a screen from the ended session.
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra(".force_quit",true);
                intent2.putExtra(".force_quit_msg",msg);
                VenusApplication.this.startActivity(intent2);
            }
        };
        final IntentFilter forceQuitFilter = new IntentFilter("cn.torvivel.venus.action.COMMAND_FORCE_QUIT");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering this
        // action; older versions take the two-argument call. The receiver is referenced only by a
        // local variable, so it stays registered for the life of the application.
        if (Build.VERSION.SDK_INT >= 33) {
            VenusApplication.this.registerReceiver(forceQuitReceiver, forceQuitFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            VenusApplication.this.registerReceiver(forceQuitReceiver, forceQuitFilter);
        }
    }
}
