/*
 * Backs a two-level expandable list of Lover entries grouped under string keys. The caller hands
 * in an ordered map of group name to list through setmLoverListMap, which sorts the four known
 * category lists by status before storing the map. Group positions are resolved by walking the
 * map's key order in getGroup, and getChildrenCount, getChild and getGroupView all go through that
 * lookup. Group headers show a count string that the caller supplies through the four setters,
 * except the "机器人" group, whose count comes from its own child list. Child rows cache their views
 * in a ChildViewHolder kept in the view tag.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.pojo.Lover;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FriendSortTypeAdapter extends BaseExpandableListAdapter {
	private Context mContext = null;
	private LayoutInflater mInflater= null;
	/**
	 * The insertion order of this LinkedHashMap sets the group order. The adapter keeps the
	 * caller's map and sorts its lists in place, so the caller's lists end up in the sorted order
	 * too.
	 */
	private LinkedHashMap<String, List<Lover>> mLoverListMap;
	
	/**
	 * These four header texts are shown as given by getGroupView and are never derived from the
	 * child lists. While one is unset, its header gets null text.
	 */
	private String actorCount;
	
	private String xinliCount;
	
	private String zhiyeCount;
	
	private String otherCount;

	public FriendSortTypeAdapter(Context context,LayoutInflater inflater) {
		mContext=context;
		mInflater = inflater;
	}

	public void setmLoverListMap(LinkedHashMap<String, List<Lover>> loverListMap) {
		
		try{
			// A category list is sorted only when its key is present and the list is non-empty;
			// missing or empty lists are skipped. An exception from any sort is caught here, so
			// the map is still stored below.
			if(loverListMap!=null && loverListMap.get("情感陪聊师")!=null && loverListMap.get("情感陪聊师").size()!=0){
				Collections.sort(loverListMap.get("情感陪聊师"), comparator);
			}
			
			if(loverListMap!=null && loverListMap.get("心理咨询师")!=null && loverListMap.get("心理咨询师").size()!=0){
				Collections.sort(loverListMap.get("心理咨询师"), comparator);
			}
			
			if(loverListMap!=null && loverListMap.get("职业规划师")!=null && loverListMap.get("职业规划师").size()!=0){
				Collections.sort(loverListMap.get("职业规划师"), comparator);
			}
			
			if(loverListMap!=null && loverListMap.get("其他类型")!=null && loverListMap.get("其他类型").size()!=0){
				Collections.sort(loverListMap.get("其他类型"), comparator);
			}
		}catch(Exception e ){
			
		}
		
		// The map is stored even when null, which makes getGroupCount return 0. Groups other than
		// the four sorted keys keep their lists in the order given.
		mLoverListMap = loverListMap;
	}
	
    /**
     * Orders Lovers by ascending status, so status 1 sorts before status 4. Equal statuses compare
     * as 0, and because Collections.sort is stable, those entries keep their relative order.
     */
    private Comparator<? super Lover> comparator  = new Comparator<Lover>(){

		@Override
		public int compare(Lover lhs, Lover rhs) {
			
			return lhs.getStatus() > rhs.getStatus()?1:(lhs.getStatus() < rhs.getStatus()?-1:0);
		}
    	
    };

	@Override
	public int getGroupCount() {
		return mLoverListMap !=null ? mLoverListMap.size():0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each call resolves the position to a key by iterating the map, so the cost grows with
		// the number of groups.
		String key= getGroup(groupPosition);
		if(key!=null){
			List<Lover> loverList = mLoverListMap.get(key);
			if(loverList!=null) return loverList.size();
		}
		return 0;
	}

	@Override
	public String getGroup(int groupPosition) {
		if(mLoverListMap !=null){
			// The loop walks keys in insertion order and breaks when the post-incremented counter
			// matches, so position 2 stops on the third key. If groupPosition is past the last
			// index, the loop runs out and the last key is returned; an empty map returns null.
			Iterator<String> iter = mLoverListMap.keySet().iterator();
			int position=0;
			String key=null;
			while(iter.hasNext()){
				key=iter.next();
				
			    if(position++==groupPosition) break;
			}
			return key;
		}
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		String key= getGroup(groupPosition);
		if(key!=null){
			List<Lover> loverList = mLoverListMap.get(key);
			// List.get throws IndexOutOfBoundsException when childPosition is outside the group's
			// list.
			if(loverList!=null) return loverList.get(childPosition);
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id, so group 2, child 3 gives 203.
		return groupPosition*100+childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come only from positions, so they identify a slot rather than a particular Lover.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(convertView==null)	{
			convertView=mInflater.inflate(R.layout.friend_type_sort_group, null);
		}
		TextView parentGroup = (TextView) convertView.findViewById(R.id.friend_sort_group_text);
		TextView parentGroupCount = (TextView) convertView.findViewById(R.id.friend_sort_group_count);
		ImageView parentArrow = (ImageView) convertView.findViewById(R.id.friend_sort_group_arrow);
		String group = getGroup(groupPosition);
		parentGroup.setText(group);
		// The arrow points right while collapsed and down while expanded. It is set on every bind
		// because convertView may be a recycled header left in the other state.
		if (!isExpanded) {
			parentArrow.setImageResource(R.drawable.icon_right_small);
		} else {
			parentArrow.setImageResource(R.drawable.icon_down_small);
		}
		
		int childCount = getChildrenCount(groupPosition);
    	// The "机器人" header shows its child count on both sides, so 7 children gives "7/7". The
    	// other four listed keys use the caller-set strings, and any other key leaves the count
    	// view with whatever text the recycled header held.
    	if("机器人".equals(group)){
    		String robotCount =String.valueOf(childCount);
    		parentGroupCount.setText(robotCount+"/"+robotCount);
    	}
    	else if("情感陪聊师".equals(group)){
    	  parentGroupCount.setText(actorCount);
    	}
    	else if("心理咨询师".equals(group)){
    	  parentGroupCount.setText(xinliCount);
    	}
    	else if("职业规划师".equals(group)){
      	  parentGroupCount.setText(zhiyeCount);
      	}
    	else if("其他类型".equals(group)){
      	  parentGroupCount.setText(otherCount);
      	}
    	
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder childView = null;
		if (convertView == null) {
			// The holder lookups run once per inflated row and are cached in the tag, so recycled
			// rows skip findViewById.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.venus_list_item_sort, null);
			childView = new ChildViewHolder();
			childView.nicknameView = (TextView) convertView.findViewById(R.id.nicknameView);
			childView.statusView = (ImageView) convertView.findViewById(R.id.statusView);
			childView.robotView = (ImageView) convertView.findViewById(R.id.robot_img);
			childView.characterView = (TextView) convertView.findViewById(R.id.characterView);
			childView.typeView = (ImageView) convertView.findViewById(R.id.type);
			childView.headView =(CircleImageView) convertView.findViewById(R.id.headView);
			
			convertView.setTag(childView);
		} else {
			childView = (ChildViewHolder) convertView.getTag();
		}
		Lover item = (Lover) getChild(groupPosition, childPosition);
		// A null child, from an unknown group key or a null list, leaves the row unbound.
		if(item ==null) return convertView;
		
		
		// Resetting to the default avatar first stops a recycled row from showing the previous
		// Lover's head while the new image loads.
		childView.headView.setImageResource(R.drawable.default_nor_avatar);
		
		if(StringKit.isNotEmpty(item.head)){	
			ImageLoader.getInstance().displayImage(item.head, childView.headView);
		}else{

			// Cancelling any load still bound to this recycled view keeps a late result for an
			// earlier Lover from replacing the default avatar.
			ImageLoader.getInstance().cancelDisplayTask(childView.headView);
			childView.headView.setImageResource(R.drawable.default_nor_avatar);
		}
		
		childView.nicknameView.setText(item.name);
		
		// Status 4 and 5 show the offline icon; every other status, including 1, shows the online
		// icon.
		if(item.status==5 ||  item.status ==4){
			childView.statusView.setImageResource(R.drawable.friend_icon_not_online);
		}else if(item.status ==1){
			childView.statusView.setImageResource(R.drawable.friend_icon_online);
		}else{
			childView.statusView.setImageResource(R.drawable.friend_icon_online);
		}
		childView.characterView.setText(item.character);
		
		// Type 2 hides the robot badge and type 1 shows it. Both pick the type icon from gender,
		// and any value other than the two matched strings falls back to the question-mark icon.
		// For any other type, neither the badge nor the type icon is touched, so a recycled row
		// keeps its previous images.
		if (item.getType() == 2) {//真人
			if ("男".equals(item.gender)) {
				childView.typeView.setImageResource(R.drawable.find_ic_avatar);
			} else if ("女".equalsIgnoreCase(item.gender)) {
				childView.typeView.setImageResource(R.drawable.find_ic_avatar_women);
			} else {
				childView.typeView.setImageResource(R.drawable.friend_ic_wenhao);
			}
			childView.robotView.setVisibility(View.GONE);
			
		}
		else if(item.getType() ==1){//机器人
			childView.robotView.setVisibility(View.VISIBLE);
			childView.robotView.setImageResource(R.drawable.find_ic_robot);
			if ("男".equals(item.gender)) {
				childView.typeView.setImageResource(R.drawable.find_ic_avatar);
			} else if ("女".equalsIgnoreCase(item.gender)) {
				childView.typeView.setImageResource(R.drawable.find_ic_avatar_women);
			} else {
				childView.typeView.setImageResource(R.drawable.friend_ic_wenhao);
			}
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
	static class GroupViewHolder {
		TextView parentGroup;
        TextView parentGroupCount;
        
		ImageView parentArrow;
	}
	static class ChildViewHolder {
		TextView nicknameView;
		ImageView statusView;
		ImageView robotView;
		TextView characterView;
		ImageView typeView;
		CircleImageView headView;
	}
	
	public void setActorCount(String actorCount) {
		this.actorCount = actorCount;
	}

	public void setXinliCount(String xinliCount) {
		this.xinliCount = xinliCount;
	}

	public void setZhiyeCount(String zhiyeCount) {
		this.zhiyeCount = zhiyeCount;
	}
	
	public void setOtherCount(String otherCount){
		this.otherCount = otherCount;
	}

}
