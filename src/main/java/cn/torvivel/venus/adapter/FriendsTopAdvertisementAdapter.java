/*
 * Supplies the pages of a ViewPager banner from a list of TopBannerList.BannerItem. Each page is
 * an inflated view whose image ImageLoader fills from the item's image, and it reports clicks with
 * its item to an optional OnViewClickListener. Pages serve as their own keys: they are added in
 * instantiateItem and removed in destroyItem.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.TopBannerList;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FriendsTopAdvertisementAdapter extends PagerAdapter{

	private Context mContext = null;
	private int[] mResources = null;
	private OnViewClickListener onViewClickListener = null;
	private List<TopBannerList.BannerItem> bannerList = null;
	private int displayWidth = 0;
	
	public FriendsTopAdvertisementAdapter(Context context ){
		mContext = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();   
		displayWidth = dm.widthPixels;  
	}
	
	public FriendsTopAdvertisementAdapter(Context context, int[] resources){
		mContext = context;
		mResources = resources;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();   
		displayWidth = dm.widthPixels;   
	}
	
	public void setOnViewClickListener(OnViewClickListener onViewClickListener){
	   this.onViewClickListener = onViewClickListener;
	}
	
	/**
	 * The pager picks up a new count only after notifyDataSetChanged, which this setter does not
	 * call.
	 */
	public void setBannerList(List<TopBannerList.BannerItem> bannerList){
		this.bannerList = bannerList;
	}

	@Override
	public int getCount() {
		return bannerList != null?bannerList.size():0;
	}
	
	public Object getItem(int position){
		return bannerList != null ? bannerList.get(position):null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so an identity check matches
		// each page to its key.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new page is inflated on every call; no page is recycled between positions.
		View view =View.inflate(mContext, R.layout.friend_top_image_item, null);
		ImageView image= (ImageView) view.findViewById(R.id.friend_top_image);
		ProgressBar bar = (ProgressBar) view.findViewById(R.id.friend_top_progressbar);
		final TopBannerList.BannerItem item = (TopBannerList.BannerItem) getItem(position);
		// The page is added to the container only when an item exists at this position, yet the
		// view is still returned as the key.
		if(item !=null){
			ImageLoader.getInstance().displayImage(item.getImage(), image);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("", "adapter onClick");
					// The listener is read at click time, so one set after the page was built
					// still receives clicks.
					if(onViewClickListener !=null){
						onViewClickListener.onClick(v,item);
					}
					
				}
			});
			container.addView(view);
		}
		return view;
	}
	
	public interface OnViewClickListener{

		public void onClick(View v,TopBannerList.BannerItem item);
	}

}
