/*
 * Connects a WebView to its hosting H5Fragment by routing page console output to Logcat, passing
 * load progress and page titles on to the fragment, and handling file picks. Every file chooser
 * request, through the old openFileChooser forms or the current onShowFileChooser, saves its
 * callback and starts a system content chooser from the fragment with request code 100. The chosen
 * Uri later comes back through updateFilePathCallback, which answers whichever callback is waiting
 * and then clears it.
 */
package cn.torvivel.venus.xzg;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ipaulpro.afilechooser.utils.FileUtils;

class H5WebChromeClient extends WebChromeClient {
    private final String tag = this.getClass().getName();

    private H5Fragment h5Fragment;

    public H5WebChromeClient(H5Fragment fragment) {
        h5Fragment = fragment;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        int lineNumber = msg.lineNumber();
        String message = msg.message();
        String sourceId = msg.sourceId();
        ConsoleMessage.MessageLevel messageLevel = msg.messageLevel();
        // Each console level maps to the closest Logcat priority, with LOG going to debug like
        // DEBUG.
        switch (messageLevel) {
            case DEBUG:
                Log.d(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                break;
            case ERROR:
                Log.e(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                break;
            case LOG:
                Log.d(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                break;
            case TIP:
                Log.i(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                break;
            case WARNING:
                Log.w(tag, String.format("sourceId=[%s], lineNumber=[%s], message=[%s]", sourceId, lineNumber, message));
                break;
        }

        // Returning true marks the message as handled, so the WebView does not log it a second
        // time.
        return true;
    }

    // 获取web页面载入的进度
    @Override
    public void onProgressChanged(WebView view, int progress) {
        h5Fragment.updateProgress(progress);
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        h5Fragment.onReceivedTitle(title);
    }

    /**
     * Waiting callback for the single-Uri chooser form of older WebViews.
     */
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * These openFileChooser overloads are not overrides; older WebViews look them up by name, so
     * the compiler sees them as unused.
     */
    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> filePathCallback) {
        openFileChooser(filePathCallback, "*/*");
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback filePathCallback, String acceptType) {
        openFileChooser(filePathCallback, acceptType, null);
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        // Any earlier callback still held here is replaced without being answered.
        this.fileUploadCallback = filePathCallback;

        Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), "选择文件");
        h5Fragment.startActivityForResult(intent, 100);
    }



    /**
     * Waiting callback for the Uri-array chooser used by onShowFileChooser.
     */
    private ValueCallback<Uri[]> filePathCallback;
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;

        Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), "选择文件");
        h5Fragment.startActivityForResult(intent, 100);

        // Returning true means this client now owns the callback and has to answer it, even with
        // null, before the page can open another chooser.
        return true;
    }

    /**
     * A null uri reaches each waiting callback as null, which tells the page the pick was
     * cancelled.
     */
    public void updateFilePathCallback(Uri uri) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            // Cleared after the one answer, because a WebView callback may be answered only once.
            filePathCallback = null;
        }

        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(uri);
            fileUploadCallback = null;
        }
    }
}
