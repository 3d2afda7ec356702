/*
 * Shows the details of one local area passed in the launching Intent under ".local_area_info".
 * onCreate reads that area and the screen width, wires the views, then starts GetLocalInfoTask. On
 * success that task stores the detail and calls setData, which fills the header, status badge,
 * bottom buttons and up to four rows of character names. The third bottom button first asks the
 * service for settle types and picks a screen from the answer. Screens started with
 * REQUEST_CODE_REFRESH that return RESULT_OK trigger a reload, and RESULT_OK is passed on to this
 * screen's caller.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManagerLocalArea;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.LocalAreaDetail;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LocalAreaDetailActivity extends BackActivity {

	/**
	 * Used as the log tag when GetLocalInfoTask catches an exception.
	 */
	private final String TAG = getClass().getSimpleName();
	/**
	 * Request codes tell results apart in onActivityResult; only REQUEST_CODE_REFRESH leads to a
	 * reload.
	 */
	private int REQUEST_CODE_ADD = 100;
	private int REQUEST_CODE_REFRESH = 101;
	private ImageView mLocalHead;
	private TextView mLocalName;

	private TextView mLocalIntroduction;
	private TextView mLocalSignature;
	private TextView mLocalCreateTime;
	private TextView mLocalUserCount;
	private TextView mLocalEnterCount;

	/**
	 * Both width values are cached here so getBaseInfoView can size each name cell from them.
	 */
	private int displayWidth;
	private int tenDpToPx;

	private LinearLayout mCharacterLayout1;
	private LinearLayout mCharacterLayout2;
	private LinearLayout mCharacterLayout3;
	private LinearLayout mCharacterLayout4;
	private LinearLayout mBottomLayout;

	private Button mBottomBtn1;
	private Button mBottomBtn2;
	private Button mBottomBtn3;
	/**
	 * The area from the launching intent, or null if the extra is missing; its id drives every
	 * load, and the object is forwarded to each follow-up screen.
	 */
	private LocalArea mLocalArea;

	/**
	 * Assigned only after a successful load; setData reads it, so setData must never run before
	 * that.
	 */
	private LocalAreaDetail mLocalAreaDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_area_detail_activity);
		setTitle("专区详情");
		mLocalArea = (LocalArea) getIntent().getSerializableExtra(
				".local_area_info");

		// Set before any load starts, because getBaseInfoView runs from setData after the load and
		// needs both values.
		displayWidth = getResources().getDisplayMetrics().widthPixels;
		tenDpToPx = Utils.dip2px(this, 10);

		initViews();

		// Without an id nothing is loaded, and the bottom buttons stay hidden.
		if (mLocalArea != null && StringKit.isNotEmpty(mLocalArea.getId())) {
			new GetLocalInfoTask(mLocalArea.getId()).execute();
		}
	}

	private void initViews() {
		mLocalHead = (ImageView) findViewById(R.id.local_head_img);
		mLocalName = (TextView) findViewById(R.id.local_name);
		mLocalUserCount = (TextView) findViewById(R.id.local_user_all);
		mLocalEnterCount = (TextView) findViewById(R.id.local_enter_all);
		mLocalSignature = (TextView) findViewById(R.id.local_text_qianming);
		mLocalIntroduction = (TextView) findViewById(R.id.local_content_text);
		mLocalCreateTime = (TextView) findViewById(R.id.local_time_start_text);

		mCharacterLayout1 = (LinearLayout) findViewById(R.id.local_avatar_layout1);
		mCharacterLayout2 = (LinearLayout) findViewById(R.id.local_avatar_layout2);
		mCharacterLayout3 = (LinearLayout) findViewById(R.id.local_avatar_layout3);
		mCharacterLayout4 = (LinearLayout) findViewById(R.id.local_avatar_layout4);

		mBottomLayout = (LinearLayout) findViewById(R.id.group_bottom);
		// Kept hidden until a load succeeds, so no button can be pressed before the status has set
		// which buttons show.
		mBottomLayout.setVisibility(View.GONE);

		mBottomBtn1 = (Button) findViewById(R.id.local_bottom_btn1);
		mBottomBtn2 = (Button) findViewById(R.id.local_bottom_btn2);
		mBottomBtn3 = (Button) findViewById(R.id.local_bottom_btn3);
		mBottomBtn1.setOnClickListener(onClick);
		mBottomBtn2.setOnClickListener(onClick);
		mBottomBtn3.setOnClickListener(onClick);

	}

	/**
	 * Copies the loaded detail into the views; it runs again after every reload, so each step
	 * overwrites earlier state.
	 */
	private void setData() {
		if (StringKit.isNotEmpty(mLocalAreaDetail.getIcon())) {
			ImageLoader.getInstance().displayImage(
					mLocalAreaDetail.getIcon(),
					mLocalHead);
		} else {
			mLocalHead.setImageResource(R.drawable.image_loader_default);
		}
		mLocalName.setText(mLocalAreaDetail.getName());
		mLocalUserCount.setText(mLocalAreaDetail.getVerificationCount());
		mLocalEnterCount.setText(mLocalAreaDetail.getEnteredCount());
		mLocalSignature.setText(mLocalAreaDetail.getSignature());
		mLocalIntroduction.setText(mLocalAreaDetail.getIntroduction());
		mLocalCreateTime.setText(mLocalAreaDetail.getCreateTime());
		// The status picks the badge drawn to the right of the name and the visible buttons: 2 and
		// 3 show only the first button, 1 shows the first and third, and any other value shows all
		// three.
		if (mLocalAreaDetail.getStatus() == 2) {
			mLocalName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.my_local_status_shenhe, 0);
			mLocalName.setCompoundDrawablePadding(10);
			mBottomBtn1.setVisibility(View.VISIBLE);
			mBottomBtn2.setVisibility(View.GONE);
			mBottomBtn3.setVisibility(View.GONE);
		} else if (mLocalAreaDetail.getStatus() == 3) {
			mLocalName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.my_local_status_enter, 0);
			mLocalName.setCompoundDrawablePadding(10);
			mBottomBtn1.setVisibility(View.VISIBLE);
			mBottomBtn2.setVisibility(View.GONE);
			mBottomBtn3.setVisibility(View.GONE);
		} else if (mLocalAreaDetail.getStatus() == 1) {
			mLocalName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.my_local_status_renzheng, 0);
			mLocalName.setCompoundDrawablePadding(10);
			mBottomBtn1.setVisibility(View.VISIBLE);
			mBottomBtn2.setVisibility(View.GONE);
			mBottomBtn3.setVisibility(View.VISIBLE);
		} else {
			mLocalName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.my_local_status_no_renzheng, 0);
			mLocalName.setCompoundDrawablePadding(10);
			mBottomBtn1.setVisibility(View.VISIBLE);
			mBottomBtn2.setVisibility(View.VISIBLE);
			mBottomBtn3.setVisibility(View.VISIBLE);
		}

		// Characters are laid out four per row, up to four rows
		List<UserInfo> characterList = mLocalAreaDetail.getCharacterList();
		// The rows are cleared first because setData repeats on reload; without this, names would
		// be appended a second time.
		mCharacterLayout1.removeAllViews();
		mCharacterLayout2.removeAllViews();
		mCharacterLayout3.removeAllViews();
		mCharacterLayout4.removeAllViews();
		// On a null or empty list the rows stay empty, but rows two to four keep whatever
		// visibility they had before.
		if (characterList == null || characterList.size() == 0) {
			return;
		}

		// The shared index i carries over from row to row. For 10 names: row one gets indexes 0–3,
		// row two 4–7, row three 8–9, and row four is hidden. A list longer than 16 matches no
		// branch, so no names are shown.
		if (characterList.size() <= 4) {
			int i = 0;
			for (; i < characterList.size(); i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout1.addView(getBaseInfoView(item.getName()));
			}
			mCharacterLayout2.setVisibility(View.GONE);
			mCharacterLayout3.setVisibility(View.GONE);
			mCharacterLayout4.setVisibility(View.GONE);
		} else if (characterList.size() <= 8) {
			int i = 0;
			for (; i < 4; i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout1.addView(getBaseInfoView(item.getName()));
			}

			for (; i < characterList.size(); i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout2.addView(getBaseInfoView(item.getName()));
			}
			mCharacterLayout2.setVisibility(View.VISIBLE);
			mCharacterLayout3.setVisibility(View.GONE);
			mCharacterLayout4.setVisibility(View.GONE);
		} else if (characterList.size() <= 12) {
			int i = 0;
			for (; i < 4; i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout1.addView(getBaseInfoView(item.getName()));
			}

			for (; i < 8; i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout2.addView(getBaseInfoView(item.getName()));
			}

			for (; i < characterList.size(); i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout3.addView(getBaseInfoView(item.getName()));
			}
			mCharacterLayout2.setVisibility(View.VISIBLE);
			mCharacterLayout3.setVisibility(View.VISIBLE);
			mCharacterLayout4.setVisibility(View.GONE);
		} else if (characterList.size() <= 16) {
			int i = 0;
			for (; i < 4; i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout1.addView(getBaseInfoView(item.getName()));
			}

			for (; i < 8; i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout2.addView(getBaseInfoView(item.getName()));
			}

			for (; i < 12; i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout3.addView(getBaseInfoView(item.getName()));
			}

			for (; i < characterList.size(); i++) {
				UserInfo item = characterList.get(i);
				mCharacterLayout4.addView(getBaseInfoView(item.getName()));
			}
			mCharacterLayout2.setVisibility(View.VISIBLE);
			mCharacterLayout3.setVisibility(View.VISIBLE);
			mCharacterLayout4.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loads the detail for one id off the main thread and applies it on the main thread in
	 * onPostExecute.
	 */
	class GetLocalInfoTask extends AsyncTask<Void, Void, LocalAreaDetail> {

		private String mId;

		public GetLocalInfoTask(String id) {
			mId = id;
		}

		@Override
		protected LocalAreaDetail doInBackground(Void... params) {
			// Any exception is logged and leaves the result null, which onPostExecute reports as a
			// network failure.
			LocalAreaDetail result = null;
			try {
				result = ServiceManagerLocalArea
						.getLocalAreaDetail(
								LocalAreaDetailActivity.this,
								mId);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Shown here and hidden first thing in onPostExecute, so every outcome removes it.
			showProgress();
		}

		@Override
		protected void onPostExecute(final LocalAreaDetail result) {
			hideProgress();
			// There are three outcomes. Null gives a network-failure toast, an unsuccessful result
			// toasts its own message if it has one, and success fills the views.
			if (result != null) {
				if (result.isSuccess()) {
					mLocalAreaDetail = result;
					if (mLocalAreaDetail != null) {
						setData();
					}
					// Revealed only after setData has set each button's visibility for the current
					// status.
					mBottomLayout.setVisibility(View.VISIBLE);
				} else {
					String msg = result.getMessage();
					if (StringKit.isNotEmpty(msg)) {
						MyToast.show(result.getMessage());
					}
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

	/**
	 * One listener is shared by the three bottom buttons and dispatches on the clicked view's id.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.local_bottom_btn1:
				Intent intent = new Intent(LocalAreaDetailActivity.this,
						LocalAreaFreeFriendsActivity.class);
				intent.putExtra(".local_area_info", mLocalArea);
				// A result for REQUEST_CODE_ADD triggers no reload.
				startActivityForResult(intent, REQUEST_CODE_ADD);
				break;
			case R.id.local_bottom_btn2:
				Intent intent2 = new Intent(LocalAreaDetailActivity.this,
						LocalAreaAuthActivity.class);
				intent2.putExtra(".local_area_info", mLocalArea);
				intent2.putExtra(".local_area_list_visit", 0);
				// A RESULT_OK from this screen makes onActivityResult reload the detail.
				startActivityForResult(intent2, REQUEST_CODE_REFRESH);
				break;
			case R.id.local_bottom_btn3:
				// Opens no screen directly: GetLocalSettleTypeTask chooses the target screen once
				// the settle types arrive.
				new GetLocalSettleTypeTask(mLocalArea).execute();
				break;

			}
		}
	};

	/**
	 * Builds one name cell for a character row; an empty name gives a hidden placeholder view that
	 * takes no space.
	 */
	private View getBaseInfoView(String info) {
		View view = null;
		if (StringKit.isEmpty(info)) {
			view = new View(this);
			view.setVisibility(View.GONE);
			return view;
		}
		view = View.inflate(this, R.layout.avatar_base_info_item, null);
		TextView item = (TextView) view.findViewById(R.id.base_info_item_text);
		// The width left after four 10dp margins and a 19dp allowance is split into four cells.
		// With tenDpToPx 30 and dip2px(19) 57 on a 1080-pixel screen: (1080 − 120 − 57) / 4 = 225
		// pixels, after integer division.
		int width = (displayWidth - tenDpToPx * 4 - Utils.dip2px(this, 19)) / 4;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// This right margin is one of the four tenDpToPx amounts taken off in the width formula
		// above.
		lp.setMargins(0, 0, tenDpToPx, 0);
		view.setLayoutParams(lp);
		item.setText(info);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_CODE_REFRESH with RESULT_OK acts: it marks this screen's own result OK and
		// reloads the detail.
		if (requestCode == REQUEST_CODE_REFRESH) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				if (mLocalArea != null
						&& StringKit.isNotEmpty(mLocalArea.getId())) {
					new GetLocalInfoTask(mLocalArea.getId()).execute();
				}
			}
		} else if (requestCode == REQUEST_CODE_ADD) {
			if (resultCode == RESULT_OK) {
			}
		}
	}

	/**
	 * Holds the area passed in at click time in its own field, which hides the activity's field of
	 * the same name.
	 */
	class GetLocalSettleTypeTask extends AsyncTask<Void, Void, List<String>> {

		private LocalArea mLocalArea;

		public GetLocalSettleTypeTask(LocalArea localArea) {
			mLocalArea = localArea;
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> result = null;
			try {

				// Any exception, including one from a null area, is caught and leaves the result
				// null, so onPostExecute shows the error toast.
				result = ServiceManagerLocalArea.getLocalSettleType(
						LocalAreaDetailActivity.this, mLocalArea.getId());

			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(final List<String> result) {
			hideProgress();
			// Checks run in order, and the first match wins. ["audit","straight"] opens
			// LocalAreaSettleDirectActivity because "straight" is tested first. Any other two-item
			// list gives type 2, ["audit"] alone gives type 1, and any other non-empty list gives
			// type 0.
			if (result != null && result.size() != 0) {
				if (result.contains("straight")) {
					Intent intent = new Intent(LocalAreaDetailActivity.this,
							LocalAreaSettleDirectActivity.class);
					intent.putExtra(".local_area_info", mLocalArea);
					// Every target screen is started with REQUEST_CODE_REFRESH, so RESULT_OK from
					// any of them reloads this screen.
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				} else if (result.size() == 2) {
					Intent intent = new Intent(LocalAreaDetailActivity.this,
							LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 2);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				} else if (result.contains("audit")) {
					Intent intent = new Intent(LocalAreaDetailActivity.this,
							LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 1);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				} else {
					Intent intent = new Intent(LocalAreaDetailActivity.this,
							LocalAreaSettleActivity.class);
					intent.putExtra(".local_area_settle_type", 0);
					intent.putExtra(".local_area_info", mLocalArea);
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
			} else {
				MyToast.show("网络错误");
			}
		}
	}
}
