/*
 * Shows a web page in a WebView under the title bar, reading the url, a title and two flags from
 * the intent extras. The page's own title replaces the extra title unless .web_no_title is set,
 * and a progress bar follows loading through the WebViewClient and WebChromeClient callbacks. When
 * .is_frpm_password is set, both the bar's back button and the system back key step back through
 * the WebView history before closing the screen.
 */
package cn.torvivel.venus.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.torvivel.venus.R;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;

/**
 * 通用网页界面（情感文章、心理测试、优惠活动、帮助、找回密码等）
 * <p>
 * Extras: url 网页地址；.emotion_title 标题；.web_no_title 网页自身没有标题，始终使用 .emotion_title；
 * .is_frpm_password 找回密码流程（返回键先在网页内后退）
 * </p>
 */
public class EmotionBrowserActivity extends BackActivity {

	private final String tag = this.getClass().getName();

	private WebView mWebView;
	private ProgressBar mProgressBar;

	private String url;
	private String title;
	private boolean webNoTitle = false;
	private boolean isFromPassword = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setTitle and findViewById: BackActivity builds the bar and inflates
		// this layout in this call.
		setContentView(R.layout.emotion_browser_activity);

		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra(".emotion_title");
		webNoTitle = getIntent().getBooleanExtra(".web_no_title", false);
		isFromPassword = getIntent().getBooleanExtra(".is_frpm_password", false);

		// A missing title extra gives an empty title; onReceivedTitle may replace it once the page
		// loads.
		setTitle(title != null ? title : "");

		mProgressBar = (ProgressBar) findViewById(R.id.emotion_browser_progress);
		mWebView = (WebView) findViewById(R.id.emotion_browser_webview);
		initWebView();

		// Without a url nothing loads and the page stays blank, with no message to the user.
		if (StringKit.isNotEmpty(url)) {
			mWebView.loadUrl(url);
		}
	}

	private void initWebView() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		// Every load goes to the network instead of the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading each link in this same WebView keeps navigation in-app and in its back
				// history, which onBackClick and onBackPressed rely on.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown at each page start and hidden on finish or error, so it reappears for
				// every navigation.
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Logger.e(tag, String.format("errorCode=[%s], description=[%s]", errorCode, description));
				mProgressBar.setVisibility(View.GONE);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
			}

			// Titles that begin with http or file: look like URLs rather than page titles and are
			// skipped; with .web_no_title the extra title is kept throughout.
			@Override
			public void onReceivedTitle(WebView view, String webTitle) {
				// 网页有自己的标题时显示网页标题
				if (!webNoTitle && StringKit.isNotEmpty(webTitle) && !webTitle.startsWith("http")
						&& !webTitle.startsWith("file:")) {
					setTitle(webTitle);
				}
			}
		});
	}

	@Override
	public void onBackClick(View v) {
		// Only the password flow steps back within the page; otherwise, or on the first page, the
		// screen closes.
		if (isFromPassword && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Same rule as onBackClick for the system back key.
		if (isFromPassword && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any load and destroys the WebView before the activity's own teardown.
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.destroy();
		}
		super.onDestroy();
	}
}
