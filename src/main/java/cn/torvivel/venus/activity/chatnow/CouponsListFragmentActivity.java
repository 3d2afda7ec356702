/*
 * Hosts a pager of CouponsListFragment pages, one per child of the radio group, and keeps the
 * checked button and the visible page in step: checking a button moves the pager, and swiping the
 * pager checks the matching button. It publishes itself through a static instance so the fragments
 * can show and hide its progress indicator and finish it after a coupon is picked. With a nonzero
 * use type the tabs are hidden, and a right-hand button finishes with RESULT_OK and an empty
 * coupon name.
 */
package cn.torvivel.venus.activity.chatnow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.view.SuperViewPager;

import com.weldefen.framework.kit.RadioGroupHelper;
import com.weldefen.framework.log.Logger;

public class CouponsListFragmentActivity extends BackActivity {

	private final String TAG = getClass().getSimpleName();
	private static final int REQUEST_MENU = 0;
	private RadioGroup mRadioGroup;
	private SuperViewPager mContainer;
	/**
	 * Set in onCreate and read by the fragments through getInstance to reach this activity.
	 */
	private static CouponsListFragmentActivity instance = null;

	private CouponsListPagerAdapter adapter;
	private int useType = 0;
	private Long actorId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupons_fragment_activity_main);
		setTitle(R.string.title_coupons);
		useType = getIntent().getIntExtra(".use_coupons_type", 0);
		actorId = getIntent().getLongExtra(".coupons_actor_id", 0L);

		initView();
		instance = this;
	}

	public static CouponsListFragmentActivity getInstance() {
		return instance;
	}

	RadioGroup.OnCheckedChangeListener onCheckChanged = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			setCheckedColor();
			// RadioGroupHelper turns the checked button id into its index in the group, and that
			// index is used as the page number.
			mContainer.setCurrentItem(RadioGroupHelper.getPosition(mRadioGroup,
					checkedId), true);
		}
	};

	private void initView() {
		mRadioGroup = (RadioGroup) findViewById(R.id.coupons_list_tab_group);
		mContainer = (SuperViewPager) findViewById(R.id.viewpager_container);
		mContainer.setOffscreenPageLimit(1);

		adapter = new CouponsListPagerAdapter(this.getSupportFragmentManager());
		mContainer.setAdapter(adapter);
		mContainer.setOnPageChangeListener(onPageChanged);
		mRadioGroup.setOnCheckedChangeListener(onCheckChanged);

		if (useType != 0) {
			mRadioGroup.setVisibility(View.GONE);
			mBtnImg1.setVisibility(View.GONE);
			mBtnRightText.setVisibility(View.VISIBLE);
			mBtnRightText.setText("不使用");
			mBtnRightText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// This result carries only an empty name and no id extra, unlike the result
					// set when a coupon is tapped in CouponsListFragment.
					intent.putExtra(".use_coupons_name", "");
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}

		mContainer.setCurrentItem(0);
	}

	ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			try {
				RadioButton toBeCheckedBtn = RadioGroupHelper.getRadioButton(
						mRadioGroup, position);
				// Positions with no matching button are skipped; checking a button calls
				// onCheckChanged, which moves the pager to the page it already shows.
				if (toBeCheckedBtn != null) {
					mRadioGroup.check(toBeCheckedBtn.getId());
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void setCheckedColor() {

	}

	public class CouponsListPagerAdapter extends FragmentStatePagerAdapter {

		public CouponsListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Both branches pass the position as the list type, so page 0 gets type 0 and page n
			// gets type n.
			if (position == 0) {
				fragment = CouponsListFragment.newInstance(
						0, useType,
						actorId);
			} else {
				fragment = CouponsListFragment.newInstance(position, useType,
						actorId);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// The page count follows the number of children in the radio group, so each tab in the
			// layout gets one page.
			return mRadioGroup.getChildCount();
		}
	}

}
