/*
 * Drives an H5Fragment's display from WebView loading events. Each page start sets success, and
 * either error callback clears it. When the page finishes, the fragment shows the page body if
 * success still holds, and its tips view otherwise. Links tapped in the page are not loaded in
 * place but opened in H5SinglePageActivityForResult.
 */
package cn.torvivel.venus.xzg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * H5Fragment 的 WebViewClient: 页面加载完成显示H5内容, 出错显示提示;
 * 页面内的链接在新的单页H5窗口中打开
 */
class H5WebViewClient extends WebViewClient {
    private final String tag = this.getClass().getName();

    private H5Fragment h5Fragment;

    /**
     * Reset at each page start and read only when the page finishes, so an error between the two
     * decides what is shown.
     */
    private boolean success;

    public H5WebViewClient(H5Fragment fragment) {
        h5Fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A detached fragment has no activity, so the tap is dropped; true is still returned, so
        // the WebView never loads the link itself.
        if (h5Fragment.getActivity() != null) {
            H5SinglePageActivityForResult.open(h5Fragment.getActivity(), url);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        success = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (success) {
            h5Fragment.showH5Body();
        } else {
            h5Fragment.showTips();
        }
    }

    /**
     * Legacy callback: any error it reports marks the load as failed.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e(tag, String.format("errorCode=[%s], description=[%s]", errorCode, description));
        success = false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures count, so a failed sub-resource such as an image still lets the
        // page body show.
        if (request.isForMainFrame()) {
            Log.e(tag, String.format("errorCode=[%s], description=[%s]", error.getErrorCode(), error.getDescription()));
            success = false;
        }
    }
}
