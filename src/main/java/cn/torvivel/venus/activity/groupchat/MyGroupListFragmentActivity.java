/*
 * Hosts the lecture lists in a ViewPager whose pages mirror the buttons of a RadioGroup, with each
 * one kept in step with the other. The field type picks the set of statuses. With type 2 there are
 * four pages: ready, running, finished and cancelled. With type 1 the waiting and rearrange
 * buttons are put back, giving six pages. The pager's page count is the RadioGroup's child count,
 * so adding or removing buttons changes the number of pages. Users whose role type is 7003 get two
 * top buttons that switch type and rebuild the pager; everyone else sees a fixed title.
 */
package cn.torvivel.venus.activity.groupchat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.view.SuperViewPager;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.RadioGroupHelper;
import com.weldefen.framework.log.Logger;

/*讲座管理*/
public class MyGroupListFragmentActivity extends BackActivity {
    private final String TAG = getClass().getSimpleName();

    private RadioGroup radioGroup;
    private View waittingRadioButton;
    private View rearrangeRadioButton;
    private SuperViewPager viewPager;

    /**
     * Starts at 2, matching the four-button layout that initView leaves in place; 1 selects the
     * six-status layout.
     */
    private int type = 2;

    /**
     * Replaced by a new instance whenever a top button switches type.
     */
    private GroupListPagerAdapter pagerAdapter = new GroupListPagerAdapter(this.getSupportFragmentManager());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_fragment_activity_main);

        initView();
    }

    private void initView() {
        radioGroup = (RadioGroup) findViewById(R.id.group_list_tab_group);
        // References are kept before the buttons are removed, so addWantedRadioButtons can put the
        // same views back later.
        waittingRadioButton = radioGroup.findViewById(R.id.group_process_wait);
        rearrangeRadioButton = radioGroup.findViewById(R.id.group_process_rearrange);
        removeUnwantedRadioButtons();

        // The stored user info is read from a local file keyed by the prefix plus the account
        // number. When nothing is stored it is null and the non-creator branch runs.
        UserInfo userInfo = (UserInfo) FileKit.getObject(MyGroupListFragmentActivity.this, "preference_local_userinfo" + SessionContext.getInstance(MyGroupListFragmentActivity.this).getAccountNO());
        /*判断是否为讲座创建者*/
        if( userInfo != null && "7003".equals(userInfo.getRoleType())){
            mTvText.setVisibility(View.GONE);
            myGroupTop.setVisibility(View.VISIBLE);
            myGroupTopButton1.setOnClickListener(onClick);
            myGroupTopButton2.setOnClickListener(onClick);
        }else{
            myGroupTop.setVisibility(View.GONE);
            mTvText.setVisibility(View.VISIBLE);
            mTvText.setText("我的讲座");
        }

        viewPager = (SuperViewPager) findViewById(R.id.viewpager_container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(onPageChanged);
        radioGroup.setOnCheckedChangeListener(onCheckChanged);

        // Runs last, after the adapter and both listeners are in place, so the initial check also
        // moves the pager.
        initRadioGroupCheck();
    }

    private void initRadioGroupCheck() {
        // Clearing first makes the following check a real change, because checking an already
        // checked id does nothing and would not fire onCheckedChanged.
        radioGroup.clearCheck();
        if(type == 2) {
            // In both layouts the checked button sits at position 0: ready is first in the
            // four-button layout, and waiting is re-added at index 0 for type 1.
            radioGroup.check(R.id.group_process_ready);
        }else {
            radioGroup.check(R.id.group_process_wait);
        }
    }

    private void removeUnwantedRadioButtons() {
        // onClick calls this before every switch, so the buttons are never added while still
        // attached; adding a view that already has a parent throws.
        radioGroup.removeView(waittingRadioButton);
        radioGroup.removeView(rearrangeRadioButton);
    }

    private void addWantedRadioButtons() {
        // Waiting goes first and rearrange goes last, matching positions 0 and 5 of the type 1
        // status switch in getItem.
        radioGroup.addView(waittingRadioButton, 0);
        radioGroup.addView(rearrangeRadioButton, radioGroup.getChildCount());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Adapter of pager of lecture lists.
     */
    public class GroupListPagerAdapter extends FragmentStatePagerAdapter {

        public GroupListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "position=" + position);
            // Stays null for positions outside the switch, and the fragment is then created with a
            // null status.
            String status = null;
            if (type == 1) {
                switch (position) {
                    case 0:
                        status = "waiting";
                        break;
                    case 1:
                        status = "ready";
                        break;
                    case 2:
                        status = "running";
                        break;
                    case 3:
                        status = "finished";
                        break;
                    case 4:
                        status = "cancelled";
                        break;
                    case 5:
                        status = "rearrange";
                        break;
                    default:
                        break;
                }
            }else if(type == 2){
                switch (position) {
                    case 0:
                        status = "ready";
                        break;
                    case 1:
                        status = "running";
                        break;
                    case 2:
                        status = "finished";
                        break;
                    case 3:
                        status = "cancelled";
                        break;
                    default:
                        break;
                }
            }
            // Each page gets a new fragment for its status together with the current type; for
            // example, type 2 at position 2 gives finished.
            return XZGLectureListFragment.newInstance(status, type);
        }

        @Override
        public int getCount() {
            // Tying the count to the button count keeps pages and tabs aligned after buttons are
            // added or removed.
            return radioGroup.getChildCount();
        }
    }
    /**
     * Top switch buttons setOnClickListener.
     */
    View.OnClickListener onClick = new View.OnClickListener() {

        public void onClick(View v) {
            // Removing first means the type 2 branch ends with four buttons, and the type 1 branch
            // can re-add both without a parent conflict.
            removeUnwantedRadioButtons();
            switch (v.getId()) {
                case R.id.group_top_radio_1:
                    type = 2;
                    break;
                case R.id.group_top_radio_2:
                    type = 1;
                    addWantedRadioButtons();
                    break;
                default:
                    break;
            }
            initRadioGroupCheck();
            // A fresh adapter drops the fragments built for the previous type, so the pages are
            // built again through getItem with the new type.
            pagerAdapter = new GroupListPagerAdapter(MyGroupListFragmentActivity.this.getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
            // Each switch returns to the first page, which is the button just checked by
            // initRadioGroupCheck.
            viewPager.setCurrentItem(0);
        }
    };

    /**
     * RadioGroup of lecture lists setOnCheckedChangeListener.
     */
    RadioGroup.OnCheckedChangeListener onCheckChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The index of the checked button within the group is the page to show. Notifying
            // first lets the pager see a page count that may just have changed.
            int item = RadioGroupHelper.getPosition(radioGroup, checkedId);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(item, true);
        }
    };

    /**
     * ViewPager of lecture lists setOnPageChangeListener.
     */
    ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int arg0) {
            try {
                // Checks the button at the selected page's index. The resulting onCheckedChanged
                // asks for the page already shown, so the two listeners do not loop.
                RadioButton toBeCheckedBtn = (RadioButton) RadioGroupHelper.getRadioButton(radioGroup, arg0);
                if (null != toBeCheckedBtn) {
                    radioGroup.check(toBeCheckedBtn.getId());
                }
            } catch (Exception ex) {
                // Any failure here, such as a child that is not a RadioButton, is logged and
                // leaves the tabs unchanged.
                Logger.e(TAG, "", ex);
            }
        }

        public void onPageScrollStateChanged(int arg0) {
            // do nothing
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // do nothing
        }
    };
}
