/*
 * Shows a swipeable intro whose pages come from WizardAdapter, adapted to a ViewPager by
 * GuidePagerAdapter. The start button appears only on the last page, re-evaluated on each page
 * change and once for page 0 at creation. Tapping it either just closes the screen when opened
 * from the about page, or records the wizard as completed in preferences and moves on to
 * LoginActivity.
 */
package cn.torvivel.venus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import cn.torvivel.venus.R;
import cn.torvivel.venus.adapter.WizardAdapter;

import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.log.Logger;

import java.io.IOException;

/**
 * <p>
 * WelcomeActivity
 * </p>
 * <p>
 * 首次启动的引导页（关于页面也可以再次查看）
 * </p>
 */
public class WelcomeActivity extends Activity {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Preference key set to true when the intro finishes on first launch; it is not written when
	 * the screen is opened from the about page.
	 */
	private static final String KEY_WIZARD_COMPLETED = "wizard_completed";

	private ViewPager mPager;
	private Button mStartBtn;
	private WizardAdapter mWizardAdapter;

	/** 是否从“关于”页面进入 */
	private boolean isFromAboutApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which fixes the window's features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_activity);

		isFromAboutApp = getIntent().getBooleanExtra("is_from_about_app", false);

		mPager = (ViewPager) findViewById(R.id.welcome_pager);
		mStartBtn = (Button) findViewById(R.id.welcome_start);
		mStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				complete();
			}
		});

		// If the WizardAdapter constructor throws IOException the adapter stays null and the pager
		// shows zero pages.
		try {
			mWizardAdapter = new WizardAdapter(this);
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage(), e);
		}

		mPager.setAdapter(new GuidePagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refreshStartButton(position);
			}
		});
		// No page-change callback fires for the initial page, so the button state for page 0 is
		// set here.
		refreshStartButton(0);
	}

	/**
	 * 最后一页显示“开始体验”按钮
	 */
	private void refreshStartButton(int position) {
		int count = mWizardAdapter != null ? mWizardAdapter.getCount() : 0;
		// With 4 pages the button shows only at position 3; with no pages count - 1 is -1, so
		// position 0 shows the button and the user can still leave.
		if (position >= count - 1) {
			mStartBtn.setVisibility(View.VISIBLE);
		} else {
			mStartBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 引导结束
	 */
	private void complete() {
		if (isFromAboutApp) {
			finish();
			return;
		}
		// Only the first-launch path records completion before opening login.
		PreferenceKit.putBoolean(this, KEY_WIZARD_COMPLETED, true);
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 以 WizardAdapter 的每一项作为一页
	 */
	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mWizardAdapter != null ? mWizardAdapter.getCount() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key returned by instantiateItem, so identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page view is built fresh by WizardAdapter with no recycled view and added to
			// the pager here.
			View view = mWizardAdapter.getView(position, null, container);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
