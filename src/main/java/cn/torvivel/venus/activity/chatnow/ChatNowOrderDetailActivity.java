/*
 * Shows the detail screen for one chat order. It reads the order id and a viewer-type flag from
 * the launching intent, loads the order on a background task, and fills the layout from the
 * result. GetOrderInfoTask stores the loaded order in mOrderInfo and then calls setData, which
 * picks the counterpart profile by orderType, shows money, coupon, times and score, and sets the
 * status text, progress images and bottom buttons from the order status. Payment runs through
 * ConfirmToPayOrder, and the comment and complaint screens are opened for a result. A successful
 * payment or an OK result from those screens reloads the order and sets RESULT_OK on this
 * activity.
 */
package cn.torvivel.venus.activity.chatnow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.activity.MainActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.CouponsInfo;
import cn.torvivel.venus.domain.OrderInfo;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.util.PropUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Activity for one chat order; every view field is bound once in initViews, and every later change
 * to the screen goes through setData after a load.
 */
public class ChatNowOrderDetailActivity extends BackActivity {

	@SuppressWarnings("unused")
	private final String tag = this.getClass().getSimpleName();

	private LinearLayout mainLinear;
	private ScrollView scrollView;
	private TextView mStatusText;

	private ImageView mFlowLine;
	private LinearLayout mFlowLayout;
	private ImageView mStatusWaitPay;
	private ImageView mStatusWaitComment;
	private ImageView mStatusWaitPayLine;
	private ImageView mStatusWaitCommentLine;

	private CircleImageView headImg;
	private TextView userName;
	private RatingBar rateBar;
	private TextView userRoleName;
	private TextView chatTime;
	private TextView payOrGetMoney;
	private TextView payMoney;

	private TextView mOrderCoupons;
	private ImageView mOrderCouponsArrow;
	private LinearLayout mOrderCouponsLayout;

	private LinearLayout mCommentLayout;
	private ImageView mCommentLayoutLine;
	private TextView mCommentYouMy;
	private TextView mCommentTitle;
	private ImageView mCommentImg1;
	private ImageView mCommentImg2;
	private ImageView mCommentImg3;
	private ImageView mCommentImg4;
	private ImageView mCommentImg5;
	private TextView mCommentDetail;

	private TextView mOrderId;
	private TextView mCreateTime;
	private TextView mStartTime;
	private TextView mEndTime;
	private ImageView mEndTimeLine;
	private TextView mDealTime;
	private ImageView mDealTimeLine;

	private LinearLayout mBottomLayout;
	private Button mBottomBtn1;
	private Button mBottomBtn2;
	private Button mBottomBtn3;
	private TextView mBottomText;

	/**
	 * Viewer flag from the intent. A value of 1 selects the player profile and the income label
	 * and hides the bottom action bar; any other value, including the default 0, selects the
	 * user's own avatar and the payment label.
	 */
	private int orderType = 0;
	/**
	 * Read with a default of 0, so a missing extra becomes 0 and String.valueOf gives "0" for the
	 * load task; ConfirmToPayOrder skips its service call when the id is 0.
	 */
	private Long orderId;
	/**
	 * Last order returned with success by GetOrderInfoTask; it is replaced on each successful
	 * reload and read by setData.
	 */
	private OrderInfo mOrderInfo;
	/**
	 * Request code shared by the comment and complaint screens; onActivityResult reloads the order
	 * only for this code paired with RESULT_OK.
	 */
	private final static int REQUEST_REFRESH = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatnow_order_detail);
		setTitle("聊单详情");

		// Both extras are read before the task starts so that the task gets its id.
		orderType = this.getIntent().getIntExtra(
				".chatnow_order_actor_type", 0);
		orderId = this.getIntent().getLongExtra(".chatnow_order_id", 0);
		// Views must be bound before the task runs, because its onPreExecute already hides
		// mainLinear.
		initViews();
		new GetOrderInfoTask(String.valueOf(orderId)).execute();
	}

	private void initViews() {
		mainLinear = (LinearLayout) findViewById(R.id.order_info_linear);
		scrollView = (ScrollView) findViewById(R.id.order_info_scroll);
		mStatusText = (TextView) findViewById(R.id.order_detail_status_text);
		mFlowLine = (ImageView) findViewById(R.id.order_flow_layout_line);
		mFlowLayout = (LinearLayout) findViewById(R.id.order_flow_layout);
		mStatusWaitPay = (ImageView) findViewById(R.id.wait_pay_img);
		mStatusWaitPayLine = (ImageView) findViewById(R.id.wait_pay_line);
		mStatusWaitComment = (ImageView) findViewById(R.id.wait_comment_img);
		mStatusWaitCommentLine = (ImageView) findViewById(R.id.wait_comment_line);
		headImg = (CircleImageView) findViewById(R.id.order_detail_head);
		userName = (TextView) findViewById(R.id.order_detail_user_name);
		rateBar = (RatingBar) findViewById(R.id.order_detail_user_rating);
		userRoleName = (TextView) findViewById(R.id.order_detail_role);
		chatTime = (TextView) findViewById(R.id.order_detail_time_long);
		payOrGetMoney = (TextView) findViewById(R.id.order_detail_money_get_pay);
		payMoney = (TextView) findViewById(R.id.order_detail_money);

		mOrderCoupons = (TextView) findViewById(R.id.order_coupons_text);
		mOrderCouponsArrow = (ImageView) findViewById(R.id.order_coupons_arrow);
		mOrderCouponsLayout = (LinearLayout) findViewById(R.id.order_coupons_layout);
		// The arrow stays hidden unless setData finds a coupon with a non-empty id.
		mOrderCouponsArrow.setVisibility(View.GONE);

		mCommentLayout = (LinearLayout) findViewById(R.id.order_comment_layout);
		mCommentLayoutLine = (ImageView) findViewById(R.id.order_comment_layout_img);
		mCommentYouMy = (TextView) findViewById(R.id.order_comment_you_my);
		mCommentTitle = (TextView) findViewById(R.id.order_comment_title);
		mCommentImg1 = (ImageView) findViewById(R.id.order_comment_star1);
		mCommentImg2 = (ImageView) findViewById(R.id.order_comment_star2);
		mCommentImg3 = (ImageView) findViewById(R.id.order_comment_star3);
		mCommentImg4 = (ImageView) findViewById(R.id.order_comment_star4);
		mCommentImg5 = (ImageView) findViewById(R.id.order_comment_star5);
		mCommentDetail = (TextView) findViewById(R.id.order_comment_detail);

		mOrderId = (TextView) findViewById(R.id.order_id);
		mCreateTime = (TextView) findViewById(R.id.order_time_create);
		mStartTime = (TextView) findViewById(R.id.order_time_start);
		mEndTime = (TextView) findViewById(R.id.order_time_end);
		mEndTimeLine = (ImageView) findViewById(R.id.order_time_end_line);
		mDealTime = (TextView) findViewById(R.id.order_time_deal);
		mDealTimeLine = (ImageView) findViewById(R.id.order_time_deal_line);

		mBottomLayout = (LinearLayout) findViewById(R.id.order_detail_bottom);
		mBottomBtn1 = (Button) findViewById(R.id.bottom_btn1);
		mBottomBtn2 = (Button) findViewById(R.id.bottom_btn2);
		mBottomBtn3 = (Button) findViewById(R.id.bottom_btn3);
		mBottomText = (TextView) findViewById(R.id.order_detail_bottom_text);
	}

	private void setData() {
		// With no loaded order nothing is rendered, and mainLinear stays hidden as onPreExecute
		// left it.
		if (mOrderInfo != null) {
			// Type 1 shows the order's player; other types show the order's own avatar. Both
			// branches fill the same head image, name, role and rating views.
			if (orderType == 1) {
				UserInfo player = mOrderInfo.getPlayer();
				if (player != null) {
					String headPicUrl = player.getHeadIcon();
					if (StringKit.isNotEmpty(headPicUrl)) {
						ImageLoader mImageLoader = VolleySingleton.getInstance(
								this).getImageLoader();
						mImageLoader.get(headPicUrl, ImageLoader
								.getImageListener(headImg,
										R.drawable.default_nor_avatar,
										R.drawable.default_nor_avatar));
					}
					userName.setText(player.getName());
					userRoleName.setText(player.getCharacter());
					// Calling equalsIgnoreCase on the literal gives false for a null gender, so no
					// gender icon is set then, and neither branch clears an icon set earlier.
					if ("男".equalsIgnoreCase(player.getGender())) {
						userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.order_list_man, 0);
					} else if ("女".equalsIgnoreCase(player.getGender())) {
						userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.order_list_woman, 0);
					}
					// The rating bar gets the fixed value 3.0 for every profile, not a value read
					// from the order.
					rateBar.setRating(3.0f);
				}
			} else {
				UserInfo actor = mOrderInfo.getMyAvatar();
				if (actor != null) {
					String headPicUrl = actor.getHeadIcon();
					if (StringKit.isNotEmpty(headPicUrl)) {
						ImageLoader mImageLoader = VolleySingleton.getInstance(
								this).getImageLoader();
						// This branch uses the loader placeholder and error drawables, while the
						// player branch uses the default avatar for both.
						mImageLoader.get(headPicUrl, ImageLoader
								.getImageListener(headImg,
										R.drawable.image_loader_default,
										R.drawable.image_loader_error));
					}
					userName.setText(actor.getName());
					userRoleName.setText(actor.getCharacter());
					if ("男".equalsIgnoreCase(actor.getGender())) {
						userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.order_list_man, 0);
					} else if ("女".equalsIgnoreCase(actor.getGender())) {
						userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.order_list_woman, 0);
					}
					rateBar.setRating(3.0f);
				}
			}

			// The minute count is joined to a unit suffix; for example 15 becomes "15" followed by
			// the minutes unit.
			chatTime.setText(mOrderInfo.getMinutes() + "分钟");

			payMoney.setText(mOrderInfo.getQuantity() + "TA币");
			// The same amount is labelled as income for type 1 and as payment for every other
			// type.
			if (orderType == 1) {
				payOrGetMoney.setText("收入");
			} else {
				payOrGetMoney.setText("付款");
			}

			// Declared final so the click listener below can read the coupon id when it is tapped.
			final CouponsInfo couponsInfo = mOrderInfo.getCouponsInfo();
			if (couponsInfo != null) {
				mOrderCoupons.setText(couponsInfo.getName());
				// Only a coupon with a non-empty id gets the arrow and a click handler; a coupon
				// without one shows only its name.
				if (StringKit.isNotEmpty(couponsInfo.getId())) {
					mOrderCouponsArrow.setVisibility(View.VISIBLE);
					mOrderCouponsLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The URL is the configured web host plus a fixed activity path plus
							// the coupon id, opened in EmotionBrowserActivity.
							String url = PropUtils
									.getWebHost(ChatNowOrderDetailActivity.this)
									+ "/activity/couponToActivity/"
									+ couponsInfo.getId();
							Intent intent = new Intent(
									ChatNowOrderDetailActivity.this,
									EmotionBrowserActivity.class);
							intent.putExtra("url", url);
							intent.putExtra(".emotion_title", "优惠活动");
							// Passes a title and a no-title flag to the browser screen, which
							// decides how to use them.
							intent.putExtra(".web_no_title", true);
							ChatNowOrderDetailActivity.this.startActivity(intent);
						}
					});
				}
			}
			
			mOrderId.setText("订单编号：" + mOrderInfo.getOrderId());
			mCreateTime.setText("创建聊单时间：" + mOrderInfo.getCreateTime());
			mStartTime.setText("开始聊天时间：" + mOrderInfo.getStartTime());
			mEndTime.setText("结束聊天时间：" + mOrderInfo.getEndTime());

			// When the order has no score, both the comment block and its divider are hidden;
			// otherwise the heading depends on orderType.
			OrderInfo.OrderScore orderScore = mOrderInfo.getOrderScore();
			if (orderScore == null) {
				mCommentLayout.setVisibility(View.GONE);
				mCommentLayoutLine.setVisibility(View.GONE);
			} else {
				if (orderType == 1) {
					mCommentYouMy.setText("用户评价");
				} else {
					mCommentYouMy.setText("我的评价");
				}
				mCommentLayout.setVisibility(View.VISIBLE);
				mCommentLayoutLine.setVisibility(View.VISIBLE);

				mCommentDetail.setText(orderScore.getComment());
				// The star count colours the first N of the five flower images and grays the rest,
				// and sets a matching heading. For example 3 colours flowers 1 to 3 and grays 4
				// and 5. A value outside 1 to 5 leaves the heading and images as they were.
				if (orderScore.getStars() == 1) {
					mCommentTitle.setText("差");
					mCommentImg1.setImageResource(R.drawable.order_comment_flower);
					mCommentImg2.setImageResource(R.drawable.order_comment_flower_gray);
					mCommentImg3.setImageResource(R.drawable.order_comment_flower_gray);
					mCommentImg4.setImageResource(R.drawable.order_comment_flower_gray);
					mCommentImg5.setImageResource(R.drawable.order_comment_flower_gray);
				} else if (orderScore.getStars() == 2) {
					mCommentTitle.setText("一般");
					mCommentImg1.setImageResource(R.drawable.order_comment_flower);
					mCommentImg2.setImageResource(R.drawable.order_comment_flower);
					mCommentImg3.setImageResource(R.drawable.order_comment_flower_gray);
					mCommentImg4.setImageResource(R.drawable.order_comment_flower_gray);
					mCommentImg5.setImageResource(R.drawable.order_comment_flower_gray);
				} else if (orderScore.getStars() == 3) {
					mCommentTitle.setText("满意");
					mCommentImg1.setImageResource(R.drawable.order_comment_flower);
					mCommentImg2.setImageResource(R.drawable.order_comment_flower);
					mCommentImg3.setImageResource(R.drawable.order_comment_flower);
					mCommentImg4.setImageResource(R.drawable.order_comment_flower_gray);
					mCommentImg5.setImageResource(R.drawable.order_comment_flower_gray);
				} else if (orderScore.getStars() == 4) {
					mCommentTitle.setText("很满意");
					mCommentImg1.setImageResource(R.drawable.order_comment_flower);
					mCommentImg2.setImageResource(R.drawable.order_comment_flower);
					mCommentImg3.setImageResource(R.drawable.order_comment_flower);
					mCommentImg4.setImageResource(R.drawable.order_comment_flower);
					mCommentImg5.setImageResource(R.drawable.order_comment_flower_gray);
				} else if (orderScore.getStars() == 5) {
					mCommentTitle.setText("强烈推荐");
					mCommentImg1.setImageResource(R.drawable.order_comment_flower);
					mCommentImg2.setImageResource(R.drawable.order_comment_flower);
					mCommentImg3.setImageResource(R.drawable.order_comment_flower);
					mCommentImg4.setImageResource(R.drawable.order_comment_flower);
					mCommentImg5.setImageResource(R.drawable.order_comment_flower);
				}
			}

			// The order status chooses the label, the progress strip and the bottom buttons. Only
			// status 3 offers payment, only status 4 offers commenting, and both status 4 and the
			// fallback branch offer a complaint.
			if (mOrderInfo.getStatus() == 3) {
				mStatusText.setText("聊单待支付");
				mFlowLine.setVisibility(View.VISIBLE);
				mFlowLayout.setVisibility(View.VISIBLE);
				// While payment is pending, every step image and connector in the progress strip
				// is gray.
				mStatusWaitPay
						.setImageResource(R.drawable.order_pay_icon_gray);
				mStatusWaitPayLine
						.setImageResource(R.drawable.order_liucheng_line_gray);
				mStatusWaitComment
						.setImageResource(R.drawable.order_comment_icon_gray);
				mStatusWaitCommentLine
						.setImageResource(R.drawable.order_liucheng_line_gray);
				mBottomBtn1.setVisibility(View.GONE);
				mBottomBtn2.setVisibility(View.GONE);
				mBottomBtn3.setVisibility(View.VISIBLE);
				mBottomBtn3.setText("支付聊单");
				mBottomBtn3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new ConfirmToPayOrder().execute();
					}
				});
			} else if (mOrderInfo.getStatus() == 4) {
				mStatusText.setText("聊单待评价");
				mFlowLine.setVisibility(View.VISIBLE);
				mFlowLayout.setVisibility(View.VISIBLE);
				// After payment the pay step and its connector turn coloured and the comment step
				// stays gray.
				mStatusWaitPay.setImageResource(R.drawable.order_pay_icon);
				mStatusWaitPayLine.setImageResource(R.drawable.order_liucheng_line);
				mStatusWaitComment.setImageResource(R.drawable.order_comment_icon_gray);
				mStatusWaitCommentLine.setImageResource(R.drawable.order_liucheng_line_gray);

				mBottomBtn1.setVisibility(View.VISIBLE);
				mBottomBtn2.setVisibility(View.VISIBLE);
				mBottomBtn3.setVisibility(View.VISIBLE);
				mBottomBtn1.setText("评价聊单");
				mBottomBtn2.setText("删除聊单");
				mBottomBtn3.setText("申请退款");
				mBottomBtn1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoComment();
					}
				});
				mBottomBtn2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// TODO 删除聊单
					}
				});
				// The third button opens the complaint screen for a result, so an OK result
				// reloads this order.
				mBottomBtn3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoComplain();
					}
				});
			} else if (mOrderInfo.getStatus() == 6) {
				mStatusText.setText("聊单已取消");
				mFlowLine.setVisibility(View.GONE);
				mFlowLayout.setVisibility(View.GONE);
				mBottomBtn1.setVisibility(View.GONE);
				mBottomBtn2.setVisibility(View.GONE);
				mBottomBtn3.setVisibility(View.VISIBLE);
				mBottomBtn3.setText("删除聊单");
				mBottomBtn3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// TODO 删除未付款取消的聊单
					}
				});

				// A cancelled order uses the start-time row for its cancel time and hides the
				// end-time row and its divider.
				mStartTime.setText("取消聊单时间："
						+ mOrderInfo.getCancelTime());
				mEndTime.setVisibility(View.GONE);
				mEndTimeLine.setVisibility(View.GONE);
			} else if (mOrderInfo.getStatus() == 7) {
				mStatusText.setText("聊单已失效");
				mFlowLine.setVisibility(View.GONE);
				mFlowLayout.setVisibility(View.GONE);
				mBottomBtn1.setVisibility(View.GONE);
				mBottomBtn2.setVisibility(View.GONE);
				mBottomBtn3.setVisibility(View.VISIBLE);
				mBottomBtn3.setText("删除聊单");
				mBottomBtn3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// TODO 删除过期失效的聊单
					}
				});

				// An expired order also uses the start-time row, filled from getCancelTime, and
				// hides the end-time row.
				mStartTime.setText("聊单失效时间："
						+ mOrderInfo.getCancelTime());
				mEndTime.setVisibility(View.GONE);
				mEndTimeLine.setVisibility(View.GONE);
			} else if (mOrderInfo.getStatus() == 1) {
				mStatusText.setText("待服务");
				mFlowLine.setVisibility(View.GONE);
				mFlowLayout.setVisibility(View.GONE);
				// Statuses 1 and 2 hide the whole bottom bar; the complaint check below leaves it
				// hidden for these statuses.
				mBottomLayout.setVisibility(View.GONE);
			} else if (mOrderInfo.getStatus() == 2) {
				mStatusText.setText("服务中");
				mFlowLine.setVisibility(View.GONE);
				mFlowLayout.setVisibility(View.GONE);
				mBottomLayout.setVisibility(View.GONE);
			} else {
				// Any status not matched above, including unknown codes, is shown as completed:
				// both progress steps are coloured and the deal-time row is revealed.
				mStatusText.setText("聊单已完成");
				mFlowLine.setVisibility(View.VISIBLE);
				mFlowLayout.setVisibility(View.VISIBLE);
				mStatusWaitPay.setImageResource(R.drawable.order_pay_icon);
				mStatusWaitPayLine.setImageResource(R.drawable.order_liucheng_line);
				mStatusWaitComment.setImageResource(R.drawable.order_comment_icon);
				mStatusWaitCommentLine.setImageResource(R.drawable.order_liucheng_line);

				mBottomBtn1.setVisibility(View.GONE);
				mBottomBtn2.setVisibility(View.VISIBLE);
				mBottomBtn3.setVisibility(View.VISIBLE);
				mBottomBtn2.setText("删除聊单");
				mBottomBtn3.setText("申请退款");
				mBottomBtn2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// TODO 删除聊单
					}
				});
				mBottomBtn3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoComplain();
					}
				});

				mDealTime.setVisibility(View.VISIBLE);
				mDealTimeLine.setVisibility(View.VISIBLE);
				mDealTime.setText("交易完成时间："
						+ mOrderInfo.getDealTime());
			}

			// An existing complaint replaces the action bar with a text label, whatever the order
			// status.
			OrderInfo.OrderComplain orderComplain = mOrderInfo.getOrderComplain();
			if (orderComplain != null) {
				mBottomLayout.setVisibility(View.GONE);
				mBottomText.setVisibility(View.VISIBLE);
				// A complaint status of 0 gets the in-progress label; every other value gets the
				// accepted label.
				if (orderComplain.getStatus() == 0) {
					mBottomText.setText("投诉中");
				} else {
					mBottomText.setText("已受理");
				}
			} else {
				// Without a complaint, the bar is shown again for every status except 1 and 2,
				// which undoes a GONE left by an earlier load of this screen.
				if (mOrderInfo.getStatus() != 1){
					if(mOrderInfo.getStatus() != 2){
						mBottomLayout.setVisibility(View.VISIBLE);
						mBottomText.setVisibility(View.GONE);
					}
				}
			}

			// Runs after the status and complaint logic, so for type 1 the bar is always hidden
			// and the role text keeps its space but is not shown.
			if (orderType == 1) {
				mBottomLayout.setVisibility(View.GONE);
				userRoleName.setVisibility(View.INVISIBLE);
			}

			// The content was hidden in onPreExecute and is shown again only once setData has
			// finished.
			mainLinear.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 前往投诉
	 */
	private void gotoComplain() {
		Intent intent = new Intent(this, OrderComplainActivity.class);
		// The id is sent as a string, while this screen reads its own id as a long extra.
		intent.putExtra(".chatnow_order_id", String.valueOf(orderId));
		startActivityForResult(intent, REQUEST_REFRESH);
	}

	/**
	 * 前往评价
	 */
	private void gotoComment() {
		Intent intent = new Intent(this, OrderCommentActivity.class);
		intent.putExtra(".chatnow_order_id", String.valueOf(orderId));
		startActivityForResult(intent, REQUEST_REFRESH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the order and passes RESULT_OK on to the screen that opened this one, so a
		// comment or complaint also reaches the caller.
		if (requestCode == REQUEST_REFRESH && resultCode == RESULT_OK) {
			new GetOrderInfoTask(String.valueOf(orderId)).execute();
			ChatNowOrderDetailActivity.this.setResult(RESULT_OK);
		}
	}

	/**
	 * Fetches the order by id in the background. Progress is shown and the content hidden before
	 * the fetch, and on success the result goes to setData.
	 */
	class GetOrderInfoTask extends AsyncTask<Void, Void, OrderInfo> {

		private String id;

		public GetOrderInfoTask(String id) {
			this.id = id;
		}

		@Override
		protected OrderInfo doInBackground(Void... params) {
			OrderInfo result = null;
			try {
				result = ServiceManager.getOrderDetail(
						ChatNowOrderDetailActivity.this, id);

			} catch (Exception e) {
				result = null;
				// Any exception is logged and turned into a null result, which onPostExecute
				// reports with the network-failure toast.
				Logger.e(BackActivity.TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
			mainLinear.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(OrderInfo result) {
			// The progress indicator is dismissed before any branch, so it closes on success, on a
			// failed result and on a null result alike.
			hideProgress();
			if (result != null) {
				// A failed result keeps the previous mOrderInfo and leaves the screen as it was,
				// showing its message only when that message is non-empty.
				if (result.isSuccess()) {
					mOrderInfo = result;
					if (mOrderInfo != null) {
						scrollView.setVisibility(View.VISIBLE);
						setData();
					} else {
						scrollView.setVisibility(View.INVISIBLE);
						MyToast.show(R.string.msg_network_fail);
					}
				} else {
					String error = result.getMessage();
					if (StringKit.isNotEmpty(error)) {
						MyToast.show(result.getMessage());
					}
				}

			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

	/**
	 * Asks the service to confirm payment for orderId. On success it reloads the order and offers
	 * to comment or to return home.
	 */
	class ConfirmToPayOrder extends AsyncTask<Void, Void, ServiceCallback> {

		@Override
		protected ServiceCallback doInBackground(Void... arg0) {
			ServiceCallback callback = null;
			try {
				// The boxed orderId is unboxed for the comparison; an id of 0 skips the call, and
				// the null callback then leads to the network-failure toast.
				if (orderId != 0) {
					callback = ServiceManager.orderConfirmToPay(
							ChatNowOrderDetailActivity.this, orderId);
				}
			} catch (Exception e) {
				Logger.e(BackActivity.TAG, e.toString(), e);
			}
			return callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null) {
				if (result.isSuccess()) {
					// On success a fresh load starts while the dialog opens, and RESULT_OK is set
					// on this activity before the user picks an option.
					new GetOrderInfoTask(String.valueOf(orderId))
							.execute();
					ChatNowOrderDetailActivity.this.setResult(RESULT_OK);
					new AlertDialog.Builder(ChatNowOrderDetailActivity.this)
							.setTitle(R.string.dialog_prompt)
							.setMessage(R.string.title_dialog_pay_sccess)
							.setPositiveButton(
									R.string.dialog_pay_success_items2,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The positive button opens the comment screen for a
											// result, so a finished comment reloads this order
											// again.
											gotoComment();
										}
									})
							.setNegativeButton(
									R.string.dialog_pay_success_items1,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													ChatNowOrderDetailActivity.this,
													MainActivity.class);
											// CLEAR_TOP together with SINGLE_TOP brings back an
											// existing MainActivity instance, finishes the
											// activities above it, and hands it this intent with
											// the home extra instead of creating a new instance.
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											intent.putExtra(
													".goto_home",
													true);
											ChatNowOrderDetailActivity.this.startActivity(intent);
										}
									}).show();
				} else {
					String error = result.getMessage();
					if (StringKit.isNotEmpty(error)) {
						MyToast.show(result.getMessage());
					}
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}

	}

}
