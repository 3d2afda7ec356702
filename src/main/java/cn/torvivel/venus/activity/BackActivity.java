/*
 * Base screen with a title bar: setContentView swaps in the back_activity frame, looks up the
 * bar's views, wires the back button to onBackClick, and inflates the caller's layout into the
 * content area below the bar. A title set before setContentView is kept in mTitle and applied once
 * the title view exists. showProgress and hideProgress are redirected from BaseActivity's dialog
 * to the bar's own progress indicator.
 */
package cn.torvivel.venus.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.torvivel.venus.R;

/**
 * 带标题栏（返回按钮、标题、右侧按钮）的界面基类。
 * setContentView(int) 把界面布局放在 back_activity 的标题栏下面。
 */
public class BackActivity extends BaseActivity {

	public static final String TAG = "BackActivity";

	/** 标题栏 */
	private View mTopBar;
	/** 标题栏上的加载进度 */
	private ProgressBar mTopProgress;

	/** 返回按钮 */
	protected TextView mBtnBack;
	/** 标题 */
	protected TextView mTvText;
	/** 右侧图片按钮 */
	protected ImageView mBtnImg1;
	/** 右侧文字按钮 */
	protected TextView mBtnRightText;
	/** 标题位置的两项切换 */
	protected RadioGroup myGroupTop;
	protected RadioButton myGroupTopButton1;
	protected RadioButton myGroupTopButton2;

	private String mTitle;

	@Override
	public void setContentView(int layoutResID) {
		// The caller's layout id is not used as the content view; it is inflated into
		// back_activity_content at the end, so every bar lookup here comes first.
		super.setContentView(R.layout.back_activity);

		mTopBar = findViewById(R.id.back_top_bar);
		mTopProgress = (ProgressBar) findViewById(R.id.back_top_progress);
		mBtnBack = (TextView) findViewById(R.id.back_top_back);
		mTvText = (TextView) findViewById(R.id.back_top_title);
		mBtnImg1 = (ImageView) findViewById(R.id.back_top_img1);
		mBtnRightText = (TextView) findViewById(R.id.back_top_right_text);
		myGroupTop = (RadioGroup) findViewById(R.id.back_top_group);
		myGroupTopButton1 = (RadioButton) findViewById(R.id.group_top_radio_1);
		myGroupTopButton2 = (RadioButton) findViewById(R.id.group_top_radio_2);

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClick(v);
			}
		});

		// Applies a title that setTitle stored before this method ran, when mTvText was still
		// null.
		if (mTitle != null) {
			mTvText.setText(mTitle);
		}

		ViewGroup content = (ViewGroup) findViewById(R.id.back_activity_content);
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	/**
	 * 设置标题
	 */
	public void setTitle(String title) {
		mTitle = title;
		// Before setContentView the view is null, so only mTitle is kept and applied later.
		if (mTvText != null) {
			mTvText.setText(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}

	/**
	 * 隐藏整个标题栏
	 */
	public void hideTopBar() {
		if (mTopBar != null) {
			mTopBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 标题栏返回按钮
	 */
	public void onBackClick(View v) {
		// Subclasses override this to change the bar's back action, as EmotionBrowserActivity does
		// to step back inside a web page.
		finish();
	}

	/**
	 * 在标题栏显示加载进度
	 */
	@Override
	public void showProgress() {
		// Null before setContentView, so a call that early shows nothing.
		if (mTopProgress != null) {
			mTopProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏标题栏的加载进度
	 */
	@Override
	public void hideProgress() {
		if (mTopProgress != null) {
			mTopProgress.setVisibility(View.GONE);
		}
	}
}
