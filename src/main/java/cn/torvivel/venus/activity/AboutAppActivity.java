/*
 * Shows the about screen: the installed version, a feature page, the welcome flow, help and
 * feedback, plus a bottom popup for sharing through Sina Weibo, WeChat or WeChat Moments via
 * ShareSDK. Row taps arrive in onItemClick, which either builds an Intent or opens the popup, and
 * popup buttons call one of the share methods. Each share method attaches a listener that packs
 * the SDK outcome into a Message (-1 error, 0 cancel, 1 success) for the handler created in
 * onCreate, and that handler updates progress and shows toasts on the main thread.
 * CheckNewVersionTask compares the server's version code with the installed one and updates the
 * version row and the stored download URL.
 */
package cn.torvivel.venus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.AppVersionInfo;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.Utils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.sharesdk.wechat.utils.WechatTimelineNotSupportedException;

import com.weldefen.framework.Config;
import com.weldefen.framework.kit.ImageKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import java.util.HashMap;

public class AboutAppActivity extends BackActivity {

    public static final String TAG = "AboutAppActivity";

    private LinearLayout mainLayout;
    private LinearLayout banbenLayout;
    private SharePopupWindow mPopupWindow;
    private TextView tvVersion;
    private TextView tvBanben;
    private TextView tvGongneng;
    private TextView tvWelcome;
    private TextView tvFeedback;
    private TextView tvHelp;
    /**
     * Both values are filled from the package manager in onCreate. If that lookup throws,
     * versionCode stays 0 and versionName stays null.
     */
    private String versionName;
    private int versionCode;

    /**
     * Set only by CheckNewVersionTask when the server reports a higher version code. url holds the
     * matching download address and keeps its initial value until then.
     */
    private boolean canUpdate = false;
    private String url = "";

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app_activity);
        this.setTitle(R.string.title_about_app);
        mainLayout = (LinearLayout) findViewById(R.id.aboutapp_layout);
        tvVersion = (TextView) findViewById(R.id.aboutapp_version_text);
        banbenLayout = (LinearLayout) findViewById(R.id.aboutapp_banben);
        tvBanben = (TextView) findViewById(R.id.aboutapp_banben_text);
        tvGongneng = (TextView) findViewById(R.id.aboutapp_gongneng);
        tvWelcome = (TextView) findViewById(R.id.aboutapp_welcome);
        tvFeedback = (TextView) findViewById(R.id.aboutapp_feedback);
        tvHelp = (TextView) findViewById(R.id.aboutapp_help);
        // Built once and reused for every tap on the share row.
        mPopupWindow = new SharePopupWindow(AboutAppActivity.this, mainLayout);
        try{
            final String pkgName = getPackageName();
            // A failed lookup lands in the catch and keeps the field defaults, so the label set
            // below would show null as the version name.
            this.versionCode = getPackageManager().getPackageInfo(pkgName, 0).versionCode;
            this.versionName = getPackageManager().getPackageInfo(pkgName, 0).versionName;
        }catch(Exception e){
            e.printStackTrace();
        }
        tvVersion.setText("版本 " + versionName);

        // Paired with ShareSDK.stopSDK in onDestroy, and called before any share button can be
        // tapped.
        ShareSDK.initSDK(this);

        // The handler must exist before any share listener fires, because every callback posts to
        // it. Created here on the main thread, it binds to the main looper, so handleMessage runs
        // its UI work there whatever thread the SDK reports from.
        createHandler();
    }

    /**
     * Dispatches taps by view id. Cases that act in place, such as opening the share popup or the
     * version row, leave it null so nothing is started; the others fill in an Intent that is
     * launched at the end.
     */
    public void onItemClick(View v){

        Intent it=null;
        switch(v.getId()){
            case R.id.aboutapp_banben:
                if (canUpdate) {
                }
                break;
            case R.id.aboutapp_gongneng:
                it = new Intent(AboutAppActivity.this, EmotionBrowserActivity.class);
                it.putExtra("url", "file:///android_asset/function.html");
                it.putExtra(".emotion_title", "功能介绍");
                break;
            case R.id.aboutapp_welcome:
                it= new Intent(this, WelcomeActivity.class);
                it.putExtra("is_from_about_app",true);
                break;
            case R.id.aboutapp_share:
                // Shown from the bottom edge, offset 100 pixels upward. The window is full-size,
                // so its other_area catches taps outside the panel.
                mPopupWindow.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 100);
                break;
            case R.id.aboutapp_help:
                it = new Intent(this, EmotionBrowserActivity.class);
                // Builds the help page address from the API host and the installed version code.
                // With versionCode 65 the path ends in /web/app/show/title/android/65; if the
                // package lookup failed, it ends in 0.
                final String urlService=PropUtils.getApiHost(this)+"/web/app/show/title/android/"+versionCode;
                it.putExtra("url", urlService);
                it.putExtra(".emotion_title", "帮助");
                break;
            case R.id.aboutapp_feedback:
                it = new Intent(this, FeedbackActivity.class);
                break;
            default:
                break;
        }

        if (it != null) {
            startActivity(it);
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy(), matching the initSDK call in onCreate.
        ShareSDK.stopSDK(this);
        super.onDestroy();
    }

    /**
     * Writes the bundled share image into the image cache as share.jpg and returns the path that
     * Utils.saveImage reports. It returns null when any step throws. The method works on an
     * ARGB_8888 copy, so recycling in the finally block frees only that copy and leaves the
     * drawable's own bitmap untouched.
     */
    public String drawableToPath() {
        String path = null;
        Bitmap bmp1 = null;
        try {
            Drawable pic = getResources().getDrawable(R.drawable.pic_weibo_share);
            BitmapDrawable bd = (BitmapDrawable) pic;
            bmp1 = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            if ( bmp1 != null) {
                String filename = "share.jpg";
                path = Utils.saveImage(Config.getCacheImagePath(), filename, bmp1);
            }

        } catch (Exception e) {
        } finally {
            if(bmp1 != null) {
                try{
                    bmp1.recycle();
                }catch(Exception e){}
            }
        }
        return path;
    }

    /***
     * 分享新浪微博
     */

    public void shareSina(){
        // Uses showProgressDialog, while the WeChat methods use showProgress; the handler hides
        // the dialog for every outcome. sp.imagePath is null whenever drawableToPath fails.
        showProgressDialog();
        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        String text = getString(R.string.share_text_sina);
        sp.text = text;
        sp.imagePath = drawableToPath();
        Platform sina = ShareSDK.getPlatform(AboutAppActivity.this, SinaWeibo.NAME);
        // The listener only packs each outcome into a Message for the handler. what -1 carries the
        // Throwable, 1 carries the SDK result map, and 0 marks a cancel.
        sina.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                t.printStackTrace();
                Message msg = new Message();
                msg.what = -1;
                msg.obj = t;
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete(Platform platform, int action,
                                   HashMap<String, Object> res) {

                Message msg = new Message();
                msg.what = 1;
                msg.obj = res;
                handler.sendMessage(msg);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                handler.sendEmptyMessage(0);
            }
        });
        sina.share(sp);
    }

    /**
     * 分享微信、朋友圈
     */

    public void shareWechart(){
        // Shares a web page card: title, text, the launcher icon as a bitmap, and a fixed link.
        // The listener reports to the handler with the same -1/0/1 codes as shareSina.
        showProgress();
        Wechat.ShareParams sp = new Wechat.ShareParams();
        String title = getString(R.string.wechat_share_title);
        String text = getString(R.string.wechat_share_content);
        sp.shareType = Platform.SHARE_WEBPAGE;
        sp.title = title;
        sp.text = text;
        sp.imageData = ImageKit.drawableToBitmap(getResources().getDrawable(R.drawable.ic_launcher));
        sp.url = "http://share.example";
        Platform wechart = ShareSDK.getPlatform(AboutAppActivity.this, Wechat.NAME);
        wechart.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                t.printStackTrace();
                Message msg = new Message();
                msg.what = -1;
                msg.obj = t;
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete(Platform platform, int action,
                                   HashMap<String, Object> res) {

                Message msg = new Message();
                msg.what = 1;
                msg.obj = res;
                handler.sendMessage(msg);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                handler.sendEmptyMessage(0);
            }
        });
        wechart.share(sp);
    }

    /**
     * Differs from shareWechart only in the params class and the platform name passed to
     * ShareSDK.getPlatform.
     */
    public void shareWechartMoments(){
        showProgress();
        WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
        String title = getString(R.string.wechat_share_title);
        String text = getString(R.string.wechat_share_content);
        sp.shareType = Platform.SHARE_WEBPAGE;
        sp.title = title;
        sp.text = text;
        sp.imageData = ImageKit.drawableToBitmap(getResources().getDrawable(R.drawable.ic_launcher));
        sp.url = "http://share.example";
        Platform wechart = ShareSDK.getPlatform(AboutAppActivity.this, WechatMoments.NAME);
        wechart.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                t.printStackTrace();
                Message msg = new Message();
                msg.what = -1;
                msg.obj = t;
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete(Platform platform, int action,
                                   HashMap<String, Object> res) {

                Message msg = new Message();
                msg.what = 1;
                msg.obj = res;
                handler.sendMessage(msg);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                handler.sendEmptyMessage(0);
            }
        });
        wechart.share(sp);
    }

    /**
     * Full-screen popup holding the share panel. Its constructor inflates the layout, starts the
     * entry animations, and routes each button to a share method or to dismissal.
     */
    public class SharePopupWindow extends PopupWindow {

        public SharePopupWindow(Context mContext, View parent) {
            super(mContext);
            View view = View
                    .inflate(mContext, R.layout.share_popupwindow, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.bottom_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_2));

            // Matching the parent in both directions lets other_area fill the screen. The empty
            // BitmapDrawable gives the window a non-null background, which PopupWindow needs
            // before outside touches and the Back key dismiss it on older platform versions.
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            update();

            FrameLayout otherArea = (FrameLayout) view.findViewById(R.id.other_area);
            ImageButton weixin = (ImageButton) view.findViewById(R.id.share_weixin);
            ImageButton pengyouquan = (ImageButton) view.findViewById(R.id.share_pengyouquan);
            ImageButton weibo = (ImageButton) view.findViewById(R.id.share_weibo);
            TextView cancel = (TextView) view.findViewById(R.id.popupwindow_cancel);
            // One listener serves all five views. Share buttons start their share first and then
            // dismiss the popup; the background area and the cancel label only dismiss.
            View.OnClickListener shareClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.other_area:
                            dismiss();
                            break;
                        case R.id.share_weixin:
                            shareWechart();
                            dismiss();
                            break;
                        case R.id.share_pengyouquan:
                            shareWechartMoments();
                            dismiss();
                            break;
                        case R.id.share_weibo:
                            shareSina();
                            dismiss();
                            break;
                        case R.id.popupwindow_cancel:
                            dismiss();
                    }
                }
            };
            otherArea.setOnClickListener(shareClick);
            weibo.setOnClickListener(shareClick);
            weixin.setOnClickListener(shareClick);
            pengyouquan.setOnClickListener(shareClick);
            cancel.setOnClickListener(shareClick);
        }
    }

    /**
     * Handles the codes posted by the share listeners. For -1 it picks a toast by exception type:
     * a missing WeChat client and an unsupported timeline share one message, and anything else
     * gets the generic failure text. Code 0 only clears progress, 1 shows a toast and closes the
     * activity, and 2 closes without a toast.
     */
    private void createHandler(){
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                showProgress();

                // Runs before the switch, so the dialog opened by shareSina is dismissed for every
                // code. Each listed case then also calls hideProgress.
                hideProgressDialog();

                switch (msg.what) {
                    case -1:
                        hideProgress();
                        if (msg.obj instanceof WechatClientNotExistException) {
                            MyToast.show(R.string.wechat_client_inavailable);
                        } else if (msg.obj instanceof WechatTimelineNotSupportedException) {
                            MyToast.show(R.string.wechat_client_inavailable);
                        } else {
                            MyToast.show(R.string.share_failed);
                        }

                        break;
                    case 0:
                        hideProgress();
                        break;
                    case 1:
                        hideProgress();
                        MyToast.show(AboutAppActivity.this, "分享成功");
                        finish();
                        break;
                    case 2:
                        hideProgress();
                        finish();
                        break;
                }
            }

        };
    }

    /**
     * Fetches version info off the main thread and applies it in onPostExecute. An exception is
     * logged and becomes a null result.
     */
    class CheckNewVersionTask extends AsyncTask<Void, Void, AppVersionInfo> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected AppVersionInfo doInBackground(Void... params) {
            AppVersionInfo appVersionInfo = null;
            try {
                appVersionInfo = ServiceManager.getAppVersionInfo(AboutAppActivity.this);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            return appVersionInfo;
        }

        @Override
        protected void onPostExecute(AppVersionInfo result) {
            // A null or unsuccessful result returns early and leaves the version row, url and
            // canUpdate unchanged.
            if (null == result || !result.isSuccess()) {
                return;
            }

            // Compares integer version codes. With 65 installed, a server value of 66 sets the
            // first label text, stores the download URL and sets canUpdate; a server value of 65
            // or lower sets the other text.
            int newVersion = result.getVersionCode();
            if (versionCode < newVersion) {
                tvBanben.setText("有新版本可用");
                url = result.getDownloadUrl();
                canUpdate = true;
            } else {
                tvBanben.setText("已是最新版本");
            }
        }
    }
}
