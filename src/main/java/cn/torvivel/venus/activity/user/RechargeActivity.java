/*
 * Recharge screen: the user types a coin amount, each edit triggers a price lookup, and the pay
 * button creates an order on the server and then submits it to WeChat Pay. getAmount is the one
 * validator shared by the text watcher, the button and the stale-price check. Paying chains
 * ConfirmOrderTask into WeixinPayTask; the progress dialog and the disabled button span both tasks
 * and are released at whichever step ends the chain. The result text reports the outcome and never
 * marks the order paid.
 */
package cn.torvivel.venus.activity.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.data.ServiceManagerPost;
import cn.torvivel.venus.domain.RechargeOrderInfo;
import cn.torvivel.venus.domain.StringServiceCallback;
import cn.torvivel.venus.xml.WxUnifiedOrderResult;

import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

/**
 * TA币充值：输入数量，查询价格，下单后通过微信支付
 */
public class RechargeActivity extends BackActivity {
	public static final String TAG = "RechargeActivity";

	private EditText mAmountEdit;
	private TextView mPriceText;
	private TextView mResultText;
	private Button mPayBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_activity);
		setTitle("充值");
		initViews();
	}

	private void initViews() {
		mAmountEdit = (EditText) findViewById(R.id.recharge_amount_edit);
		mPriceText = (TextView) findViewById(R.id.recharge_price_text);
		mResultText = (TextView) findViewById(R.id.recharge_result_text);
		mPayBtn = (Button) findViewById(R.id.recharge_pay_btn);

		mAmountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any earlier order outcome no longer applies once the amount changes.
				mResultText.setVisibility(View.GONE);
				String amount = getAmount();
				if (amount != null) {
					// Each keystroke starts its own lookup, so replies can arrive out of order;
					// GetPriceTask.onPostExecute drops replies for an amount no longer entered.
					new GetPriceTask(amount).execute();
				} else {
					mPriceText.setText("");
				}
			}
		});

		mPayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String amount = getAmount();
				if (amount == null) {
					MyToast.show("请输入充值的TA币数量");
					return;
				}
				new ConfirmOrderTask(amount).execute();
			}
		});
	}

	/**
	 * 输入的TA币数量，不是正整数时返回 null
	 */
	private String getAmount() {
		// Normalises the input: " 007 " becomes "7", while "0", "-3", "abc", an empty field or a
		// number beyond int range all give null. Normalising keeps the stale check consistent,
		// since both sides go through this method.
		String text = mAmountEdit.getText().toString().trim();
		try {
			int amount = Integer.parseInt(text);
			if (amount > 0) {
				return String.valueOf(amount);
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}

	private void showResult(String text) {
		mResultText.setText(text);
		mResultText.setVisibility(View.VISIBLE);
	}

	/**
	 * TA币与人民币的兑换价格
	 */
	class GetPriceTask extends AsyncTask<Void, Void, StringServiceCallback> {
		private String amount;

		public GetPriceTask(String amount) {
			this.amount = amount;
		}

		@Override
		protected StringServiceCallback doInBackground(Void... params) {
			StringServiceCallback result = null;
			try {
				result = ServiceManager.exchangeTaAndRmb(RechargeActivity.this, amount);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(StringServiceCallback result) {
			// 输入已经改变时丢弃旧的结果
			if (!amount.equals(getAmount())) {
				// For example, typing 1 then 10 starts lookups for "1" and "10"; the "1" reply is
				// ignored because getAmount() now returns "10".
				return;
			}
			// Display preference: the price when the call succeeded with one, else the server's
			// message, else the generic network-failure text.
			if (result != null && result.isSuccess() && StringKit.isNotEmpty(result.getPrice())) {
				mPriceText.setText("需支付：" + result.getPrice() + "元");
			} else if (result != null && StringKit.isNotEmpty(result.getMessage())) {
				mPriceText.setText(result.getMessage());
			} else {
				mPriceText.setText(R.string.msg_network_fail);
			}
		}
	}

	/**
	 * 创建充值订单
	 */
	class ConfirmOrderTask extends AsyncTask<Void, Void, RechargeOrderInfo> {
		private String amount;

		public ConfirmOrderTask(String amount) {
			this.amount = amount;
		}

		@Override
		protected void onPreExecute() {
			// The button stays disabled until the whole order chain ends, which blocks a second
			// order while one is in flight.
			mPayBtn.setEnabled(false);
			showProgressDialog();
		}

		@Override
		protected RechargeOrderInfo doInBackground(Void... params) {
			RechargeOrderInfo result = null;
			try {
				result = ServiceManager.confirmRechargeOrder(RechargeActivity.this, amount);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(RechargeOrderInfo result) {
			// On success the dialog and the disabled button are handed on to WeixinPayTask, which
			// releases them.
			if (result != null && result.isSuccess()) {
				new WeixinPayTask(result).execute();
				return;
			}
			hideProgressDialog();
			mPayBtn.setEnabled(true);
			// A server-supplied reason goes into the result text; with no reply or no message,
			// only a toast is shown.
			if (result != null && StringKit.isNotEmpty(result.getMessage())) {
				showResult("下单失败：" + result.getMessage());
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

	/**
	 * 向微信支付下单；只有支付完成才会到账，这里不标记订单已支付
	 */
	class WeixinPayTask extends AsyncTask<Void, Void, WxUnifiedOrderResult> {
		private RechargeOrderInfo order;

		public WeixinPayTask(RechargeOrderInfo order) {
			this.order = order;
		}

		@Override
		protected WxUnifiedOrderResult doInBackground(Void... params) {
			WxUnifiedOrderResult result = null;
			try {
				result = ServiceManagerPost.postWeixinOrder(order);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(WxUnifiedOrderResult result) {
			hideProgressDialog();
			mPayBtn.setEnabled(true);
			// Uses an empty string when there is no order number, so the messages never print
			// "null".
			String orderNo = StringKit.isNotEmpty(order.getOrderNo()) ? order.getOrderNo() : "";
			// Success needs both result_code SUCCESS and a prepay id, and it only means the order
			// reached WeChat Pay, not that the user has paid.
			if (result != null && "SUCCESS".equals(result.getResult_code())
					&& StringKit.isNotEmpty(result.getPrepay_id())) {
				showResult("订单" + orderNo + "已提交微信支付，支付完成后TA币到账");
			} else {
				// Reason preference: err_code_des, then return_msg, else a fixed can't-connect
				// text.
				String reason = "无法连接微信支付";
				if (result != null && StringKit.isNotEmpty(result.getErr_code_des())) {
					reason = result.getErr_code_des();
				} else if (result != null && StringKit.isNotEmpty(result.getReturn_msg())) {
					reason = result.getReturn_msg();
				}
				showResult("支付失败：" + reason + "。订单" + orderNo + "未支付，TA币未到账");
				MyToast.show("支付失败");
			}
		}
	}
}
