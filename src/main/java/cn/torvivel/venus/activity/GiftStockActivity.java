/*
 * Shows the gifts that can be bought in a grid and lets the user buy a chosen amount. On creation
 * GetGiftListTask fetches the gift list and caches it to a file. It then starts
 * GetStockGiftListTask, which copies each gift's stock quantity onto the matching list entry
 * before initGiftData hands the list to the adapter. Tapping a gift resets quantity to 1 and opens
 * a dialog whose plus and minus buttons set quantity; its buy button runs BuyGiftTask, which reads
 * that shared field, checks the balance and buys. A successful purchase restarts the fetch chain.
 */
package cn.torvivel.venus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.adapter.RewardItemBigAdapter;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.RewardItem;
import cn.torvivel.venus.domain.RewardItemList;
import cn.torvivel.venus.domain.RewardQuantityItem;
import cn.torvivel.venus.domain.RewardQuantityList;
import cn.torvivel.venus.domain.StringServiceCallback;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class GiftStockActivity extends BackActivity {

	private final String tag = getClass().getSimpleName();
	private GridView gridView;
	private RewardItemBigAdapter mRewardItemAdapter;
	/**
	 * Gift list from the last successful fetch; stays null until GetGiftListTask succeeds, and
	 * GetStockGiftListTask writes stock counts into its items in place.
	 */
	private List<RewardItem> mGiftList = null;
	/**
	 * Amount to buy, set by the dialog buttons and read by BuyGiftTask on its background thread;
	 * reset to 1 before each dialog opens.
	 */
	private int quantity = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_stock_activity);
		setTitle("礼物商城");
		initView();
		new GetGiftListTask().execute();
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gift_gridview);
		// A transparent selector removes the default grid highlight on tap.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mRewardItemAdapter = new RewardItemBigAdapter(this);
		gridView.setAdapter(mRewardItemAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RewardItem item = (RewardItem) parent.getItemAtPosition(position);
				if (item != null) {
					// Reset so a count left from a previous dialog doesn't carry over to this
					// gift.
					quantity = 1;
					showChooseNumDialog(item);
				}

			}
		});
	}

	/**
	 * When no fetch has succeeded and the list is still null, the adapter keeps its current
	 * contents.
	 */
	private void initGiftData() {
		if (mGiftList != null) {
			mRewardItemAdapter.setList(mGiftList);
			mRewardItemAdapter.notifyDataSetChanged();
		}
	}

	private void showChooseNumDialog(final RewardItem item) {
		View view = View.inflate(GiftStockActivity.this, R.layout.reward_num_dialog, null);
		ImageView giftImg = (ImageView) view.findViewById(R.id.reward_num_img);
		TextView giftName = (TextView) view.findViewById(R.id.reward_num_gift_name);
		TextView giftDes = (TextView) view.findViewById(R.id.reward_num_remind);
		final TextView giftPrice = (TextView) view.findViewById(R.id.reward_num_gift_price);
		final EditText giftCount = (EditText) view.findViewById(R.id.reward_num_count);
		ImageButton reduce = (ImageButton) view.findViewById(R.id.reward_num_reduce);
		ImageButton add = (ImageButton) view.findViewById(R.id.reward_num_add);
		if (StringKit.isNotEmpty(item.getImgUrl())) {
			ImageLoader.getInstance().displayImage(item.getImgUrl(), giftImg);
		} else {
			giftImg.setImageResource(R.drawable.icon_gift_fail);
		}
		giftName.setText(item.getName());
		giftDes.setText(item.getNote());
		giftPrice.setText(item.getMoney() + "TA币");
		giftCount.setText("1");
		// Unit price used by the buttons to recompute the total; parsed once here, so a
		// non-numeric money string throws before the dialog appears.
		final double price = Double.parseDouble(item.getMoney());
		new AlertDialog.Builder(GiftStockActivity.this).setView(view)
				.setPositiveButton("购买", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The purchase uses quantity, not the dialog's text field, so the amount
						// is whatever the buttons last set.
						new BuyGiftTask(item).execute();

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();

		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reads the count back from the field each time; e.g. price 5 and field "2" give
				// count 3 and a shown total of "15.0" before the suffix, since String.valueOf on a
				// double keeps the decimal.
				int count = Integer.valueOf(giftCount.getText().toString());
				count++;
				giftCount.setText(String.valueOf(count));
				giftPrice.setText(String.valueOf(price*count)+"TA币");
				quantity=count;
				
			}
		});

		reduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int count= Integer.valueOf(giftCount.getText().toString());
				// The count never drops below 1; pressing minus at 1 leaves the field unchanged
				// and sets quantity to 1 again.
				if (count >1) {
					count--;
					giftCount.setText(String.valueOf(count));
					giftPrice.setText(String.valueOf(price*count)+"TA币");
				}
				quantity=count;
			}
		});

	}

	// 获取礼物列表
	class GetGiftListTask extends AsyncTask<Void, Void, RewardItemList> {
		@Override
		protected RewardItemList doInBackground(Void... params) {
			// Stays null when the service call throws, which onPostExecute treats like a failed
			// response.
			RewardItemList mGiftListResult = null;
			try {
				mGiftListResult = ServiceManager.getRewardItemList(GiftStockActivity.this);
			} catch (Exception e) {
				Logger.e(tag, e.getMessage(), e);
			}
			return mGiftListResult;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(RewardItemList result) {
			hideProgress();
			if (result != null && result.isSuccess()) {
				mGiftList = result.getRewardItemList();
				// Saved under a file key before the stock lookup, so the cached copy holds no
				// merged quantities.
				FileKit.save(GiftStockActivity.this, mGiftList, "preference_gift_list");
				if (mGiftList != null) {
					// The stock lookup runs only once a list exists, because the merge walks
					// mGiftList.
					new GetStockGiftListTask().execute();
				}
			}

		}
	}

	// 获取礼物库存
	class GetStockGiftListTask extends AsyncTask<Void, Void, RewardQuantityList> {
		@Override
		protected RewardQuantityList doInBackground(Void... params) {

			RewardQuantityList mGiftQueueList = null;
			try {
				mGiftQueueList = ServiceManager.getStockRewardItemList(GiftStockActivity.this);
			} catch (Exception e) {
				Logger.e(tag, e.getMessage(), e);
			}
			return mGiftQueueList;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(RewardQuantityList result) {
			hideProgress();
			if (result != null && result.isSuccess()) {
				List<RewardQuantityItem> mQuantityList = result.getRewardQuantityList();
				// An empty or missing stock list skips the merge, but the gifts are still shown.
				if (mQuantityList != null && mQuantityList.size() != 0) {
					try {
						// Matches by id: each gift takes the quantity of every stock entry with
						// the same id, so with duplicate ids the last wins; an exception stops the
						// merge partway, leaving earlier gifts updated, and the list is still
						// shown.
						for (int i = 0; i < mGiftList.size(); i++) {
							RewardItem rewardItem = mGiftList.get(i);
							for (int j = 0; j < mQuantityList.size(); j++) {
								RewardQuantityItem quantityItem = mQuantityList.get(j);
								if (rewardItem.getId().equals(quantityItem.getRewardItem().getId())) {
									mGiftList.get(i).setQuantity(quantityItem.getQuantity());
								}
							}
						}
					} catch (Exception e) {
					}
				}
				// Both outcomes display the list, so a failed stock call still shows gifts, just
				// without updated quantities.
				initGiftData();
			} else {
				initGiftData();

			}

		}
	}

	class BuyGiftTask extends AsyncTask<Void, Void, StringServiceCallback> {
		private RewardItem rewardItem;

		public BuyGiftTask(RewardItem rewardItem) {
			this.rewardItem = rewardItem;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback moneyCallback;
			try {
				// The balance is fetched fresh before each purchase.
				moneyCallback = ServiceManager.getMyTaMoney(GiftStockActivity.this);
				if (moneyCallback != null) {
					if (moneyCallback.isSuccess()) {
						if (StringKit.isNotEmpty(moneyCallback.getQuantity())) {
							String myTaMoney = moneyCallback.getQuantity();
							double myMoney = Double.parseDouble(myTaMoney);
							double feeLong = Double.parseDouble(rewardItem.getMoney());
							// Cost is quantity times unit price: with balance 20 and price 5,
							// quantity 3 costs 15 and buys, while quantity 5 costs 25 and returns
							// the local callback instead.
							if (myMoney >= quantity * feeLong) {
								return ServiceManager.buyReward(GiftStockActivity.this, rewardItem.getGiftCode(),
										quantity);
							} else {
								// Built locally without a server call; its code is the one
								// onPostExecute matches to offer a recharge.
								StringServiceCallback callback = new StringServiceCallback();
								callback.setCode("1000");
								return callback;
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.e(tag, e.toString(), e);
			}
			// Reached on any exception, a missing or unsuccessful balance response, or an empty
			// balance, all of which onPostExecute reports as a network failure.
			return null;
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null) {
				if (result.isSuccess()) {
					MobclickAgent.onEvent(GiftStockActivity.this,"gift_buy");
					// The event value is quantity as it stands when the result arrives.
					MobclickAgent.onEventValue(GiftStockActivity.this, "user_buy_gift_amount", null, quantity);
					MyToast.show("购买成功");
					// Refetches list and stock so the grid reflects the purchase.
					new GetGiftListTask().execute();
				} else if ("1000".equals(result.getCode())) {
					new AlertDialog.Builder(GiftStockActivity.this).setTitle(R.string.dialog_prompt)
							.setMessage(R.string.dialog_money_no_enough)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// OK leads to the recharge screen; cancel only closes the
									// dialog.
									Intent intent = new Intent(GiftStockActivity.this, RechargeActivity.class);
									startActivity(intent);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})
							.show();
				} else {
					MyToast.show(result.getMessage());
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}

		}
	}
}
