/*
 * Shows one web page in a WebView and switches between a loading state, the page itself and an
 * error state by toggling five views. On creation it reads the URL argument, inflates the layout,
 * wires the WebView with two client objects and four script bridges, and then starts loading. The
 * public methods updateProgress, showH5Body, showTips and onReceivedTitle are entry points for
 * outside callers, and both clients receive this fragment when they are built. An error tip slides
 * in, and a Timer later posts message 100 to the handler, which slides it out again. The host
 * activity must implement the listener interface and must also be an H5BaseActivity.
 */
package cn.torvivel.venus.xzg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.torvivel.venus.R;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class H5Fragment extends Fragment implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult; a result carrying this code is passed on to the
     * chrome client's file path callback.
     */
    public static final int REQUEST_CHOOSER = 100;
    private static final String tag = H5Fragment.class.getName();

    private static final String ARG_URL = "url";
    private String url;

    private ProgressBar progressBar;
    private TextView textView;

    private H5WebViewClient webViewClient;
    private H5WebChromeClient webChromeClient;

    private View adviceView;

    private WebView webView;
    private View tipsView;
    private View tryLoadView;
    private View onLoadingView;


    /**
     * Created on the first error tip and reused for every later tip.
     */
    private Timer timer;

    private OnH5FragmentInteractionListener mListener;

    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment, so a
     * message sent from the timer thread is handled there and the animation runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                // setTipsDisappear returns early if the fragment has been detached by the time the
                // delayed message arrives.
                setTipsDisappear();
            }
        }
    };

    /**
     * The URL is stored in the arguments rather than a field, so it survives when the framework
     * re-creates the fragment and is read back in onCreate.
     */
    public static H5Fragment newInstance(String url) {
        H5Fragment fragment = new H5Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this empty public constructor to re-instantiate the fragment.
     */
    public H5Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here because onCreateView, which runs later, uses url both to choose the cache
            // mode and to load the page.
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_h5, container, false);

        // 加载视图
        initViews(view);

        // 初始化WebView
        initWebView();

        // 加载URL
        load();

        return view;
    }

    /**
     * 加载视图
     */
    private void initViews(View view) {

        // 建议框视图
        adviceView = view.findViewById(R.id.advice_layout);

        // WebView视图
        webView = (WebView) view.findViewById(R.id.web_view);

        // 错误信息提示框
        tipsView = view.findViewById(R.id.tips_view);

        // 点击再次尝试加载按钮状态栏及按钮
        tryLoadView = view.findViewById(R.id.try_load_view);

        // 正在加载状态栏
        onLoadingView = view.findViewById(R.id.on_loading_view);

        // 进度条
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // 正在加载字样
        textView = (TextView) view.findViewById(R.id.progress_indicator);

        Button reloadBtn = (Button) view.findViewById(R.id.reload_btn);
        View closeBtn = view.findViewById(R.id.close_btn);

        // 默认不显示HTML视图
        setAdviceViewVisible(false);
        setTipsViewVisible(false);
        setWebViewVisible(false);
        setTryLoadVisible(false);

        // Initial state: only the loading bar is visible until progress reaches 100 or an error is
        // shown.
        setOnLoadingVisible(true);

        // 设置点击监听
        reloadBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {

        // 使用谷歌内核调试
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote debugging is switched on only for debuggable builds, and only on API 19 and
            // above, where this method exists.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // 设置WebViewClient
        webViewClient = new H5WebViewClient(this);
        // Both clients get this fragment so they can call its public state methods.
        webView.setWebViewClient(webViewClient);

        // 设置WebChromeClient
        webChromeClient = new H5WebChromeClient(this);
        webView.setWebChromeClient(webChromeClient);

        // 设置JS桥接口
        webView.addJavascriptInterface(new H5NativeInterface(getH5BaseActivity()), "Native");

        // 设置JS桥接口
        webView.addJavascriptInterface(new H5NativeAppInterface(getH5BaseActivity()), "NativeApp");

        // 设置JS桥接口
        webView.addJavascriptInterface(new H5NativeServerInterface(getH5BaseActivity()), "NativeApp_server");

        // 设置JS桥接口
        webView.addJavascriptInterface(new H5NativeGroupInterface(getH5BaseActivity()), "NativeApp_group");

        // 设置WebSettings
        WebSettings webSettings = webView.getSettings();
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 启用内容访问
        webSettings.setAllowContentAccess(true);
        // 设置启用文件访问
        webSettings.setAllowFileAccess(true);
        // 仅对指定域名开启缓存, 其余页面不使用缓存
        if (url.startsWith("http://web.sample.example")
                || url.startsWith("https://web.sample.example")) {
            // A prefix match, so any URL starting with that host over either scheme, such as a
            // path under the https form, uses the normal cache.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * Resets the views to the same state initViews sets, then loads the stored URL again.
     */
    public void reload() {
        setAdviceViewVisible(false);
        setTipsViewVisible(false);
        setWebViewVisible(false);
        setTryLoadVisible(false);
        setOnLoadingVisible(true);
        load();
    }

    /**
     * 加载页面
     */
    private void load() {
        String logUrl = url;
        if (logUrl != null && logUrl.indexOf('?') >= 0) {
            // 去掉查询参数, 避免令牌写入日志
            logUrl = logUrl.substring(0, logUrl.indexOf('?'));
        }
        Log.i(tag, "open source: " + logUrl);
        // Only the log line drops the query; the WebView still loads the full URL, token included.
        webView.loadUrl(url);
    }

    /**
     * 隐藏顶部提示框
     */
    private void setTipsDisappear() {
        // After detach getActivity returns null, and loadAnimation would have no context.
        if (getActivity() == null) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.h5_activity_error_disappear);
        // The views' visibility is not changed here; fillAfter keeps the tip at the animation's
        // final position, so it stays hidden.
        animation.setFillAfter(true);
        tipsView.startAnimation(animation);
    }

    /**
     * 显示顶部提示框
     */
    private void setTipsAppear() {
        Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.h5_activity_error_appear);
        animation.setFillAfter(true);
        tipsView.startAnimation(animation);

        // The timer is created lazily under the fragment's lock. purge only removes cancelled
        // tasks, so a hide that is already scheduled still fires.
        synchronized (H5Fragment.this) {
            if (timer != null) {
                timer.purge();
            } else {
                timer = new Timer();
            }
        }
        // After 5000 ms the timer thread sends message 100, and the handler then hides the tip.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 100;
                handler.sendMessage(msg);
            }
        }, 5 * 1000);
    }

    /**
     * These setters use INVISIBLE rather than GONE, so hidden views keep their layout space.
     */
    private void setAdviceViewVisible(boolean visible) {
        if (visible) {
            adviceView.setVisibility(View.VISIBLE);
        } else {
            adviceView.setVisibility(View.INVISIBLE);
        }
    }

    private void setTipsViewVisible(boolean visible) {
        if (visible) {
            tipsView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.INVISIBLE);
        }
    }

    private void setWebViewVisible(boolean visible) {
        if (visible) {
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    private void setTryLoadVisible(boolean visible) {
        if (visible) {
            tryLoadView.setVisibility(View.VISIBLE);
        } else {
            tryLoadView.setVisibility(View.INVISIBLE);
        }
    }

    private void setOnLoadingVisible(boolean visible) {
        if (visible) {
            onLoadingView.setVisibility(View.VISIBLE);
        } else {
            onLoadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The expected range is 0 to 100. For example, 45 becomes 0.45 and shows as "45%" in the
     * default locale's percent format. The loading bar hides only at exactly 100.
     */
    public void updateProgress(int newProgress) {
        progressBar.setMax(100);
        progressBar.setProgress(newProgress);
        String value = NumberFormat.getPercentInstance().format(((double)newProgress)/100);
        textView.setText(value);

        if (newProgress == 100) {
            setOnLoadingVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close button hides the tip at once; the pending timer message will run the hide
        // animation again later.
        if (id == R.id.close_btn) {
            setTipsDisappear();
        } else if (id == R.id.reload_btn) {
            reload();
        }
    }

    /**
     * Error state: the page and loading bar are hidden, and the retry bar, tip and advice views
     * are shown, with the tip sliding in.
     */
    public void showTips() {
        setWebViewVisible(false);
        setOnLoadingVisible(false);

        setTryLoadVisible(true);
        setTipsViewVisible(true);
        setAdviceViewVisible(true);

        setTipsAppear();
    }

    /**
     * Success state: only the WebView remains visible.
     */
    public void showH5Body() {
        setWebViewVisible(true);
        setOnLoadingVisible(false);

        setTryLoadVisible(false);
        setAdviceViewVisible(false);
        setTipsViewVisible(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSER) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // The URI goes to the chrome client before the path checks, so the callback
                // receives it even when the path is unresolvable or not local.
                webChromeClient.updateFilePathCallback(uri);
                final String path = FileUtils.getPath(getActivity(), uri);
                if (path == null || !FileUtils.isLocal(path)) {
                    return;
                }
                File file = new File(path);
            } else {
                // A cancelled chooser passes null to the callback.
                webChromeClient.updateFilePathCallback(null);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throwing here makes a host that lacks the listener fail at attach time instead of when a
        // title arrives.
        if (activity instanceof OnH5FragmentInteractionListener) {
            mListener = (OnH5FragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnH5FragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a title received after detach is ignored by onReceivedTitle.
        mListener = null;
    }

    public void onReceivedTitle(String title) {
        if (mListener != null)
            mListener.setH5Title(title);
    }

    /**
     * An unchecked cast; initWebView calls it so the four bridges can act on the host activity.
     */
    public final H5BaseActivity getH5BaseActivity() {
        return (H5BaseActivity) getActivity();
    }

    public interface OnH5FragmentInteractionListener {
        void setH5Title(String title);
    }

}
