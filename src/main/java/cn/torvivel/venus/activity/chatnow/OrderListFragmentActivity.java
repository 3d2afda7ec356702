/*
 * Hosts the order-list tabs: a radio group whose buttons match ViewPager pages, one
 * OrderListFragment per button, and badges with unpaid and uncommented counts. The two change
 * listeners keep tab and page selection in step. The static instance lets fragments show or hide
 * progress and ask for a badge refresh after an order changes. orderType from the intent, 1 for
 * actor and anything else for player, picks the title, the service calls and the fragments' mode.
 */
package cn.torvivel.venus.activity.chatnow;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.data.ServiceManager;
import cn.torvivel.venus.domain.OrderStat;
import cn.torvivel.venus.view.BadgeView;
import cn.torvivel.venus.view.SuperViewPager;

import com.weldefen.framework.kit.RadioGroupHelper;
import com.weldefen.framework.log.Logger;

public class OrderListFragmentActivity extends BackActivity{
	private final String TAG=this.getClass().getSimpleName();
	private RadioGroup mRadioGroup;
	private TextView mRemindWaitPay;
    private TextView mRemindWaitComment;
	private SuperViewPager mContainer;
    private OrderListPagerAdapter adapter;

    private int orderType=0;
    
    /**
     * Assigned in onCreate after initView; fragments check it for null before use.
     */
    private static OrderListFragmentActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_fragment_activity_main);
		
		// Defaults to 0, the player view, when the extra is missing.
		orderType=getIntent().getIntExtra(".chatnow_order_actor_type", 0);
		if(orderType==1){
			setTitle(R.string.title_actor_orderlist);
		}else{
			setTitle(R.string.title_orderlist);
		}
		initView();
		instance=this;
		 
		// Loads badge counts once at start; refreshRemind loads them again later.
		new GetOrderNotCompleteTask().execute();
	
	}
	
	public static OrderListFragmentActivity getInstance() {
		return instance;
	}
	
	private void initView(){
		mRadioGroup=(RadioGroup)findViewById(R.id.order_list_tab_group);
        mRemindWaitPay = (TextView)findViewById(R.id.wait_pay_num);
        mRemindWaitComment = (TextView)findViewById(R.id.wait_comment_num);
        mContainer = (SuperViewPager)findViewById(R.id.viewpager_container);
    	// Keeps one neighbouring page alive on each side of the current one.
    	mContainer.setOffscreenPageLimit(1);
    	adapter = new OrderListPagerAdapter(getSupportFragmentManager());
    	mContainer.setAdapter(adapter);
    	mContainer.setOnPageChangeListener(onPageChanged);
    	mRadioGroup.setOnCheckedChangeListener(onCheckChanged);
    	mContainer.setCurrentItem(REQUEST_MENU);
		
    }
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	ViewPager.OnPageChangeListener onPageChanged=new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
        	try{
        	   // Checking the button fires onCheckChanged, which sets the pager to the position it
        	   // already shows, so the two listeners do not keep calling each other.
        	   RadioButton toBeCheckedBtn = RadioGroupHelper.getRadioButton(mRadioGroup,position);
               if(toBeCheckedBtn != null){
            	   mRadioGroup.check(toBeCheckedBtn.getId());
               }
        	}catch(Exception e){
        		Logger.e(TAG, "", e);
        	}
        }
    };
    
    RadioGroup.OnCheckedChangeListener onCheckChanged=new RadioGroup.OnCheckedChangeListener() {

        // 通过checkedId来判断，而不是RadioButton在RadioGroup中的位置
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            setCheckedColor();
            // The page is found from checkedId through the helper, so it follows the button's
            // position in the group.
            mContainer.setCurrentItem(RadioGroupHelper.getPosition(mRadioGroup, checkedId),true);
        }

    };
    
    private void setCheckedColor() {
       
    }
    
    public class OrderListPagerAdapter extends FragmentStatePagerAdapter{

		public OrderListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment=null;
			// Both branches pass the tab index as the list type, so tab 2 requests list type 2.
			if (i==REQUEST_MENU) {  
				fragment=OrderListFragment.newInstance(REQUEST_MENU,orderType);
	        } else {  
	        	fragment=OrderListFragment.newInstance(i,orderType);
	        }  
			return fragment;
		}

		@Override
		public int getCount() {
			// The page count follows the radio group's children, so each tab button in the layout
			// gets a page.
			return mRadioGroup.getChildCount();
		}
    	
    }
    
    private static final int REQUEST_MENU=0;
    
    /**
     * Created lazily on the first nonzero count and reused afterwards.
     */
    BadgeView badge1;
    BadgeView badge2;
    public void refreshRemind(){
    	
    	// Reloads the counts and marks this activity's result as OK so whoever launched it learns
    	// that orders changed.
    	new GetOrderNotCompleteTask().execute();
    	setResult(Activity.RESULT_OK);
    }
    
    public void setNewCountPay(int count){
    	// A zero count hides the label and any badge already created.
    	if (count == 0) {
    		mRemindWaitPay.setVisibility(View.INVISIBLE);
    		if(badge1 != null){
    			badge1.setVisibility(View.GONE);
    		}
    	} else {
    		mRemindWaitPay.setVisibility(View.VISIBLE);
    		// Created once; later calls only update the count shown.
    		if (badge1 == null) {
    			badge1 = new BadgeView(this);
    			badge1.setTargetView(mRemindWaitPay);
    		} 
    		badge1.setBadgeCount(count);
    	}
    	
    }
    
    /**
     * Same handling as setNewCountPay, applied to the uncommented label and its badge.
     */
    public void setNewCountComment(int count){
    	
		if (count == 0) {
    		mRemindWaitComment.setVisibility(View.INVISIBLE);
    		if(badge2 != null){
    			badge2.setVisibility(View.GONE);
    		}
    	} else {
    		mRemindWaitComment.setVisibility(View.VISIBLE);
    		if (badge2 == null) {
    			badge2 = new BadgeView(this);
    			badge2.setTargetView(mRemindWaitComment);
    		} 
    		badge2.setBadgeCount(count);
    	}
    }
    
    class GetOrderNotCompleteTask extends AsyncTask<Void, Void, OrderStat> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected OrderStat doInBackground(Void... params) {
			
			OrderStat stat=null;
			try{
				// Actor mode reads actor statistics; every other orderType reads player
				// statistics.
				if(orderType==1){
					stat=ServiceManager.getActorOrderStat(OrderListFragmentActivity.this);
				}else{
					stat=ServiceManager.getPlayerOrderStat(OrderListFragmentActivity.this);
				}
			}catch(Exception e){
				Logger.e(TAG, e.getMessage(), e);
			}
			return stat;
		}

		@Override
		protected void onPostExecute(OrderStat result) {
			// A null or unsuccessful result leaves the badges as they were.
			if(result != null  && result.isSuccess() ){
				// In actor mode no counts are shown.
				if(orderType==1){
					//TODO 主播没有关于个数的统计
				}else{
					setNewCountPay(result.getCount_not_payed());
			    	setNewCountComment(result.getCount_not_commented());
				}
				
			}
			
		}

	}
}
