/*
 * Shows the profile page for one avatar or user named by intent extras. It loads the details,
 * album pictures and gift history from ServiceManager in background AsyncTasks and draws them into
 * the layout. onCreate reads the visited id, a serialized Lover and a visit type, and initViews
 * wires the buttons for that type. For types 1–3 onCreate first renders any UserInfo cached under
 * "friends_actor_local_" plus the id, then refreshes from the network. setData paints mUserInfo
 * both times. Action tasks (status, free chat, delete, follow) update the server, local ORMLite
 * tables and the result code so the caller can refresh.
 */
package cn.torvivel.venus.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.AvatarFriendsActivity;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.ShowPictureActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowP2PActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.Account;
import cn.torvivel.venus.domain.Actor;
import cn.torvivel.venus.domain.ImgItem;
import cn.torvivel.venus.domain.ImgItemList;
import cn.torvivel.venus.domain.LocalArea;
import cn.torvivel.venus.domain.MyAvatar;
import cn.torvivel.venus.domain.RewardAvatarFiveList;
import cn.torvivel.venus.domain.RewardHistoryItem;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.domain.WithActorMessageHistory;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.toolkit.DatabaseHelper;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.Utils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * 某个Avatar信息
 */
public class AvatarInfoNewActivity extends BackActivity {
	/**
	 * Used as the log tag by the image, status and user-info tasks.
	 */
	public static final String TAG = "AvatarInfoNewActivity";

	private UserInfo mUserInfo;// 用户信息实体
	private UserInfo.BaseUserInfo mBaseUserInfo;// 用户基本信息实体

	private ScrollView scrollView;// 最外层的ScrollView
	// -------------第一个Item的布局-------------
	private FrameLayout mHeadLayout;
	/**
	 * 用户头像
	 */
	private ImageView layout1Head;
	private ImageView layout1HeadCircle;
	/**
	 * 用户昵称
	 */
	private TextView layout1Name;
	/**
	 * 角色
	 */
	private TextView layout1Role;
	/**
	 * 机构信息
	 */
	private TextView layout1Org;
	/**
	 * 用户id
	 */
	private TextView layout1VenusId;

	private LinearLayout giftHistoryLayout;

	private LinearLayout giftHistoryLayoutIcon;

	/**
	 * Set from the ".visited_user_id" extra and used for album, gift and cache lookups; when
	 * empty, GetUserInfoTask asks for the signed-in user's own info instead of mLover's.
	 */
	private String visitedUserId = "";

	/**
	 * 上架/下架
	 */
	private LinearLayout layout1StatusLayout;
	private TextView layout1StatusText;
	private CheckBox layout1StatusCb;

	private LinearLayout layout1FreeChatLayout;
	private TextView layout1FreeChatText;
	private CheckBox layout1FreeChatCb;

	private LinearLayout info2Level;
	/**
	 * 用户服务
	 */
	private TextView layout2Fuwu;
	/**
	 * 用户星级
	 */
	private TextView layout2Star;
	/**
	 * 用户的节点
	 */
	private LinearLayout info3UserLayout;

	private LinearLayout infoSignature;
	/**
	 * 用户签名
	 */
	private TextView mTextSignature;
	/**
	 * 用户定价
	 */
	private TextView mTextPrice;
	/**
	 * Holds the URLs of mImgList in the same order, so a thumbnail's index also indexes this list
	 * when ShowPictureActivity opens at the tapped picture.
	 */
	private List<String> mImgUrlList;
	/**
	 * 用户的基本信息
	 */
	private LinearLayout baseInfoLayout1;
	private LinearLayout baseInfoLayout2;

	/**
	 * 专辑列表
	 */
	private LinearLayout mFigureLayout;
	private ImageView mNoFigurePic;
	/**
	 * Null until GetImgListTask succeeds with a non-empty list; addAlbumPic relies on it being
	 * set.
	 */
	private List<ImgItem> mImgList;
	private HorizontalScrollView mFigureScrollView;
	/**
	 * 底部按钮
	 */
	private LinearLayout mBottomLayout;
	private LinearLayout controlLayout;
	private Button mBottomBtnLeft;
	private Button mBottomBtnRight;
	/**
	 * 送礼相关
	 */
	private ImageView mGiveGiftPic;
	private ImageView mMoreGiftPic;
	private TextView mGiveGiftNum;
	/**
	 * Server-reported gift total kept as a string; it stays "0" until GetGiftListTask succeeds and
	 * is forwarded to GiftHistoryActivity.
	 */
	private String giftCount = "0";

	/**
	 * Together with tenDpToPx, this sizes the info chips built in getBaseInfoView.
	 */
	private int displayWidth;// 屏幕宽度
	private int tenDpToPx;// 10dp px值
	/**
	 * Comes from the ".visited_lover" extra and may be null; its id is the target of the status,
	 * free-chat, follow and chat actions, and setData may update its head.
	 */
	private Lover mLover;
	private int visitType = 0;// 0 搜索进入   1 会话或其他列表   2 化身列表   3 不显示底部按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_info_activity_new);

		visitedUserId = getIntent().getStringExtra(".visited_user_id");
		mLover = (Lover) getIntent().getSerializableExtra(".visited_lover");
		visitType = getIntent().getIntExtra(".visited_type", 0);

		setTitle("");

		displayWidth = getResources().getDisplayMetrics().widthPixels;
		tenDpToPx = Utils.dip2px(this, 10);

		initViews();

		// Types 1, 2 and 3 show the last saved profile at once; type 0, from search, has no cache
		// read and waits for the network.
		if (visitType == 1 || visitType == 2 || visitType == 3) {
			mUserInfo = (UserInfo) FileKit.getObject(this, "friends_actor_local_" + visitedUserId);
			if (mUserInfo != null) {
				setData();
			}
		}
		// Runs on its own cached thread pool, so it does not queue behind the album and gift
		// tasks, which use AsyncTask's default serial executor.
		new GetUserInfoTask(visitedUserId).executeOnExecutor(Executors.newCachedThreadPool());
		new GetImgListTask().execute();
		new GetGiftListTask().execute();
	}

	/**
	 * Binds all views and installs listeners; the bottom-button branch reads visitType, so
	 * onCreate must set that field before calling this.
	 */
	private void initViews() {
		scrollView = (ScrollView) findViewById(R.id.userinfo_scrollview);

		// ----------第一个布局初始化---------------
		mHeadLayout = (FrameLayout) findViewById(R.id.user_head_img_layout);
		layout1Head = (ImageView) findViewById(R.id.user_head_img);
		layout1HeadCircle = (ImageView) findViewById(R.id.user_head_img_circle);
		layout1Name = (TextView) findViewById(R.id.user_name);
		layout1Role = (TextView) findViewById(R.id.role_name);
		layout1Org = (TextView) findViewById(R.id.avatar_org_name);
		layout1VenusId = (TextView) findViewById(R.id.venus_id);

		mNoFigurePic = (ImageView) findViewById(R.id.avatar_figure_img);
		mFigureScrollView = (HorizontalScrollView) findViewById(R.id.avatar_figure_scroll_view);
		mFigureLayout = (LinearLayout) findViewById(R.id.avatar_figure_list);

		controlLayout = (LinearLayout) findViewById(R.id.avatar_control_layout);
		layout1StatusLayout = (LinearLayout) findViewById(R.id.avatar_status_layout);
		layout1StatusText = (TextView) findViewById(R.id.avatar_status_text);
		layout1StatusCb = (CheckBox) findViewById(R.id.avatar_status_switch);

		layout1FreeChatLayout = (LinearLayout) findViewById(R.id.avatar_free_chat_layout);
		layout1FreeChatText = (TextView) findViewById(R.id.avatar_free_chat_text);
		layout1FreeChatCb = (CheckBox) findViewById(R.id.avatar_free_chat_switch);

		// ----------第二个布局初始化---------------
		layout2Fuwu = (TextView) findViewById(R.id.avatar_fuwu);
		layout2Star = (TextView) findViewById(R.id.avatar_star);
		// ----------第4个布局初始化---------------
		mTextSignature = (TextView) findViewById(R.id.info4_signature);
		mTextPrice = (TextView) findViewById(R.id.avatar_info_price);
		baseInfoLayout1 = (LinearLayout) findViewById(R.id.userinfo_base_layout1);
		baseInfoLayout2 = (LinearLayout) findViewById(R.id.userinfo_base_layout2);

		// ----------底部按钮布局初始化---------------
		mBottomLayout = (LinearLayout) findViewById(R.id.avatar_bottom);
		// Kept hidden until setData shows it, which it never does for type 3.
		mBottomLayout.setVisibility(View.GONE);
		mBottomBtnLeft = (Button) findViewById(R.id.bottom_left_btn);
		mBottomBtnRight = (Button) findViewById(R.id.bottom_right_btn);

		// ----------送礼布局初始化---------------
		giftHistoryLayout = (LinearLayout) findViewById(R.id.userinfo_gift_layout);
		mGiveGiftNum = (TextView) findViewById(R.id.userinfo_gift_num_text);
		mGiveGiftPic = (ImageView) findViewById(R.id.userinfo_give_gift_icon);
		giftHistoryLayoutIcon = (LinearLayout) findViewById(R.id.userinfo_gift_icon_layout);
		mMoreGiftPic = (ImageView) findViewById(R.id.userinfo_more_gift_icon);

		// The gift history screen needs the name and head from mUserInfo, so taps do nothing until
		// the profile has loaded.
		mMoreGiftPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserInfo != null) {
					Intent intent = new Intent(AvatarInfoNewActivity.this, GiftHistoryActivity.class);
					intent.putExtra(".gift_his_type", 1);
					intent.putExtra(".gift_his_actor_id", visitedUserId);
					intent.putExtra(".gift_avatar_count", giftCount);
					intent.putExtra(".gift_his_name", mUserInfo.getName());
					intent.putExtra(".gift_his_icon", mUserInfo.getHeadIcon());
					startActivity(intent);
				}
			}
		});

		// Sending a gift is allowed only when mLover is in the file-stored friend list
		// "friends_actor_" plus the account number; contains() depends on Lover's equals.
		// Otherwise a hint to follow first is shown.
		mGiveGiftPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLover != null) {
					Long accountNo = SessionContext.getInstance(AvatarInfoNewActivity.this).getAccountNO();
						List<Lover> loverList = (List<Lover>) FileKit.getObject(AvatarInfoNewActivity.this,
								"friends_actor_" + accountNo);
						if (loverList != null && loverList.contains(mLover)) {
							Intent intent = new Intent(AvatarInfoNewActivity.this, ChatActivity.class);
							intent.putExtra("target_id", mLover.id);
							intent.putExtra("actor_is_gift", true);
							intent.putExtra("flag", 2);
							startActivity(intent);
						} else {
							MyToast.show("请先关注TA，再给TA送礼物哦");
						}
				}
			}
		});


		// ----------布局事件处理---------------
		mHeadLayout.setOnClickListener(new View.OnClickListener() {
			// Opens the head picture in mode 2, only when a non-empty head URL is loaded.
			@Override
			public void onClick(View v) {
				if (mUserInfo != null && StringKit.isNotEmpty(mUserInfo.getHeadIcon())) {
					Intent intent = new Intent(AvatarInfoNewActivity.this, ShowPictureActivity.class);
					intent.putExtra(".picture_path", mUserInfo.getHeadIcon());
					intent.putExtra(".picture_mode", 2);
					startActivity(intent);
				}
			}
		});

		// Status 5 asks for 1, any other status asks for 5; SetOnlineStatus writes the new value
		// into mUserInfo on success, so the next tap flips it back.
		layout1StatusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserInfo != null) {
					if (mUserInfo.getStatus() == 5) {
						new SetOnlineStatus(1).execute();
					} else {
						new SetOnlineStatus(5).execute();
					}
				}
			}
		});


		// Requests the opposite of the current free-chat flag; mUserInfo is updated only after the
		// server confirms.
		layout1FreeChatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserInfo != null) {
					if (mUserInfo.isJoinFreeChat()) {
						new SetActorJoinFreeChat(false).execute();
					} else {
						new SetActorJoinFreeChat(true).execute();
					}
				}
			}
		});

		// Type 1 shows "leave message" and "chat now" buttons and hides the owner controls.
		if (visitType == 1) {
			mBottomBtnLeft.setVisibility(View.VISIBLE);
			mBottomBtnRight.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.GONE);
			mBottomBtnLeft.setText("留言");
			mBottomBtnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mLover != null) {
						Intent intent = new Intent(AvatarInfoNewActivity.this, ChatActivity.class);
						intent.putExtra("target_id", mLover.id);
						// The flag copies Lover type 1 or 2; any other type sends no flag.
						if (mLover.type == 1) {
							intent.putExtra("flag", 1);
						} else if (mLover.type == 2) {
							intent.putExtra("flag", 2);
						}
						startActivity(intent);
					}
				}
			});
			mBottomBtnRight.setText("马上聊");
			mBottomBtnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AvatarInfoNewActivity.this, ChatNowP2PActivity.class);
					intent.putExtra(".chatnow_type", 1);
					intent.putExtra(".chatnow_1on1_outside", true);
					intent.putExtra(".chatnow_1on1_actor_id", mLover.id);
					startActivity(intent);
				}
			});
		} else if (visitType == 2) {
			mBottomBtnLeft.setVisibility(View.VISIBLE);
			mBottomBtnRight.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.VISIBLE);
			mBtnImg1.setVisibility(View.VISIBLE);
			mBtnImg1.setImageResource(R.drawable.userinfo_bianji_icon);
			mBtnImg1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AvatarInfoNewActivity.this, EditAvatarInfoActivity.class);
					intent.putExtra(".visited_lover", mLover);
					startActivityForResult(intent, REQUEST_REFRESH);
				}
			});

			mBottomBtnLeft.setText("化身好友");
			mBottomBtnRight.setText("删除化身");
			mBottomBtnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AvatarInfoNewActivity.this, AvatarFriendsActivity.class);
					intent.putExtra(".avatar_friends_target_id", visitedUserId);
					startActivity(intent);
				}
			});
			mBottomBtnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion runs only after confirmation and only when the profile has loaded,
					// because the id comes from mUserInfo, not mLover.
					new AlertDialog.Builder(AvatarInfoNewActivity.this).setTitle("提示").setMessage("删除这个化身?").setPositiveButton(
							"确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mUserInfo != null) {
										new DeleteMyAvatar(mUserInfo.getUserId()).execute();
									}
								}

							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
				}
			});
		} else if (visitType == 3) {
			// Type 3 hides both bars; setData also skips re-showing the bottom bar for this type.
			controlLayout.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);
		} else {// 从搜索列表过来的
			mBottomBtnLeft.setText("关注TA");
			mBottomBtnRight.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.GONE);
			mBottomBtnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AddAvatarOrRobot(0).execute();
				}
			});
			mBottomBtnRight.setText("马上聊");
			mBottomBtnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Writes or updates an Actor row for mLover, linked to the current account.
					// Any failure is swallowed so the chat screen still opens.
					try {
						DatabaseHelper databaseHelper = OpenHelperManager.getHelper(AvatarInfoNewActivity.this, DatabaseHelper.class);
						Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(
								AvatarInfoNewActivity.this).getAccountNO());
						Actor actor = new Actor();
						actor.setId(mLover.getId());
						actor.setName(mLover.getName());
						actor.setHead(mLover.getHead());
						actor.setCharacter(mLover.getCharacter());
						actor.setStatus(mLover.getStatus());
						actor.setAccount(account);
						databaseHelper.getActorDao().createOrUpdate(actor);
						OpenHelperManager.releaseHelper();
					} catch (Exception e) {
					}

					Intent intent = new Intent(AvatarInfoNewActivity.this, ChatNowP2PActivity.class);
					intent.putExtra(".chatnow_type", 1);
					intent.putExtra(".chatnow_1on1_outside", true);
					intent.putExtra(".chatnow_1on1_find_friend", true);
					intent.putExtra(".chatnow_1on1_actor_id", mLover.id);
					// A RESULT_OK for this request closes this page and passes OK back to the
					// caller.
					startActivityForResult(intent, REQUEST_CHATNOW_ADD);
				}
			});
		}
	}

	/**
	 * Request codes that onActivityResult uses to tell the edit screen's result from the chat-now
	 * screen's.
	 */
	private static final int REQUEST_REFRESH = 1;
	private static final int REQUEST_CHATNOW_ADD = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful edit, reloads profile and album and marks RESULT_OK so the caller
		// refreshes too.
		if (requestCode == REQUEST_REFRESH) {
			if (resultCode == RESULT_OK) {
				new GetUserInfoTask(visitedUserId).execute();
				new GetImgListTask().execute();
				setResult(RESULT_OK);
			}
		}else if (requestCode == REQUEST_CHATNOW_ADD){
			if (resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Builds one info chip, or returns null for empty text; callers only pass non-empty text. Type
	 * 1 gets a quarter of the width left after four 10dp gaps and 19dp. For 1080px at 3x density:
	 * (1080−120−57)/4 = 225px. Type 2 takes half of what remains after one type-1 chip, three gaps
	 * and 19dp: (1080−225−90−57)/2 = 354px.
	 */
	private View getBaseInfoView(int type, String info) {
		View view = null;
		if (!StringKit.isEmpty(info)) {
			view = View.inflate(this, R.layout.avatar_base_info_item, null);
			TextView name = (TextView) view.findViewById(R.id.base_info_item_text);
			int width = 0;
			if (type == 1) {
				width = (displayWidth - tenDpToPx * 4 - Utils.dip2px(this, 19)) / 4;
			} else {
				width = (displayWidth - (displayWidth - tenDpToPx * 4 - Utils.dip2px(this, 19)) / 4 - tenDpToPx * 3 - Utils.dip2px(this,
						19)) / 2;
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The right margin alone spaces the chips, so a row's last chip also carries a
			// trailing gap.
			lp.setMargins(0, 0, tenDpToPx, 0);
			view.setLayoutParams(lp);
			name.setText(info);
		}
		return view;
	}

	/**
	 * Rebuilds the thumbnail strip from mImgList, so it must only run after GetImgListTask has set
	 * that list. Each view's tag holds its index for the click handler.
	 */
	private void addAlbumPic() {
		mFigureLayout.removeAllViews();
		// Thumbnails are 66×76dp, centre-cropped, with a 10dp right gap.
		int width = Utils.dip2px(this, 66);
		int height = Utils.dip2px(this, 76);
		int margin = Utils.dip2px(this, 10);

		for (int i = 0; i < mImgList.size(); i++) {
			ImageView picView = new ImageView(this);
			String picUrl = mImgList.get(i).getUrl();
			// The click handler reads this tag back as the starting position within mImgUrlList.
			picView.setTag(i);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, height);
			param.setMargins(0, 0, margin, 0);
			picView.setLayoutParams(param);
			picView.setAdjustViewBounds(true);
			picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			try {
				ImageLoader.getInstance().displayImage(picUrl, picView);
				picView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							ImageView image = (ImageView) v;
							int id = (Integer) image.getTag();
							Intent intent = new Intent(AvatarInfoNewActivity.this, ShowPictureActivity.class);
							intent.putExtra("picture_list", (Serializable) mImgUrlList);
							intent.putExtra("picture_position", id);
							startActivity(intent);
						} catch (Exception e) {
							Logger.e(TAG, "error to show big image.", e);
						}
					}

				});
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
			mFigureLayout.addView(picView);
		}
	}

	/**
	 * Paints the page from mUserInfo; it runs once from the cache and again after the network
	 * load, so anything it adds must be cleared first. With null mUserInfo it only shows the
	 * bottom bar.
	 */
	private void setData() {
		if (mUserInfo != null) {
			String head1 = "";
			// A literal "null" head counts as no head. If the loaded head differs from mLover's,
			// mLover is updated, RESULT_OK is set and an "actor_head_change" preference flag is
			// stored.
			if (mLover != null && mLover.getHead() != null && !"null".equals(mLover.getHead())) {
				head1 = mLover.getHead();
			}
			String head2 = "";
			if (mUserInfo.getHeadIcon() == null) {
				head2 = "";
			} else {
				head2 = mUserInfo.getHeadIcon();
			}
			if (mLover != null && !head1.equals(head2)) {
				mLover.setHead(mUserInfo.getHeadIcon());
				setResult(RESULT_OK);
				PreferenceKit.putInt(this, "actor_head_change", 1);
			}
			if (StringKit.isNotEmpty(mUserInfo.getHeadIcon())) {
				ImageLoader.getInstance().displayImage(mUserInfo.getHeadIcon(), layout1Head);
			} else {
				layout1Head.setImageResource(R.drawable.default_nor_avatar);
			}
			layout1Name.setText(mUserInfo.getName());
			layout1VenusId.setText(getString(R.string.layout1_avatar_id, mUserInfo.getUserId()));
			mTextPrice.setText(mUserInfo.getPrice() + " TA币/30分钟");
			// A non-empty local area name overwrites the organization text set just before.
			if (mUserInfo.getOrganization() != null) {
				layout1Org.setText(getString(R.string.layout4_org_text, mUserInfo.getOrganization()));
			}
			LocalArea mLocalArea = mUserInfo.getLocalArea();
			if (mLocalArea != null && StringKit.isNotEmpty(mLocalArea.getName())) {
				layout1Org.setText("专区：" + mLocalArea.getName());
			}

			// Statuses 4 and 5 show as off. Type 1 then hides "chat now"; type 0 turns the right
			// button into "leave message", which follows and then opens ChatActivity through
			// AddAvatarOrRobot(2).
			if (mUserInfo.getStatus() == 4 || mUserInfo.getStatus() == 5) {
				layout1StatusCb.setChecked(false);
				layout1StatusText.setTextColor(getResources().getColor(R.color.userinfo_new_text_gray));
				if (visitType == 1) {
					mBottomBtnRight.setVisibility(View.GONE);
				} else if (visitType == 0) {
					mBottomBtnRight.setText("留言");
					mBottomBtnRight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AddAvatarOrRobot(2).execute();
						}
					});
				}
			} else {
				layout1StatusText.setTextColor(getResources().getColor(R.color.black));
				layout1StatusCb.setChecked(true);
			}

			if (mUserInfo.isJoinFreeChat()) {
				layout1FreeChatText.setTextColor(getResources().getColor(R.color.black));
				layout1FreeChatCb.setChecked(true);
			} else {
				layout1FreeChatCb.setChecked(false);
				layout1FreeChatText.setTextColor(getResources().getColor(R.color.userinfo_new_text_gray));
			}

			mTextSignature.setText(mUserInfo.getSelfDesc());

			// Gender circle, title and info chips are drawn only when base info is present.
			mBaseUserInfo = mUserInfo.getBaseUserInfo();
			if (mBaseUserInfo != null) {
				if ("男".equalsIgnoreCase(mUserInfo.getGender())) {
					layout1HeadCircle.setBackgroundResource(R.drawable.head_man_circle);
				} else if ("女".equalsIgnoreCase(mUserInfo.getGender())) {
					layout1HeadCircle.setBackgroundResource(R.drawable.head_woman_circle);
				}
				if (StringKit.isNotEmpty(mUserInfo.getCharacter())) {
					setTitle(mUserInfo.getCharacter());
				}

				// Both rows are cleared because setData can run twice.
				baseInfoLayout1.removeAllViews();
				baseInfoLayout2.removeAllViews();
				int allData = 0;
				// 由生日年份计算年龄
				try {
					int birthday = 0;
					if (StringKit.isNotEmpty(mBaseUserInfo.getBirthday()) && mBaseUserInfo.getBirthday().length() > 4) {
						String birthdayStr = mBaseUserInfo.getBirthday().substring(0, 4);
						birthday = Integer.parseInt(birthdayStr);
					}
					String nowDayStr = Utils.getSimpleDateStr(new Date()).substring(0, 4);
					int nowDay = Integer.parseInt(nowDayStr);
					int year = 0;
					if (birthday > 1000) {
						year = nowDay - birthday;
					}
					if (year != 0) {
						baseInfoLayout1.addView(getBaseInfoView(1, String.valueOf(year)));
					}
					allData++;
				} catch (Exception exception) {
				}

				// Marriage, education and city each add a chip and count one slot; the out-city
				// value is preferred over base-info city.
				try {
					if (StringKit.isNotEmpty(mBaseUserInfo.getMarriage())) {
						baseInfoLayout1.addView(getBaseInfoView(1, mBaseUserInfo.getMarriage()));
						allData++;
					}
					if (StringKit.isNotEmpty(mBaseUserInfo.getEducation())) {
						baseInfoLayout1.addView(getBaseInfoView(1, mBaseUserInfo.getEducation()));
						allData++;
					}
					if (StringKit.isNotEmpty(mUserInfo.getOutCity())) {
						baseInfoLayout1.addView(getBaseInfoView(1, mUserInfo.getOutCity()));
						allData++;
					} else if (StringKit.isNotEmpty(mBaseUserInfo.getCity())) {
						baseInfoLayout1.addView(getBaseInfoView(1, mBaseUserInfo.getCity()));
						allData++;
					}
					// Once four slots are counted, later chips go to the second row. Age,
					// marriage, education and city make 4, so the zodiac lands in row two.
					if (StringKit.isNotEmpty(mBaseUserInfo.getZodiac())) {
						if (allData >= 4) {
							baseInfoLayout2.addView(getBaseInfoView(1, mBaseUserInfo.getZodiac()));
						} else {
							baseInfoLayout1.addView(getBaseInfoView(1, mBaseUserInfo.getZodiac()));
						}
						allData++;
					}

					// Job fields use the wider type-2 chip; the out values are preferred over
					// base-info values.
					if (StringKit.isNotEmpty(mUserInfo.getOutJobSpecialty())) {
						if (allData >= 4) {
							baseInfoLayout2.addView(getBaseInfoView(2, mUserInfo.getOutJobSpecialty()));
						} else {
							baseInfoLayout1.addView(getBaseInfoView(2, mUserInfo.getOutJobSpecialty()));
						}
						allData++;
					} else if (StringKit.isNotEmpty(mBaseUserInfo.getJobspecialty())) {
						if (allData >= 4) {
							baseInfoLayout2.addView(getBaseInfoView(2, mBaseUserInfo.getJobspecialty()));
						} else {
							baseInfoLayout1.addView(getBaseInfoView(2, mBaseUserInfo.getJobspecialty()));
						}
						allData++;
					}

					if (StringKit.isNotEmpty(mUserInfo.getOutJobDetail())) {
						if (allData >= 4) {
							baseInfoLayout2.addView(getBaseInfoView(2, mUserInfo.getOutJobDetail()));
						} else {
							baseInfoLayout1.addView(getBaseInfoView(2, mUserInfo.getOutJobDetail()));
						}
						allData++;
					} else if (StringKit.isNotEmpty(mBaseUserInfo.getJobdetail())) {
						if (allData >= 4) {
							baseInfoLayout2.addView(getBaseInfoView(2, mBaseUserInfo.getJobdetail()));
						} else {
							baseInfoLayout1.addView(getBaseInfoView(2, mBaseUserInfo.getJobdetail()));
						}
						allData++;
					}
				} catch (Exception e) {
				}

				// The second row is visible only when at least four slots were counted.
				if (allData >= 4) {
					baseInfoLayout2.setVisibility(View.VISIBLE);
				} else {
					baseInfoLayout2.setVisibility(View.GONE);
				}

			}
		}
		// The bottom bar appears after the first render, except for type 3.
		if (visitType != 3) {
			mBottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One gift chip: the item image plus "×" and its quantity, with a 10dp right margin; a null
	 * item gives null.
	 */
	private View getGiftIconView(RewardHistoryItem item) {
		View view = null;
		if (item != null) {
			view = View.inflate(this, R.layout.gift_avatar_info_item, null);
			TextView num = (TextView) view.findViewById(R.id.gift_avatar_num);
			ImageView icon = (ImageView) view.findViewById(R.id.gift_avatar_img);
			num.setText("×" + item.getQuantity());
			ImageLoader.getInstance().displayImage(item.getRewardItem().getImgUrl(), icon);
			int margin = Utils.dip2px(this, 10);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, margin, 0);
			view.setLayoutParams(param);
		}
		return view;
	}

	/**
	 * Loads the reward summary for visitedUserId; a null result from a failed call leaves the
	 * count and icons unchanged.
	 */
	class GetGiftListTask extends AsyncTask<String, Integer, RewardAvatarFiveList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected RewardAvatarFiveList doInBackground(String... params) {
			RewardAvatarFiveList mList = null;
			try {
				mList = ServiceManager.getRewardAvatarFiveList(AvatarInfoNewActivity.this, visitedUserId);
			} catch (Exception e) {
				Logger.e("", e.getMessage(), e);
			}
			return mList;
		}

		@Override
		protected void onPostExecute(RewardAvatarFiveList result) {
			super.onPostExecute(result);
			hideProgress();
			if (result != null) {
				// The count is updated even when the list is empty; the early return then leaves
				// any earlier icons in place.
				giftCount = result.getCount();
				mGiveGiftNum.setText("礼物(" + result.getCount() + ")");
				if (result.getRewardHistoryList() == null || result.getRewardHistoryList().size() == 0) {
					return;
				}
				giftHistoryLayoutIcon.removeAllViews();
				List<RewardHistoryItem> resultList = result.getRewardHistoryList();
				for (int i = 0; i < resultList.size(); i++) {
					RewardHistoryItem item = resultList.get(i);
					giftHistoryLayoutIcon.addView(getGiftIconView(item));
				}
			}
		}
	}

	/**
	 * Loads the album for visitedUserId; null, unsuccessful or empty results show the placeholder
	 * picture instead of the strip.
	 */
	class GetImgListTask extends AsyncTask<Void, Void, ImgItemList> {
		@Override
		protected ImgItemList doInBackground(Void... params) {
			ImgItemList imgItemList;
			try {
				imgItemList = ServiceManager.getImgItemList(AvatarInfoNewActivity.this, visitedUserId);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
				imgItemList = null;
			}
			return imgItemList;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(ImgItemList result) {
			hideProgress();
			if (result == null || !result.isSuccess() || (result.getImgItemList() == null)
					|| (result.getImgItemList().size() == 0)) {
				mFigureScrollView.setVisibility(View.GONE);
				mNoFigurePic.setVisibility(View.VISIBLE);
			} else {
				mFigureScrollView.setVisibility(View.VISIBLE);
				mNoFigurePic.setVisibility(View.GONE);
				// The URL list is built before addAlbumPic so a tap can pass the full gallery.
				mImgList = result.getImgItemList();
				mImgUrlList = new ArrayList<String>();
				for (int i = 0; i < mImgList.size(); i++) {
					mImgUrlList.add(mImgList.get(i).getUrl());
				}
				addAlbumPic();
			}
		}
	}

	/**
	 * Removes a followed actor on the server; on success it also deletes the local Actor row, this
	 * account's message history with it and its entry in the file-stored friend list, sets a
	 * refresh flag, then finishes.
	 */
	class DeleteMyLover extends AsyncTask<Void, Void, ServiceCallback> {

		private Lover lover;

		public DeleteMyLover(Lover lover) {
			this.lover = lover;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			try {
				// A null id skips the call and returns null, which is shown as a failure.
				if (lover.getId() != null) {
					return ServiceManager.deleteAvatarFriends(AvatarInfoNewActivity.this, String.valueOf(lover.getId()));
				}
			} catch (Exception e) {
				Logger.e("", e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("删除成功");
				setResult(RESULT_OK);
				Long accountNo = SessionContext.getInstance(AvatarInfoNewActivity.this).getAccountNO();
				// Any exception in the local cleanup skips the remaining steps, finish() included.
				try {
					DatabaseHelper databaseHelper = OpenHelperManager.getHelper(AvatarInfoNewActivity.this, DatabaseHelper.class);
					databaseHelper.getActorDao().deleteById(lover.getId());
					RuntimeExceptionDao<WithActorMessageHistory, Long> dao = databaseHelper.getWithActorMessageHistoryDao();
					DeleteBuilder<WithActorMessageHistory, Long> qb = dao.deleteBuilder();
					qb.where().eq("account_id", accountNo).and().eq("actor_id", lover.getId());
					qb.delete();
					List<Lover> loverList = (List<Lover>) FileKit.getObject(AvatarInfoNewActivity.this, "friends_actor_"
							+ accountNo);
					if (loverList != null) {
						loverList.remove(lover);
					}
					FileKit.save(AvatarInfoNewActivity.this, loverList, "friends_actor_" + accountNo);
					PreferenceKit.putBoolean(AvatarInfoNewActivity.this, "delete_lover_need_refresh", true);
					OpenHelperManager.releaseHelper();
					finish();
				} catch (Exception e) {
				}
			} else {
				MyToast.show("删除失败");
			}

		}
	}

	/**
	 * Deletes the avatar with the given id on the server; on success it sets RESULT_OK and closes
	 * the page.
	 */
	class DeleteMyAvatar extends AsyncTask<Void, Void, ServiceCallback> {

		private String id;

		public DeleteMyAvatar(String id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				callback = ServiceManager.deleteMyAvatar(AvatarInfoNewActivity.this, id);
			} catch (Exception e) {
				Logger.e("", e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("删除成功");
				setResult(RESULT_OK);
				finish();
			} else {
				MyToast.show("删除失败");
			}

		}
	}

	/**
	 * Sets mLover's free-chat flag on the server; with no mLover it returns null and shows the
	 * failure toast.
	 */
	class SetActorJoinFreeChat extends AsyncTask<Void, Void, ServiceCallback> {


		private boolean code;

		public SetActorJoinFreeChat(boolean code) {
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			try {
				if (mLover != null) {
					return ServiceManager.setActorJoinFreeChat(AvatarInfoNewActivity.this, mLover.getId(), code);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("设置成功");
				// The checkbox, text colour and mUserInfo change only after success, keeping the
				// toggle in step with the server.
				if (code) {
					layout1FreeChatCb.setChecked(true);
					layout1FreeChatText.setTextColor(getResources().getColor(R.color.black));
					mUserInfo.setJoinFreeChat(true);
				} else {
					layout1FreeChatCb.setChecked(false);
					layout1FreeChatText.setTextColor(getResources().getColor(R.color.userinfo_new_text_gray));
					mUserInfo.setJoinFreeChat(false);
				}
			} else {
				MyToast.show("设置失败");
			}
		}
	}

	/**
	 * Sets mLover's online status to code (1 or 5 from the toggle) on the server.
	 */
	class SetOnlineStatus extends AsyncTask<Void, Void, ServiceCallback> {


		private int code;

		public SetOnlineStatus(int code) {
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			try {
				if (mLover != null) {
					return ServiceManager.setAvatarStatus(AvatarInfoNewActivity.this, mLover.getId(), code);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				MyToast.show("设置成功");
				if (code == 5) {
					layout1StatusCb.setChecked(false);
					layout1StatusText.setTextColor(getResources().getColor(R.color.userinfo_new_text_gray));
					mUserInfo.setStatus(5);
				} else {
					layout1StatusCb.setChecked(true);
					layout1StatusText.setTextColor(getResources().getColor(R.color.black));
					mUserInfo.setStatus(1);
				}
				setResult(RESULT_OK);
				// For type 2, the MyAvatar row with mLover's id also gets the new status code.
				if (visitType == 2 && mLover != null) {
					DatabaseHelper databaseHelper = OpenHelperManager.getHelper(AvatarInfoNewActivity.this, DatabaseHelper.class);
					MyAvatar myAvatar = databaseHelper.getMyAvatarDao().queryForId(mLover.getId());
					if (myAvatar != null) {
						myAvatar.setStatus(code);
						databaseHelper.getMyAvatarDao().update(myAvatar);
					}
					OpenHelperManager.releaseHelper();
					setResult(RESULT_OK);
				}
			} else {
				MyToast.show("设置失败");
			}
		}
	}

	/**
	 * Follows mLover. Type 0 just confirms, 1 then opens chat now, 2 then opens ChatActivity.
	 */
	class AddAvatarOrRobot extends AsyncTask<Void, Void, ServiceCallback> {

		private int type;



		public AddAvatarOrRobot(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ServiceCallback doInBackground(Void... params) {
			ServiceCallback callback;
			try {
				callback = ServiceManager.addAvatarOrRobot(AvatarInfoNewActivity.this, mLover);
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				callback = null;
			}
			return callback;
		}

		@Override
		protected void onPostExecute(ServiceCallback result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null && result.isSuccess()) {
				// On success it caches mLover as an Actor row for the current account, then
				// finishes after the chosen follow-up.
				setResult(RESULT_OK);
				try {
					DatabaseHelper databaseHelper = OpenHelperManager.getHelper(AvatarInfoNewActivity.this, DatabaseHelper.class);
					Account account = databaseHelper.getAccountDao().queryForId(SessionContext.getInstance(
							AvatarInfoNewActivity.this).getAccountNO());
					Actor actor = new Actor();
					actor.setId(mLover.getId());
					actor.setName(mLover.getName());
					actor.setHead(mLover.getHead());
					actor.setCharacter(mLover.getCharacter());
					actor.setStatus(mLover.getStatus());
					actor.setAccount(account);
					databaseHelper.getActorDao().createOrUpdate(actor);
					OpenHelperManager.releaseHelper();
				} catch (Exception e) {
				}
				if (type == 1) {
					Intent intent = new Intent(AvatarInfoNewActivity.this, ChatNowP2PActivity.class);
					intent.putExtra(".chatnow_type", 1);
					intent.putExtra(".chatnow_1on1_outside", true);
					intent.putExtra(".chatnow_1on1_actor_id", mLover.id);
					startActivity(intent);
				} else if (type == 2) {
					if (mLover != null) {
						Intent intent = new Intent(AvatarInfoNewActivity.this, ChatActivity.class);
						intent.putExtra("target_id", mLover.id);
						if (mLover.type == 1) {
							intent.putExtra("flag", 1);
						} else if (mLover.type == 2) {
							intent.putExtra("flag", 2);
						}
						startActivity(intent);
					}
				} else {
					MyToast.show("添加成功");
				}
				finish();
			} else if (result != null && "60000".equals(result.getCode())) {
				if (type == 1) {
					Intent intent = new Intent(AvatarInfoNewActivity.this, ChatNowP2PActivity.class);
					intent.putExtra(".chatnow_type", 1);
					intent.putExtra(".chatnow_1on1_outside", true);
					intent.putExtra(".chatnow_1on1_actor_id", mLover.id);
					startActivity(intent);
				} else if (type == 2) {
					if (mLover != null) {
						Intent intent = new Intent(AvatarInfoNewActivity.this, ChatActivity.class);
						intent.putExtra("target_id", mLover.id);
						if (mLover.type == 1) {
							intent.putExtra("flag", 1);
						} else if (mLover.type == 2) {
							intent.putExtra("flag", 2);
						}
						startActivity(intent);
					}
				} else {
					MyToast.show("您已经添加过该好友");
				}
			} else {
				MyToast.show("添加失败");
			}
		}
	}

	/**
	 * Fetches the profile shown by setData and caches it for later visits.
	 */
	class GetUserInfoTask extends AsyncTask<Void, Void, UserInfo> {

		private String mVisitedAccountId;

		public GetUserInfoTask(String visitedAccountId) {
			mVisitedAccountId = visitedAccountId;
		}

		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo info = null;
			try {
				// An empty id loads the signed-in user's own info; otherwise mLover is required,
				// and without it the result is null and the network-failure toast appears.
				if (StringKit.isEmpty(mVisitedAccountId)) {
					info = ServiceManager.getUserInfo(AvatarInfoNewActivity.this);
				} else if (mLover != null) {
					info = ServiceManager.getOtherUserInfo(AvatarInfoNewActivity.this, mLover);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
				info = null;
			}
			return info;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			hideProgress();
			// The scroll view is made visible even when loading fails.
			scrollView.setVisibility(View.VISIBLE);
			if (result != null) {
				if (result.isSuccess()) {
					mUserInfo = result;
					if (mUserInfo != null) {
						scrollView.setVisibility(View.VISIBLE);
						setData();
						// Saved under the returned user id; onCreate reads the cache back with
						// visitedUserId.
						FileKit.save(AvatarInfoNewActivity.this, mUserInfo, "friends_actor_local_" + mUserInfo.getUserId());
					} else {
						scrollView.setVisibility(View.INVISIBLE);
					}
				} else {
					String message = result.getMessage();
					if (StringKit.isNotEmpty(message)) {
						MyToast.show(result.getMessage());
					}
				}
			} else {
				MyToast.show(R.string.msg_network_fail);
			}
		}
	}

}
