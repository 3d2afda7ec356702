/*
 * Feeds an expandable list with lover entries grouped under integer keys, using one stored
 * LinkedHashMap as the only data source. setmLoverListMap sorts the lists under keys 1 and 2 by
 * ascending status and then stores the map. getGroupCount, getGroup, getChildrenCount and getChild
 * all read that map, turning a group position into a key by walking the keys in insertion order.
 * Group headers take their title from a preference tied to keys 1 to 4, with a built-in fallback.
 * Child rows show avatar, name, online icon, gender and robot markers, a self description and one
 * inflated row per activity message, and both row kinds reuse convertView through tag-held
 * holders.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.pojo.ActivityMsg;
import cn.torvivel.venus.pojo.Lover;

import com.weldefen.framework.kit.PreferenceKit;
import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class NewFreeFriendsAdapter extends BaseExpandableListAdapter{
	private Context mContext;
	/**
	 * Keys identify groups, and the map's insertion order is the group order on screen; until
	 * setmLoverListMap is called the field is null and the list reports no groups.
	 */
	private LinkedHashMap<Integer, List<Lover>> mLoverListMap;
	
	public NewFreeFriendsAdapter(Context context){
		mContext = context;
	}
	
	/**
	 * Sorts the caller's lists in place, but only those under keys 1 and 2; lists under other keys
	 * keep their incoming order. Any exception thrown while sorting is caught, and the map is
	 * stored either way. Nothing here calls notifyDataSetChanged, so the caller must refresh the
	 * list.
	 */
	public void setmLoverListMap(LinkedHashMap<Integer, List<Lover>> mLoverListMap) {
		try{
			if(mLoverListMap != null
					&& mLoverListMap.get(1) != null && mLoverListMap.get(1).size() != 0){
				Collections.sort(mLoverListMap.get(1), new Comparator<Lover>() {
					@Override
					public int compare(Lover lhs, Lover rhs) {
						// Ascending by status, so statuses 3, 1, 2 end up as 1, 2, 3;
						// Collections.sort is stable, so entries with equal status keep their
						// relative order.
						return lhs.getStatus() > rhs.getStatus() ? 1
								:lhs.getStatus() <  rhs.getStatus()  ? -1 
								: 0;
					}
				});
			}
			if(mLoverListMap != null
					&& mLoverListMap.get(2) != null && mLoverListMap.get(2).size() != 0){
				Collections.sort(mLoverListMap.get(2), new Comparator<Lover>() {
					
					@Override
					public int compare(Lover lhs, Lover rhs) {
						return lhs.getStatus() > rhs.getStatus() ? 1
								:lhs.getStatus() <  rhs.getStatus()  ? -1 
								: 0;
						
					}
				});
			
			}
		}catch (Exception e) {
		}
		this.mLoverListMap = mLoverListMap;
	}

	@Override
	public int getGroupCount() {
		return mLoverListMap != null ? mLoverListMap.size():0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Child count and child lookup both go through getGroup, so each call walks the key set
		// from the start to find the key for this position.
		Integer key = getGroup(groupPosition);
		if(key != null){
			List<Lover> list = mLoverListMap.get(key);
			if(list != null){
				return list.size();
			}
		}
		return 0;
	}

	@Override
	public Integer getGroup(int groupPosition) {
		if(mLoverListMap != null){
			Iterator<Integer> iter = mLoverListMap.keySet().iterator();
			int i = 0;
			Integer integer = null;
			while(iter.hasNext()){
				integer = iter.next();
				if(i ++ == groupPosition){
					return integer;
				}
			}
			return integer;
		}
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Integer key = getGroup(groupPosition);
		if(key != null){
			List<Lover> list = mLoverListMap.get(key);
			if(list != null){
				return  list.get(childPosition);
			}
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id, so group 2, child 3 gives 2 * 100 + 3 = 203.
		return groupPosition * 100 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder gvh = null;
		if (convertView == null) {			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.new_friends_group_item, null);
			gvh = new GroupViewHolder();
			gvh.parentGroupName = (TextView) convertView.findViewById(R.id.new_free_group_text);
			convertView.setTag(gvh);
		}else{
			gvh = (GroupViewHolder)convertView.getTag();
		}
		// The title depends on the key, not the position: with keys {2, 4}, position 0 shows the
		// key 2 title.
		Integer group = getGroup(groupPosition);
		if(group == 1){
			// A missing or empty preference value falls back to the fixed title in the else
			// branch, and each of keys 2 to 4 follows the same pattern with its own preference
			// name.
			String str1 = PreferenceKit.getString(mContext, "free_data_item1");
			if(StringKit.isNotEmpty(str1)){
				gvh.parentGroupName.setText(str1);
			}else {
				gvh.parentGroupName.setText("热门头牌");
			}
		}else if(group == 2){
			String str2 = PreferenceKit.getString(mContext, "free_data_item2");
			if(StringKit.isNotEmpty(str2)){
				gvh.parentGroupName.setText(str2);
			}else {
				gvh.parentGroupName.setText("每日优惠");
			}
		}else if(group == 3){
			String str3 = PreferenceKit.getString(mContext, "free_data_item3");
			if(StringKit.isNotEmpty(str3)){
				gvh.parentGroupName.setText(str3);
			}else {
				gvh.parentGroupName.setText("最新伴侣");
			}
			
		}else if(group == 4){
			String str4 = PreferenceKit.getString(mContext, "free_data_item4");
			if(StringKit.isNotEmpty(str4)){
				gvh.parentGroupName.setText(str4);
			}else {
				gvh.parentGroupName.setText("免费体验");
			}
		}
		return convertView;
	}

	
	static class GroupViewHolder{
		TextView parentGroupName;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder vh = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.avatar_free_list_item_new2, null);
			vh = new ChildViewHolder();
			vh.nicknameView = (TextView) convertView
					.findViewById(R.id.nicknameView);
			vh.statusView = (ImageView) convertView
					.findViewById(R.id.statusView);
			vh.characterView = (TextView) convertView
					.findViewById(R.id.characterView);
			vh.signatureView = (TextView) convertView.findViewById(R.id.signature_text);
			vh.typeView = (ImageView) convertView.findViewById(R.id.type);
			vh.robotView = (ImageView) convertView.findViewById(R.id.robot_img);
			vh.footLine = (ImageView) convertView.findViewById(R.id.activity_line);
			vh.headView = (CircleImageView) convertView
					.findViewById(R.id.headView);
			vh.activityLayout = (LinearLayout) convertView.findViewById(R.id.activity_layout);
			convertView.setTag(vh);
		} else {
			vh = (ChildViewHolder) convertView.getTag();
		}
		Lover item = (Lover)getChild(groupPosition, childPosition);		
		// The default avatar is set before any load starts, so a recycled row does not show the
		// previous row's picture while the new image is fetched.
		vh.headView.setImageResource(R.drawable.default_nor_avatar);
		if(StringKit.isNotEmpty(item.head)){
			ImageLoader.getInstance().displayImage(item.head, vh.headView);
		}else{
			// Cancels a load that may still be pending for this view from an earlier row, so that
			// image cannot arrive later and replace the default avatar.
			ImageLoader.getInstance().cancelDisplayTask(vh.headView);
			vh.headView.setImageResource(R.drawable.default_nor_avatar);
		}
		vh.nicknameView.setText(item.name);
		// Only status 1 gets the online icon; every other status shows the offline one.
		if(item.status == 1){
			vh.statusView.setImageResource(R.drawable.friend_icon_online);
		}else {
			vh.statusView.setImageResource(R.drawable.friend_icon_not_online);
		}
		vh.characterView.setText(item.character);
		// Type 2 hides the robot marker and type 1 shows it. Both types choose the gender icon the
		// same way: one gender string gives find_ic_avatar, the other gives find_ic_avatar_women,
		// and anything else, including null, gives the question-mark icon.
		if(item.getType() == 2){
			if("男".equals(item.gender)){
				vh.typeView.setImageResource(R.drawable.find_ic_avatar);
			}else if("女".equalsIgnoreCase(item.gender)){
				vh.typeView.setImageResource(R.drawable.find_ic_avatar_women);
			}else {//如果没有设置性别
				vh.typeView.setImageResource(R.drawable.friend_ic_wenhao);
			}
			vh.robotView.setVisibility(View.GONE);
		}else if(item.getType() == 1){
			vh.robotView.setVisibility(View.VISIBLE);
			vh.robotView.setImageResource(R.drawable.find_ic_robot);
			if("男".equals(item.gender)){
				vh.typeView.setImageResource(R.drawable.find_ic_avatar);
			}else if("女".equalsIgnoreCase(item.gender)){
				vh.typeView.setImageResource(R.drawable.find_ic_avatar_women);
			}else {//如果没有设置性别
				vh.typeView.setImageResource(R.drawable.friend_ic_wenhao);
			}
		}
		
		// A description that is the literal text "null" is treated like an empty one and shows as
		// blank.
		if (StringKit.isNotEmpty(item.getSelfDesc()) && !"null".equals(item.getSelfDesc())) {
			vh.signatureView.setText(item.getSelfDesc());
		} else {
			vh.signatureView.setText("");
		}
		// Cleared on every bind, because a recycled row still holds the activity views added for
		// the row it showed before.
		vh.activityLayout.removeAllViews();
		List<ActivityMsg> activityList = item.getActivityMsgList();
		if(activityList != null && activityList.size() != 0){
			vh.activityLayout.setVisibility(View.VISIBLE);
			vh.footLine.setVisibility(View.VISIBLE);
			// One view is added per activity message, in list order, and the footer line is shown
			// only when at least one message exists.
			for(int i = 0 ;i < activityList.size() ; i++){
				ActivityMsg activityMsg = activityList.get(i);
				vh.activityLayout.addView(getActivityView(i,activityMsg));	
			}
		}else{
			vh.activityLayout.setVisibility(View.GONE);
			vh.footLine.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
	static class ChildViewHolder {
		CircleImageView headView;
		TextView nicknameView;
		ImageView statusView;
		TextView characterView;
		ImageView typeView;
		TextView signatureView;
		ImageView robotView;
		ImageView footLine;
		LinearLayout activityLayout;
	}
	
	private View getActivityView(int position, ActivityMsg ativityMsg) {
		View view = null;
		if (ativityMsg != null) {
			// Each call inflates a fresh view; these rows are rebuilt on every bind rather than
			// recycled.
			view = View.inflate(mContext, R.layout.new_activity_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.activity_img);
			TextView name = (TextView) view.findViewById(R.id.activity_name);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so this is a 5-pixel top gap between stacked activity rows.
			lp.setMargins(0, 5, 0, 0);
			view.setLayoutParams(lp);
			// The image is loaded only when an image id is present; otherwise the image view keeps
			// whatever the layout supplies.
			if (StringKit.isNotEmpty(ativityMsg.getImageId())) {
				ImageLoader.getInstance().displayImage(ativityMsg.getImageId(), image);
			}
			name.setText(ativityMsg.getName());
		}
		return view;
	}
}
