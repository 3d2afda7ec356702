/*
 * Shows the current account's balance and links to balance history, recharge and coupons. On
 * creation it binds the views and checks the locally stored account to decide whether the
 * withdrawal button appears. It then starts CheckMyTaMoneyTask to fetch the balance. Coming back
 * from history or recharge with RESULT_OK fetches the balance again. The ORMLite helper is
 * acquired lazily and released in onDestroy.
 */
package cn.torvivel.venus.activity.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.chatnow.CouponsListFragmentActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

public class MyTaMoneyActivity extends BackActivity {
	public static final String TAG = "MyVenusMoneyActivity";
	//ta的钱
	private LinearLayout mTaMoneyLayout;
    private TextView mMyTaMoney;
    private TextView mTaMoneyHelp;
	private LinearLayout mCouponsLayout;
	private Button mBtnRecharge;//充值
	
	private Button mBtnTixian;// 提现

	private static final int REQUEST_REFRESH = 100;

	private DatabaseHelper databaseHelper = null;

	/**
	 * Acquires the helper on first use and reuses it afterwards. onDestroy releases it only if
	 * this method created it, which keeps acquire and release paired.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ta_money_activity);
		setTitle(R.string.title_money_bag);
		initViews();
		CheckMyTaMoneyTask task = new CheckMyTaMoneyTask();
		task.execute();
	}

	private void initViews() {
		mTaMoneyLayout = (LinearLayout) findViewById(R.id.ta_money_layout);
		mMyTaMoney = (TextView) findViewById(R.id.my_ta_money);
		mTaMoneyHelp = (TextView) findViewById(R.id.ta_money_help);
		mCouponsLayout = (LinearLayout) findViewById(R.id.ta_coupons_layout);
		mBtnRecharge = (Button) findViewById(R.id.goto_recharge_btn);
		mBtnTixian = (Button) findViewById(R.id.goto_tixian_btn);

		// Looks up the logged-in account in the local database by the session account number. The
		// withdrawal button is shown only when the account type equals 7003 and hidden otherwise.
		// When no row is found, its visibility stays as the layout defines it.
		Account account = getHelper().getAccountDao().queryForId(SessionContext.getInstance(this).getAccountNO());
		if(account!=null){
			if(account.getType().equals(7003)){
				mBtnTixian.setVisibility(View.VISIBLE);
			}else{
				mBtnTixian.setVisibility(View.GONE);
			}
		}

		mTaMoneyLayout.setOnClickListener(onClick);
		mCouponsLayout.setOnClickListener(onClick);
		mBtnRecharge.setOnClickListener(onClick);
		mBtnTixian.setOnClickListener(onClick);
	}

	/**
	 * One listener dispatches by view id. History and recharge are started for a result, so a
	 * RESULT_OK return triggers a refresh. Coupons are started plainly and never cause a refresh.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ta_money_layout:
				Intent intent1 = new Intent(MyTaMoneyActivity.this, MoneyBalanceActivity.class);
				MyTaMoneyActivity.this.startActivityForResult(intent1, REQUEST_REFRESH);
				break;
			case R.id.goto_recharge_btn:
				Intent rechargeIntent = new Intent(MyTaMoneyActivity.this, RechargeActivity.class);
				MyTaMoneyActivity.this.startActivityForResult(rechargeIntent, REQUEST_REFRESH);
				break;
			case R.id.ta_coupons_layout:
				Intent coupons = new Intent(MyTaMoneyActivity.this, CouponsListFragmentActivity.class);
				startActivity(coupons);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {

		// Releases the helper only when getHelper created it, then nulls the field so it cannot be
		// released twice.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and canceled results leave the displayed balance unchanged.
		if (requestCode == REQUEST_REFRESH && resultCode == RESULT_OK) {
			CheckMyTaMoneyTask task = new CheckMyTaMoneyTask();
			task.execute();
		}
	}


	/**
	 * Fetches the balance off the main thread, showing progress in onPreExecute and hiding it in
	 * onPostExecute. A thrown exception is logged and turns into a null result, which shows the
	 * network-failure toast. A result that is not successful toasts its own message. A successful
	 * one writes the quantity string directly into the balance view.
	 */
	class CheckMyTaMoneyTask extends AsyncTask<Void, Void, StringServiceCallback> {

		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback callback = null;
			try {
				callback = ServiceManager.getMyTaMoney(MyTaMoneyActivity.this);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return callback;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {

			hideProgress();
			if (result != null) {
				if (result.isSuccess()) {
					String  myTaMoney = result.getQuantity();
					mMyTaMoney.setText(myTaMoney);
				} else {
					String msg = result.getMessage();
					MyToast.show(result.getMessage());
				}

			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}
}
