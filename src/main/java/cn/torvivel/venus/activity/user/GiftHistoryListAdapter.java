/*
 * Binds reward history items to list rows showing the gift image, its name with quantity, a
 * formatted time and the other party's name. The activity supplies the list through
 * setmRewardHistoryItem and the mode through setType. In mode 0 a row names the recipient and
 * tapping the name opens AvatarInfoNewActivity; in any other mode it names the sender and opens
 * UserInfoNewActivity. Row views are recycled through a ViewHolder kept in each view's tag.
 */
package cn.torvivel.venus.activity.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.RewardHistoryItem;
import cn.torvivel.venus.domain.RewardItem;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class GiftHistoryListAdapter extends BaseAdapter {
	public static final String TAG = "GiftHistoryListAdapter";

	private List<RewardHistoryItem> mRewardHistoryItem = null;
	private Context mContext;
	/**
	 * 0 is the default; any other value, such as the 1 set in actor mode, switches rows to the
	 * sender branch.
	 */
	private int type = 0;
	
	public GiftHistoryListAdapter(Context context) {
		this.mContext = context;
	}
	
	public void setmRewardHistoryItem(List<RewardHistoryItem> mRewardHistoryItem) {
		this.mRewardHistoryItem = mRewardHistoryItem;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list only asks for rows once a list has been set.
		return (mRewardHistoryItem != null) ? mRewardHistoryItem.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mRewardHistoryItem != null) ? mRewardHistoryItem.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Only a freshly inflated row looks up its child views; a recycled row takes the holder
		// from its tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.gift_history_item, null);
			
			vh = new ViewHolder();
			vh.giftImg = (ImageView) convertView.findViewById(R.id.gift_history_img);
			vh.giftName = (TextView) convertView.findViewById(R.id.gift_history_name);
			vh.userName = (TextView) convertView.findViewById(R.id.gift_history_user_name);
			vh.fromTo = (TextView) convertView.findViewById(R.id.gift_history_from_to);
			vh.createTime = (TextView) convertView.findViewById(R.id.gift_history_time);
			
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		RewardHistoryItem item = mRewardHistoryItem.get(position);
		if (item != null) {
			RewardItem rewardItem = item.getRewardItem();
			if (rewardItem != null) {
				String url = rewardItem.getImgUrl();
				if (StringKit.isNotEmpty(url)) {
					ImageLoader.getInstance().displayImage(url, vh.giftImg);
				} else {
					// Cancelling a pending load keeps an earlier image meant for this recycled row
					// from replacing the placeholder.
					ImageLoader.getInstance().cancelDisplayTask(vh.giftImg);
					vh.giftImg.setImageResource(R.drawable.icon_gift_fail);
				}
				vh.giftName.setText(rewardItem.getName() + "×" + item.getQuantity());
			}
			try {
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// createTime is parsed with the yyyy-MM-dd HH:mm:ss pattern into epoch
				// milliseconds, which Utils.getMDStr4 turns into the displayed text; a parse
				// failure is caught and the time is not set.
				Long currentTime = sDateFormat.parse(item.getCreateTime()).getTime();
				String date = Utils.getMDStr4(currentTime);
				vh.createTime.setText(date);
			} catch(Exception e) {
			}
			
			if (type == 0) {
				final UserInfo userInfo = item.getToUser();
				// Mode 0 takes the user from getToUser and labels it as the recipient.
				vh.fromTo.setText("赠送给");
				vh.userName.setText(userInfo.getName());
				vh.userName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, AvatarInfoNewActivity.class);
						Lover lover = new Lover();
						// The profile screen gets a Lover with type 2 and the numeric id parsed
						// from the user id string, plus visited type 3 and the raw id string.
						lover.type = 2;
						lover.id = Long.parseLong(userInfo.getUserId());
						lover.name = userInfo.getName();
						intent.putExtra(".visited_lover", lover);
						intent.putExtra(".visited_type", 3);
						intent.putExtra(".visited_user_id", userInfo.getUserId());
						mContext.startActivity(intent);
					}
				});
			} else {
				final UserInfo userInfo = item.getFromUser();
				vh.fromTo.setText("来自于");
				vh.userName.setText(userInfo.getName());
				vh.userName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, UserInfoNewActivity.class);
						Lover lover = new Lover();
						// Same extras as the recipient branch, except that the Lover type is 3 and
						// a different screen is opened.
						lover.type = 3;
						lover.id = Long.parseLong(userInfo.getUserId());
						lover.name = userInfo.getName();
						intent.putExtra(".visited_lover", lover);
						intent.putExtra(".visited_type", 3);
						intent.putExtra(".visited_user_id", userInfo.getUserId());
						mContext.startActivity(intent);
					}
				});
			}
		}
		
		return convertView;
	}
	
	/**
	 * Caches the five child views of a row so getView does not repeat findViewById on recycled
	 * rows.
	 */
	static class ViewHolder {
		TextView createTime, fromTo, giftName, userName;
		ImageView giftImg;
	}
}
