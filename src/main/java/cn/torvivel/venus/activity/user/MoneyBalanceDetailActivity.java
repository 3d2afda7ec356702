/*
 * Shows the details of one balance record passed in through the launching Intent. onCreate reads
 * the record, initViews looks up every view once, and then setData fills them in. setData relies
 * on initViews having run first, because it writes through the view fields without checking them.
 * The record's billing type decides which sections appear and which texts and icons they get. Its
 * status drives both the three-step progress strip and the status label. For guarantee-trade
 * records, the counterpart rows become clickable and open a profile or group page.
 */
package cn.torvivel.venus.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.groupchat.GroupInfoDetailActivity;
import cn.torvivel.venus.domain.BalanceInfo;
import cn.torvivel.venus.domain.OrderInfo;
import cn.torvivel.venus.domain.RewardHistoryItem;
import cn.torvivel.venus.pojo.Lover;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Keeps no state beyond the views and the record read in onCreate. Nothing is reloaded after
 * creation, so the screen shows the record exactly as it was put into the Intent.
 */
public class MoneyBalanceDetailActivity extends BackActivity {
	private LinearLayout mainLinear;

	private TextView mStatusText;
	private TextView mAmountText;

    private ImageView mAvatarLine;
	private LinearLayout mAvatarLayout;
	private CircleImageView mAvatarHead;
	private TextView mAvatarName;

	private LinearLayout mPlayerLayout;
	private CircleImageView mPlayerHead;
	private TextView mPlayerName;
	private ImageView mFlowLine;
	private LinearLayout mFlowLayout;
	private ImageView mFlowImg1;
	private ImageView mFlowImg2;
	private ImageView mFlowImg3;
	private ImageView mFlowImg2Line;
	private ImageView mFlowImg3Line;
	
	private LinearLayout mGiftLayout;
	private ImageView mGiftImg;
	private TextView mGiftName;
	
    private TextView mBalanceComment;
    private TextView mBalanceType;

	private TextView mCreateTime;
	private TextView mBalanceId;
	private ImageView mOrderIdLine;
	private TextView mOrderId;

	private TextView mBottomText;

	/**
	 * Read from the ".balance_info" extra. When the extra is absent this stays null, and setData
	 * then leaves every view as the layout defines it.
	 */
	private BalanceInfo mBalanceInfo;
	private final String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_detail_activity);
		setTitle("账单详情");
		// The record must be read before setData runs, and the views must be bound before setData
		// writes into them, so these three steps cannot be reordered.
		mBalanceInfo = (BalanceInfo) getIntent().getSerializableExtra(".balance_info");

		initViews();
		setData();
	}

	/**
	 * Binds each view field by id from balance_detail_activity. It must run after setContentView;
	 * otherwise findViewById returns null and the later writes in setData fail.
	 */
	private void initViews() {
		mainLinear = (LinearLayout) findViewById(R.id.balance_info_linear);
		mStatusText = (TextView) findViewById(R.id.balance_status_text);
		mAmountText = (TextView) findViewById(R.id.balance_amoount_text);
		mAvatarLine = (ImageView) findViewById(R.id.balance_avatar_line);
		mAvatarLayout = (LinearLayout) findViewById(R.id.balance_avatar_layout);
		mAvatarHead = (CircleImageView) findViewById(R.id.balance_avatar_img);
		mAvatarName = (TextView) findViewById(R.id.balance_avatar_name);
		mPlayerLayout = (LinearLayout) findViewById(R.id.balance_player_layout);
		mPlayerHead = (CircleImageView) findViewById(R.id.balance_player_img);
		mPlayerName = (TextView) findViewById(R.id.balance_player_name);
		mFlowLine = (ImageView) findViewById(R.id.balance_flow_line);
		mFlowLayout = (LinearLayout) findViewById(R.id.balance_flow_layout);
		mFlowImg1 = (ImageView) findViewById(R.id.balance_flow1);
		mFlowImg2 = (ImageView) findViewById(R.id.balance_flow2);
		mFlowImg3 = (ImageView) findViewById(R.id.balance_flow3);
		mFlowImg2Line = (ImageView) findViewById(R.id.balance_flow2_line);
		mFlowImg3Line = (ImageView) findViewById(R.id.balance_flow3_line);
		mGiftLayout = (LinearLayout) findViewById(R.id.balance_gift_layout);
		mGiftImg = (ImageView) findViewById(R.id.balance_gift_img);
		mGiftName = (TextView) findViewById(R.id.balance_gift_name);
		mBalanceComment = (TextView) findViewById(R.id.balance_comment);
		mBalanceType = (TextView) findViewById(R.id.balance_type);
		mCreateTime = (TextView) findViewById(R.id.balance_time);
		mBalanceId = (TextView) findViewById(R.id.balance_id);
		mOrderIdLine = (ImageView) findViewById(R.id.balance_order_line);
		mOrderId = (TextView) findViewById(R.id.balance_order_id);
		mBottomText = (TextView) findViewById(R.id.balance_bottom_text);
	}

	/**
	 * Picks a layout per billing type, going by the type labels it sets: 1 recharge, 2 guarantee
	 * trade, 3 withdrawal, 4 system gift, 5 gift purchase and 6 gift received. It then fills the
	 * fields common to every record. A type outside 1 to 6 skips the per-type block entirely. Only
	 * status, amount, time and record number are then written, and every other section keeps its
	 * layout default.
	 */
	private void setData() {
		if (mBalanceInfo != null) {
			// 用户充值的账单详情
			if (mBalanceInfo.getBillingType() == 1) {
			    // A recharge has no counterpart and no chat order, so the avatar row and the order
			    // number are hidden while the progress strip is shown.
			    mAvatarLayout.setVisibility(View.GONE);
			    mAvatarLine.setVisibility(View.GONE);
			    
			    mFlowLine.setVisibility(View.VISIBLE);
			    mFlowLayout.setVisibility(View.VISIBLE);
			    mOrderIdLine.setVisibility(View.GONE);
			    mOrderId.setVisibility(View.GONE);
			    mBalanceType.setText("交易类型：用户充值");
				// The strip has three icons joined by two lines. Status 2 grays all of them.
				// Status 0 lights the first two steps and the line between them, leaving the last
				// step and its line gray. Any other status lights all three steps and both lines.
				// Types 2 and 3 repeat this mapping with their own first-step icon.
				if (mBalanceInfo.getStatus() == 2) {
					mFlowImg1.setImageResource(R.drawable.balance_chongzhi_gray);
					mFlowImg2.setImageResource(R.drawable.balance_wait_handle_gray);
					mFlowImg3.setImageResource(R.drawable.balance_success_gray);
					mFlowImg2Line.setImageResource(R.drawable.balance_line_gray);
					mFlowImg3Line.setImageResource(R.drawable.balance_line_gray);
				} else if (mBalanceInfo.getStatus() == 0) {
					mFlowImg1.setImageResource(R.drawable.balance_chongzhi);
					mFlowImg2.setImageResource(R.drawable.balance_wait_handle);
					mFlowImg3.setImageResource(R.drawable.balance_success_gray);
					mFlowImg2Line.setImageResource(R.drawable.balance_line_yellow);
					mFlowImg3Line.setImageResource(R.drawable.balance_line_gray);
				} else {
					mFlowImg1.setImageResource(R.drawable.balance_chongzhi);
					mFlowImg2.setImageResource(R.drawable.balance_wait_handle);
					mFlowImg3.setImageResource(R.drawable.balance_success);
					mFlowImg2Line.setImageResource(R.drawable.balance_line_yellow);
					mFlowImg3Line.setImageResource(R.drawable.balance_line_yellow);
				}
			} else if (mBalanceInfo.getBillingType() == 2) { // 担保交易的账单详情
				OrderInfo orderInfo = mBalanceInfo.getOrderInfo();
                mAvatarLayout.setVisibility(View.VISIBLE);
                mAvatarLine.setVisibility(View.VISIBLE);
                
                mFlowLine.setVisibility(View.VISIBLE);
                mFlowLayout.setVisibility(View.VISIBLE);
                mOrderIdLine.setVisibility(View.VISIBLE);
                mOrderId.setVisibility(View.VISIBLE);
                if (orderInfo != null) {
                    mBalanceType.setText("交易类型：交易担保");
                    
                    mOrderId.setText("聊单号：" + orderInfo.getOrderId());
                    // Fills the avatar row from the order's own avatar and makes it open that
                    // avatar's profile when tapped.
                    if (orderInfo.getMyAvatar() != null) {
                        mAvatarName.setText(orderInfo.getMyAvatar().getName());
                        ImageLoader.getInstance().displayImage(orderInfo.getMyAvatar().getHeadIcon(), mAvatarHead);
                        try {
                            // The id and name are captured into finals for the listener. The id is
                            // converted to a long only inside onClick, at the moment the row is
                            // tapped.
                            final String id = orderInfo.getMyAvatar().getUserId();
                            final String name = orderInfo.getMyAvatar().getName();
                            mAvatarLayout.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    // Opens the avatar profile with a Lover of type 2, a visited
                                    // type of 3 and the raw id string as extras.
                                    Intent intent = new Intent(MoneyBalanceDetailActivity.this, AvatarInfoNewActivity.class);
                                    Lover lover = new Lover();
                                    lover.type = 2;
                                    lover.id = Long.parseLong(id);
                                    lover.name = name;
                                    intent.putExtra(".visited_lover", lover);
                                    intent.putExtra(".visited_type", 3);
                                    intent.putExtra(".visited_user_id", id);
                                    startActivity(intent);
                                }
                            });
                        } catch (Exception exc) {
                            
                        }
                    }
                    // Runs after the avatar block and writes to the same row. When an order
                    // carries both an avatar and a group lecture, the group's name, icon and click
                    // target replace the avatar's.
                    if (orderInfo.getGroupLecture() != null) {
                        mAvatarName.setText(orderInfo.getGroupLecture().getGroupName());
                        ImageLoader.getInstance().displayImage(orderInfo.getGroupLecture().getIcon(), mAvatarHead);
                        try {
                            final String id = orderInfo.getGroupLecture().getId();
                            mAvatarLayout.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(MoneyBalanceDetailActivity.this, GroupInfoDetailActivity.class);
                                    intent.putExtra(".group_lecture_id", id);
                                    startActivity(intent);
                                }
                            });
                        } catch (Exception exc) {
                            
                        }
                    }
                    // The player row is made visible only here. For other billing types, and for
                    // orders without a player, its visibility stays as the layout sets it.
                    if (orderInfo.getPlayer() != null) {
                        mPlayerLayout.setVisibility(View.VISIBLE);
                        mPlayerName.setText(orderInfo.getPlayer().getName());
                        ImageLoader.getInstance().displayImage(orderInfo.getPlayer().getHeadIcon(), mPlayerHead);
                        try {
                            final String id = orderInfo.getPlayer().getUserId();
                            final String name = orderInfo.getPlayer().getName();
                            mPlayerLayout.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    // Uses the same extras as the avatar click, but with Lover
                                    // type 3 and UserInfoNewActivity as the target.
                                    Intent intent = new Intent(MoneyBalanceDetailActivity.this, UserInfoNewActivity.class);
                                    Lover lover = new Lover();
                                    lover.type = 3;
                                    lover.id = Long.parseLong(id);
                                    lover.name = name;
                                    intent.putExtra(".visited_lover", lover);
                                    intent.putExtra(".visited_type", 3);
                                    intent.putExtra(".visited_user_id", id);
                                    startActivity(intent);
                                }
                            });
                        } catch (Exception exc) {
                            
                        }
                    }
                }
				
                
				// The strip icons depend only on status, so they are set even when orderInfo is
				// null. The first step uses the guarantee icons.
				if (mBalanceInfo.getStatus() == 2) {
					mFlowImg1.setImageResource(R.drawable.balance_danbao_gray);
					mFlowImg2.setImageResource(R.drawable.balance_wait_handle_gray);
					mFlowImg3.setImageResource(R.drawable.balance_success_gray);
					mFlowImg2Line.setImageResource(R.drawable.balance_line_gray);
					mFlowImg3Line.setImageResource(R.drawable.balance_line_gray);
				} else if (mBalanceInfo.getStatus() == 0) {
					mFlowImg1.setImageResource(R.drawable.balance_danbao);
					mFlowImg2.setImageResource(R.drawable.balance_wait_handle);
					mFlowImg3.setImageResource(R.drawable.balance_success_gray);
					mFlowImg2Line.setImageResource(R.drawable.balance_line_yellow);
					mFlowImg3Line.setImageResource(R.drawable.balance_line_gray);
				} else {
					mFlowImg1.setImageResource(R.drawable.balance_danbao);
					mFlowImg2.setImageResource(R.drawable.balance_wait_handle);
					mFlowImg3.setImageResource(R.drawable.balance_success);
					mFlowImg2Line.setImageResource(R.drawable.balance_line_yellow);
					mFlowImg3Line.setImageResource(R.drawable.balance_line_yellow);
				}
			} else if (mBalanceInfo.getBillingType() == 3) {
	            // A withdrawal uses the same layout as a recharge: no avatar row or order number,
	            // and the strip shown with the withdrawal icon as its first step.
	            mAvatarLayout.setVisibility(View.GONE);
                mAvatarLine.setVisibility(View.GONE);
                
                mFlowLine.setVisibility(View.VISIBLE);
                mFlowLayout.setVisibility(View.VISIBLE);
                mOrderIdLine.setVisibility(View.GONE);
                mOrderId.setVisibility(View.GONE);
                mBalanceType.setText("交易类型：余额提现");
                if (mBalanceInfo.getStatus() == 2) {
                    mFlowImg1.setImageResource(R.drawable.balance_tixian_gray);
                    mFlowImg2.setImageResource(R.drawable.balance_wait_handle_gray);
                    mFlowImg3.setImageResource(R.drawable.balance_success_gray);
                    mFlowImg2Line.setImageResource(R.drawable.balance_line_gray);
                    mFlowImg3Line.setImageResource(R.drawable.balance_line_gray);
                } else if (mBalanceInfo.getStatus() == 0) {
                    mFlowImg1.setImageResource(R.drawable.balance_tixian);
                    mFlowImg2.setImageResource(R.drawable.balance_wait_handle);
                    mFlowImg3.setImageResource(R.drawable.balance_success_gray);
                    mFlowImg2Line.setImageResource(R.drawable.balance_line_yellow);
                    mFlowImg3Line.setImageResource(R.drawable.balance_line_gray);
                } else {
                    mFlowImg1.setImageResource(R.drawable.balance_tixian);
                    mFlowImg2.setImageResource(R.drawable.balance_wait_handle);
                    mFlowImg3.setImageResource(R.drawable.balance_success);
                    mFlowImg2Line.setImageResource(R.drawable.balance_line_yellow);
                    mFlowImg3Line.setImageResource(R.drawable.balance_line_yellow);
                }
        	} else if (mBalanceInfo.getBillingType() == 4) { // 系统赠送
                // System gifts also hide the strip and its separator, so only the common fields
                // written below carry information.
                mAvatarLayout.setVisibility(View.GONE);
                mAvatarLine.setVisibility(View.GONE);
                mBalanceType.setText("交易类型：系统赠送");
                mFlowLine.setVisibility(View.GONE);
                mFlowLayout.setVisibility(View.GONE);
                mOrderIdLine.setVisibility(View.GONE);
                mOrderId.setVisibility(View.GONE);
            } else if (mBalanceInfo.getBillingType() == 5) { // 购买礼物
                // In a gift purchase the strip is hidden but its separator line stays visible
                // above the gift row, and the record's comment text is shown.
                mAvatarLayout.setVisibility(View.GONE);
                mAvatarLine.setVisibility(View.GONE);
                mBalanceType.setText("交易类型：购买礼物");
                mBalanceComment.setText(mBalanceInfo.getComment());
                
                mFlowLine.setVisibility(View.VISIBLE);
                mFlowLayout.setVisibility(View.GONE);
                mGiftLayout.setVisibility(View.VISIBLE);
                mOrderIdLine.setVisibility(View.GONE);
                mOrderId.setVisibility(View.GONE);
                // Purchases read getBuyRewardHistory, while type 6 reads getGetRewardHistory. If
                // the history or its item is null, the gift name and image keep their layout
                // defaults.
                RewardHistoryItem rewardHistory = mBalanceInfo.getBuyRewardHistory();
                if (rewardHistory != null && rewardHistory.getRewardItem() != null) {
                    // The label is the item name, a multiplication sign and the quantity, so name
                    // "Rose" with quantity 3 gives "Rose×3". When StringKit.isNotEmpty rejects the
                    // image URL, the icon_gift_fail drawable is shown instead of loading an image.
                    mGiftName.setText(rewardHistory.getRewardItem().getName() + "×" + rewardHistory.getQuantity());
                    if (StringKit.isNotEmpty(rewardHistory.getRewardItem().getImgUrl())) {
                        ImageLoader.getInstance().displayImage(rewardHistory.getRewardItem().getImgUrl(), mGiftImg);
                    } else {
                        mGiftImg.setImageResource(R.drawable.icon_gift_fail);
                    }
                }
            } else if (mBalanceInfo.getBillingType() == 6) { // 收到礼物
                // Same layout as type 5, but it reads the received-gift history instead of the
                // purchase history.
                mAvatarLayout.setVisibility(View.GONE);
                mAvatarLine.setVisibility(View.GONE);
                mBalanceType.setText("交易类型：收到礼物");
                mBalanceComment.setText(mBalanceInfo.getComment());
                
                mFlowLine.setVisibility(View.VISIBLE);
                mFlowLayout.setVisibility(View.GONE);
                mGiftLayout.setVisibility(View.VISIBLE);
                mOrderIdLine.setVisibility(View.GONE);
                mOrderId.setVisibility(View.GONE);
                RewardHistoryItem rewardHistory = mBalanceInfo.getGetRewardHistory();
                if (rewardHistory != null && rewardHistory.getRewardItem() != null) {
                    mGiftName.setText(rewardHistory.getRewardItem().getName() + "×" + rewardHistory.getQuantity());
                    if (StringKit.isNotEmpty(rewardHistory.getRewardItem().getImgUrl())) {
                        ImageLoader.getInstance().displayImage(rewardHistory.getRewardItem().getImgUrl(), mGiftImg);
                    } else {
                        mGiftImg.setImageResource(R.drawable.icon_gift_fail);
                    }
                }
            }

			// Uses the same three-way split as the strip. Status 2 shows "交易失败" (failed) and
			// status 0 shows "等待处理" (waiting), both in orange. Any other value, including
			// unexpected ones, shows as success in gray.
			if (mBalanceInfo.getStatus() == 2) {
				mStatusText.setText("交易失败");
	             mStatusText.setTextColor(getResources().getColor(R.color.text_orange));
			} else if (mBalanceInfo.getStatus() == 0) {
				mStatusText.setText("等待处理");
				mStatusText.setTextColor(getResources().getColor(R.color.text_orange));
			}else {
				mStatusText.setText("交易成功");
				mStatusText.setTextColor(getResources().getColor(R.color.text_gray_time));
			}
			// getIncome decides the sign, and the quantity is appended unchanged. A quantity of 20
			// gives "+20" for income and "-20" otherwise.
			if(mBalanceInfo.getIncome()){
				mAmountText.setText("+" + mBalanceInfo.getQuantity());
			}else{
				mAmountText.setText("-" + mBalanceInfo.getQuantity());
			}
			// The creation time and the record number are appended to their labels exactly as the
			// getters return them, with no formatting.
			mCreateTime.setText("创建时间：" + mBalanceInfo.getCreateTime());
			mBalanceId.setText("交易号：" + mBalanceInfo.getBalanceId());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
