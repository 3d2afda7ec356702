/*
 * Shows the signed-in user's membership status, four membership price options and a list of
 * privileges, and lets the user buy or renew a membership. onCreate queues three background loads:
 * member info, the price list and the privilege list. Each load fills its own part of the screen
 * in onPostExecute on the UI thread. Tapping a price tile sets currentPriceId. The buy button asks
 * for confirmation and then runs BuyVipMemberTask with that id. After a successful purchase the
 * cached UserInfo is marked as a member, and member info and privileges are reloaded.
 */
package cn.torvivel.venus.activity.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.activity.user.RechargeActivity;
import cn.torvivel.venus.data.ServiceManagerMember;
import cn.torvivel.venus.domain.MemberInfo;
import cn.torvivel.venus.domain.MemberPriceList;
import cn.torvivel.venus.domain.PrivilegeList;
import cn.torvivel.venus.domain.ServiceCallback;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.StringKit;
import com.weldefen.framework.log.Logger;
import com.weldefen.framework.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 会员信息
 */
public class MemberInfoDetailActivity extends BackActivity {

    /**
     * Log tag used by GetMemberInfoTask and BuyVipMemberTask; the list tasks log with an empty tag
     * instead.
     */
    private final String TAG = getClass().getSimpleName();
    private ImageView mUserHead;
    private TextView mUserName;
    private TextView mMemberDate;

    /**
     * Four fixed price slots, each with an original price, a description and a clickable layout.
     * Slot N is filled from entry N-1 of the server's price list.
     */
    private TextView mMemberPrice1;
    private TextView mMemberPriceCut1;
    private LinearLayout mMemberPriceLayout1;
    private TextView mMemberPrice2;
    private TextView mMemberPriceCut2;
    private LinearLayout mMemberPriceLayout2;
    private TextView mMemberPrice3;
    private TextView mMemberPriceCut3;
    private LinearLayout mMemberPriceLayout3;
    private TextView mMemberPrice4;
    private TextView mMemberPriceCut4;
    private LinearLayout mMemberPriceLayout4;

    private Button mBuyVipMember;

    private LinearLayout mMemberList;

    private int REQUEST_CODE_REFRESH = 101;

    private MemberInfo mMemberInfo;

    /**
     * Ids of the four price entries. They stay null until GetMemberPriceListTask succeeds with at
     * least four entries.
     */
    private String priceId1;
    private String priceId2;
    private String priceId3;
    private String priceId4;

    /**
     * Price id sent with the purchase. It is set to priceId1 when prices load and replaced by
     * whichever tile is tapped afterwards.
     */
    private String currentPriceId;

    /**
     * Confirmation text for the buy dialog. setData switches it between the open and renew
     * wording. It is read each time the button is clicked, so the dialog reflects the latest
     * member info.
     */
    private String buyMemberRemind = "是否确定开通会员？";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_member_detail_activity);
        setTitle("会员中心");
        initViews();
        // execute() queues the three loads, and each one updates its views independently when it
        // finishes. Only GetMemberInfoTask shows and hides the progress indicator.
        new GetMemberInfoTask().execute();
        new GetMemberPriceListTask().execute();
        new GetMemberPrivilegeListTask().execute();
    }

    private void initViews() {
        mUserHead = (ImageView) findViewById(R.id.member_headView);
        mUserName = (TextView) findViewById(R.id.member_name);
        mMemberDate = (TextView) findViewById(R.id.member_date_expire);
        mMemberPriceLayout1 = (LinearLayout) findViewById(R.id.member_price_layout1);
        mMemberPrice1 = (TextView) findViewById(R.id.member_price1);
        mMemberPriceCut1 = (TextView) findViewById(R.id.member_cut_price1);
        // setFlags replaces the paint's flags with the strike-through flag, so the original price
        // is drawn crossed out.
        mMemberPrice1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mMemberPriceLayout2 = (LinearLayout) findViewById(R.id.member_price_layout2);
        mMemberPrice2 = (TextView) findViewById(R.id.member_price2);
        mMemberPriceCut2 = (TextView) findViewById(R.id.member_cut_price2);
        mMemberPrice2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mMemberPriceLayout3 = (LinearLayout) findViewById(R.id.member_price_layout3);
        mMemberPrice3 = (TextView) findViewById(R.id.member_price3);
        mMemberPriceCut3 = (TextView) findViewById(R.id.member_cut_price3);
        mMemberPrice3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mMemberPriceLayout4 = (LinearLayout) findViewById(R.id.member_price_layout4);
        mMemberPrice4 = (TextView) findViewById(R.id.member_price4);
        mMemberPriceCut4 = (TextView) findViewById(R.id.member_cut_price4);
        mMemberPrice4.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        // All four tiles share one listener, which tells them apart by view id.
        mMemberPriceLayout1.setOnClickListener(onClick);
        mMemberPriceLayout2.setOnClickListener(onClick);
        mMemberPriceLayout3.setOnClickListener(onClick);
        mMemberPriceLayout4.setOnClickListener(onClick);

        mBuyVipMember = (Button) findViewById(R.id.member_open_button);
        mMemberList = (LinearLayout) findViewById(R.id.member_privilege_list);

        mBuyVipMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentPriceId is read inside the OK handler, so the purchase uses the tile
                // selected at the moment OK is pressed. Cancel only lets the dialog dismiss.
                new AlertDialog.Builder(MemberInfoDetailActivity.this)
                        .setTitle(R.string.dialog_prompt)
                        .setMessage(buyMemberRemind)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new BuyVipMemberTask(currentPriceId).execute();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

            }
        });
    }

    private void setData() {

        // The cached UserInfo is stored per account, under a fixed prefix plus the session's
        // account number. BuyVipMemberTask reads and rewrites the same key after a purchase.
        UserInfo myUserInfo = (UserInfo) FileKit.getObject(MemberInfoDetailActivity.this, "preference_local_userinfo" + SessionContext.getInstance(this).getAccountNO());
        if (myUserInfo != null) {
            // An empty head icon URL falls back to the default drawable instead of starting an
            // image load.
            if (StringKit.isNotEmpty(myUserInfo.getHeadIcon())) {
                ImageLoader.getInstance().displayImage(myUserInfo.getHeadIcon(), mUserHead);
             } else {
                mUserHead.setImageResource(R.drawable.image_loader_default);
            }

            mUserName.setText(myUserInfo.getName());
        }
        // setData is called only from GetMemberInfoTask after mMemberInfo has been assigned, so it
        // is non-null here. Members get the member badge, their expiry date, renewal wording on
        // the button and renewal wording in the prompt. Non-members get the other badge and a
        // not-yet-a-member expiry line, and the button keeps its layout text.
        if (mMemberInfo.isMember()) {
            mUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.member_has, 0);
            mUserName.setCompoundDrawablePadding(10);
            mMemberDate.setText("会员到期时间：" + mMemberInfo.getDateLine());
            mBuyVipMember.setText("续费会员");
            buyMemberRemind = "是否确定续费会员？";
        } else {
            mUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.member_no_has, 0);
            mUserName.setCompoundDrawablePadding(10);
            mMemberDate.setText("会员到期时间：您尚未开通会员");
            buyMemberRemind = "是否确定开通会员？";
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Each tap first resets all tiles and then highlights the tapped one with the clicked
     * background and white text. For example, tapping tile 3 leaves tiles 1, 2 and 4 in yellow on
     * the normal background, turns tile 3 white and sets currentPriceId to priceId3.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.member_price_layout1:
                    clearCheck();
                    mMemberPriceLayout1.setBackgroundResource(R.drawable.member_price_bg_click);
                    mMemberPrice1.setTextColor(getResources().getColor(R.color.white));
                    mMemberPriceCut1.setTextColor(getResources().getColor(R.color.white));
                    currentPriceId = priceId1;
                    break;
                case R.id.member_price_layout2:
                    clearCheck();
                    mMemberPriceLayout2.setBackgroundResource(R.drawable.member_price_bg_click);
                    mMemberPrice2.setTextColor(getResources().getColor(R.color.white));
                    mMemberPriceCut2.setTextColor(getResources().getColor(R.color.white));
                    currentPriceId = priceId2;
                    break;
                case R.id.member_price_layout3:
                    clearCheck();
                    mMemberPriceLayout3.setBackgroundResource(R.drawable.member_price_bg_click);
                    mMemberPrice3.setTextColor(getResources().getColor(R.color.white));
                    mMemberPriceCut3.setTextColor(getResources().getColor(R.color.white));
                    currentPriceId = priceId3;
                    break;
                case R.id.member_price_layout4:
                    clearCheck();
                    mMemberPriceLayout4.setBackgroundResource(R.drawable.member_price_bg_click);
                    mMemberPrice4.setTextColor(getResources().getColor(R.color.white));
                    mMemberPriceCut4.setTextColor(getResources().getColor(R.color.white));
                    currentPriceId = priceId4;
                    break;
            }
        }
    };


    /**
     * Restores the unselected background and yellow text on all four tiles. It runs before each
     * highlight so that only one tile ever looks selected.
     */
    private void clearCheck() {

        mMemberPriceLayout1.setBackgroundResource(R.drawable.member_price_bg);
        mMemberPrice1.setTextColor(getResources().getColor(R.color.text_money_yellow));
        mMemberPriceCut1.setTextColor(getResources().getColor(R.color.text_money_yellow));
        mMemberPriceLayout2.setBackgroundResource(R.drawable.member_price_bg);
        mMemberPrice2.setTextColor(getResources().getColor(R.color.text_money_yellow));
        mMemberPriceCut2.setTextColor(getResources().getColor(R.color.text_money_yellow));
        mMemberPriceLayout3.setBackgroundResource(R.drawable.member_price_bg);
        mMemberPrice3.setTextColor(getResources().getColor(R.color.text_money_yellow));
        mMemberPriceCut3.setTextColor(getResources().getColor(R.color.text_money_yellow));
        mMemberPriceLayout4.setBackgroundResource(R.drawable.member_price_bg);
        mMemberPrice4.setTextColor(getResources().getColor(R.color.text_money_yellow));
        mMemberPriceCut4.setTextColor(getResources().getColor(R.color.text_money_yellow));
    }

    /**
     * Loads member info off the UI thread. Any exception is logged and turned into a null result.
     * A null result shows the network-failure toast. A non-success result shows the server message
     * only when it is non-empty. A success stores the info and calls setData. BuyVipMemberTask
     * runs this task again to refresh the screen after a purchase.
     */
    class GetMemberInfoTask extends AsyncTask<Void, Void, MemberInfo> {

        @Override
        protected MemberInfo doInBackground(Void... params) {
            MemberInfo info = null;
            try {
                info = ServiceManagerMember.getMemberInfo(MemberInfoDetailActivity.this);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }

            return info;
        }

        @Override
        protected void onPreExecute() {
            // Because doInBackground catches its exceptions, onPostExecute still runs after a
            // failed fetch and hides this progress indicator.
            showProgress();
        }

        @Override
        protected void onPostExecute(MemberInfo result) {
            hideProgress();
            if (null != result) {
                if (result.isSuccess()) {
                    mMemberInfo = result;
                    setData();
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


    /**
     * Replaces the privilege rows only when the server reports success with a non-empty list. On a
     * failure or an empty list, the rows already shown are kept as they are.
     */
    class GetMemberPrivilegeListTask extends AsyncTask<String, Integer, PrivilegeList> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected PrivilegeList doInBackground(String... params) {
            PrivilegeList mList = null;
            try {
                mList = ServiceManagerMember.getMemberPrivilegeList(MemberInfoDetailActivity.this);
            } catch (Exception e) {
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(PrivilegeList result) {
            super.onPostExecute(result);

            if (result != null && result.isSuccess()) {
                List<PrivilegeList.Privilege> resultList = result.getPrivilegeList();
                if (resultList != null && resultList.size() != 0) {
                    // Clearing first stops rows from being duplicated when the list is reloaded
                    // after a purchase.
                    mMemberList.removeAllViews();
                    for (int i = 0; i < resultList.size(); i++) {
                        PrivilegeList.Privilege item = resultList.get(i);
                        mMemberList.addView(getPrivilegeView(item));
                    }
                }
            }

        }
    }

    /**
     * Builds one privilege row from the list-item layout, or returns null for a null item. The
     * icon is loaded through Volley's ImageLoader, while the user's head uses Universal Image
     * Loader. The same error drawable serves as both the placeholder and the failure image.
     */
    private View getPrivilegeView(PrivilegeList.Privilege item) {
        View view = null;
        if (item != null) {
            view = View.inflate(this, R.layout.member_privilege_list_item, null);
            ImageView newView = (ImageView) view.findViewById(R.id.member_privilege_name_new);
            TextView nameView = (TextView) view.findViewById(R.id.member_privilege_name);
            TextView desView = (TextView) view.findViewById(R.id.member_privilege_des);
            ImageView iconView = (ImageView) view.findViewById(R.id.member_privilege_img);
            com.android.volley.toolbox.ImageLoader mImageLoader = VolleySingleton.getInstance(MemberInfoDetailActivity.this).getImageLoader();
            mImageLoader.get(item.getIcon(), com.android.volley.toolbox.ImageLoader.getImageListener(iconView,
                    R.drawable.image_loader_error, R.drawable.image_loader_error));
            nameView.setText(item.getName());
            desView.setText(item.getDesc());
            // The "new" marker is set both ways on purpose, so the row shows it only when the
            // privilege is flagged new.
            if (item.isNew()) {
                newView.setVisibility(View.VISIBLE);
            } else {
                newView.setVisibility(View.GONE);

            }
        }
        return view;
    }

    /**
     * Loads the price options and fills the four fixed slots. Any exception is logged and leaves
     * the slots untouched.
     */
    class GetMemberPriceListTask extends AsyncTask<String, Integer, MemberPriceList> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected MemberPriceList doInBackground(String... params) {
            MemberPriceList mList = null;
            try {
                mList = ServiceManagerMember.getMemberPriceList(MemberInfoDetailActivity.this);
            } catch (Exception e) {
                Logger.e("", e.getMessage(), e);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(MemberPriceList result) {
            super.onPostExecute(result);

            if (result != null && result.isSuccess()) {
                List<MemberPriceList.MemberPrice> resultList = result.getMemberPriceList();
                // The list must have more than three entries, that is at least four. Only the
                // first four are used. For example, with five entries, entries 0 to 3 fill tiles 1
                // to 4 and entry 4 is ignored. With three or fewer entries, the tiles keep their
                // layout text and the ids stay null.
                if (resultList != null && resultList.size() > 3) {
                    MemberPriceList.MemberPrice price1 = resultList.get(0);
                    // The struck-through view shows the original price with the currency suffix
                    // appended. The description goes into the second view of the tile.
                    mMemberPrice1.setText(price1.getOriginalPrice() + "TA币");
                    mMemberPriceCut1.setText(price1.getDesc());
                    priceId1 = price1.getId();
                    MemberPriceList.MemberPrice price2 = resultList.get(1);
                    mMemberPrice2.setText(price2.getOriginalPrice() + "TA币");
                    mMemberPriceCut2.setText(price2.getDesc());
                    priceId2 = price2.getId();
                    MemberPriceList.MemberPrice price3 = resultList.get(2);
                    mMemberPrice3.setText(price3.getOriginalPrice() + "TA币");
                    mMemberPriceCut3.setText(price3.getDesc());
                    priceId3 = price3.getId();
                    MemberPriceList.MemberPrice price4 = resultList.get(3);
                    mMemberPrice4.setText(price4.getOriginalPrice() + "TA币");
                    mMemberPriceCut4.setText(price4.getDesc());
                    priceId4 = price4.getId();
                    // Defaults the purchase to the first option. No tile highlight is changed, so
                    // tile 1 is selected in data only until the user taps a tile.
                    currentPriceId = priceId1;
                }

            }

        }
    }


    /**
     * Performs the purchase with the price id passed in at construction. Tapping a tile after the
     * dialog's OK does not change a purchase already in progress.
     */
    class BuyVipMemberTask extends AsyncTask<Void, Void, ServiceCallback> {

        private String mPriceId;

        public BuyVipMemberTask(String mPriceId) {
            this.mPriceId = mPriceId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute. It is hidden on both the success
            // and the failure paths.
            showProgressDialog();
        }

        @Override
        protected ServiceCallback doInBackground(Void... params) {
            ServiceCallback callback = null;

            try {
                callback = ServiceManagerMember.buyVipMember(MemberInfoDetailActivity.this, mPriceId);
            } catch (Exception e) {
                // Only the exception's toString is logged, without a stack trace. The callback
                // stays null, which leads to the generic failure toast.
                Logger.e(TAG, e.toString());

            }
            return callback;
        }

        @Override
        protected void onPostExecute(ServiceCallback result) {
            super.onPostExecute(result);
            hideProgressDialog();
            if (result != null && result.isSuccess()) {
                // Reports success to the caller through the activity result whenever this screen
                // finishes.
                setResult(RESULT_OK);
                MyToast.show("开通成功");
                // Marks the cached UserInfo as a member and saves it back under the same
                // per-account key, so later readers of the cache see the new status without a
                // server call.
                UserInfo myUserInfo = (UserInfo) FileKit.getObject(MemberInfoDetailActivity.this, "preference_local_userinfo" + SessionContext.getInstance(MemberInfoDetailActivity.this).getAccountNO());
                if (myUserInfo != null) {
                    myUserInfo.setIsMember(true);
                    FileKit.save(MemberInfoDetailActivity.this, myUserInfo, "preference_local_userinfo" + SessionContext.getInstance(MemberInfoDetailActivity.this).getAccountNO());
                }

                // Refreshing member info switches the screen to the renewal wording and the new
                // expiry date. Privileges are reloaded too. The price list is not reloaded, so the
                // current selection and ids stay as they are.
                new GetMemberInfoTask().execute();
                new GetMemberPrivilegeListTask().execute();
            } else {
                if (result != null) {
                    // A result code of "99999" brings up the dialog_money_no_enough prompt, whose
                    // OK button opens RechargeActivity. Any other failed result shows the server's
                    // message. A null result means the call threw, and a fixed failure toast is
                    // shown.
                    if("99999".equals(result.getCode())){
                        new AlertDialog.Builder(MemberInfoDetailActivity.this)
                                .setTitle(R.string.dialog_prompt)
                                .setMessage(R.string.dialog_money_no_enough)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(MemberInfoDetailActivity.this, RechargeActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }else {
                        MyToast.show(result.getMessage());
                    }
                } else {
                    MyToast.show("开通失败");
                }
            }
        }

    }

}
