/*
 * Feeds a grid of Lover cards, each showing an avatar, self description, name, character text,
 * gender and status icons, and a picture whose height follows the Lover's stored figure size. The
 * list is set by setItems and read on demand. getView binds a row by reusing a ViewHolder from the
 * view tag and starting ImageLoader requests whose listeners update that holder. The column width
 * comes from the screen width captured in the constructor.
 */
package cn.torvivel.venus.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.pojo.Lover;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class FriendsPictureAdapter extends BaseAdapter{
	
	private final String TAG = this.getClass().getSimpleName();
	private List<Lover> items = null;
	private Context mContext;
	private int displayWidth ;
	
	
	public FriendsPictureAdapter(Context context){
		mContext = context;
		// The context is cast to Activity to read the default display, so the adapter must be
		// built with an Activity context.
		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay(); 
		// This is the screen width minus the value Utils.dip2px returns for 62. getView uses half
		// of it as the picture width; on a 720-wide screen where that value is 124, displayWidth
		// is 596 and each column is 298.
		displayWidth= display.getWidth() - Utils.dip2px(context, 62);
	}
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	
	public void setItems(List<Lover> items){
		// The list is stored as given and no refresh is triggered here, so the caller notifies the
		// view after replacing it.
		this.items = items;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A view without a tag is treated like no view and reinflated, so only views built by this
		// adapter are reused.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.new_friends_pic_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.grid_pic_icon);
			holder.content = (TextView)convertView.findViewById(R.id.grid_content);
			holder.userHead = (ImageView)convertView.findViewById(R.id.grid_head);
			holder.userLevel = (TextView)convertView.findViewById(R.id.grid_user_level);
			holder.userName = (TextView)convertView.findViewById(R.id.grid_nickname);
			holder.userCharacter = (TextView)convertView.findViewById(R.id.friends_pic_character);
			holder.userGender = (ImageView)convertView.findViewById(R.id.grid_gender_img);
			holder.userStatus = (ImageView)convertView.findViewById(R.id.grid_status);
			holder.mIconProgress = convertView.findViewById(R.id.grid_icon_progress);
			holder.mIconContainer = convertView.findViewById(R.id.grid_pic_container);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Lover item = (Lover) getItem(position);
		if(item ==null) return convertView;
		
		// Resetting to the default avatar first stops a recycled cell from showing the previous
		// Lover's head while the new one loads.
		holder.userHead.setImageResource(R.drawable.default_nor_avatar);
		if(StringKit.isNotEmpty(item.head)){	
			final ViewHolder capturedHolder = holder;
			// On a failed head load the listener puts the default avatar back into the holder that
			// was bound when the request started.
			ImageLoader.getInstance().displayImage(item.head,  holder.userHead, new ImageLoadingListener(){

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					
					capturedHolder.userHead.setImageResource(R.drawable.default_nor_avatar);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
				
			});
		}else{
			holder.userHead.setImageResource(R.drawable.default_nor_avatar);
		}
		
		// An empty description and the literal text "null" both show as a blank line.
		if(!StringKit.isNotEmpty(item.getSelfDesc()) || "null".equals(item.getSelfDesc())){
			holder.content.setText("");
		}else{
			holder.content.setText(item.getSelfDesc());
		}
		
		holder.userName.setText(item.name);
		
		holder.userCharacter.setText(item.character);
		
		if (item.getType() == 2){//真人
			if ("男".equals(item.gender)) {
				holder.userGender.setImageResource(R.drawable.find_ic_avatar_small);
			} else if ("女".equalsIgnoreCase(item.gender)) {
				holder.userGender.setImageResource(R.drawable.find_ic_avatar_women_small);
			} else {
				holder.userGender.setImageResource(R.drawable.friend_ic_wenhao_small);
			}
		}else if(item.getType() == 1){//机器人
			if ("男".equals(item.gender)) {
				holder.userGender.setImageResource(R.drawable.find_ic_avatar_small);
			} else if ("女".equalsIgnoreCase(item.gender)) {
				holder.userGender.setImageResource(R.drawable.find_ic_avatar_women_small);
			} else {
				holder.userGender.setImageResource(R.drawable.friend_ic_wenhao_small);
			}
		}
		
		if(item.status==5 ||  item.status ==4){
			holder.userStatus.setImageResource(R.drawable.friend_icon_not_online);
		}else if(item.status ==1){
			holder.userStatus.setImageResource(R.drawable.friend_icon_online);
		}else{
			holder.userStatus.setImageResource(R.drawable.friend_icon_online);
		}
		
		// The error image stays as the placeholder until the picture loads, so a recycled cell
		// does not show the old picture.
		holder.imageView.setImageResource(R.drawable.image_loader_error);
		
		int width =item.getFigureWidth();
		int height = item.getFigureHeight();
		int show_height = 0;
		// The height scales the half-width column to the figure's aspect ratio, computed left to
		// right in int. With displayWidth 596 and a 400×600 figure, 298 * 600 / 400 = 447. A zero
		// width or height falls back to a square of 298.
		if(height==0|| width==0){
			 show_height = (displayWidth/2) * 300/300 ;
		}else{
             show_height = (displayWidth/2) *height/width;
		}
		// -1 is MATCH_PARENT, so the picture fills the cell width and only its height varies.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(-1,show_height);//定义布局  
		holder.imageView.setLayoutParams(param);
		
		// Cancels any load still attached to this recycled ImageView and hides the spinner, so
		// nothing from an earlier item shows when the new item has no figure.
		ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
		holder.mIconProgress.setVisibility(View.GONE);
		// A figure equal to the text "null" is skipped like an empty one, which leaves the error
		// placeholder in place.
		if(StringKit.isNotEmpty(item.figure) && !"null".equals(item.figure)){
			final ViewHolder capturedHolder = holder;
			ImageLoader.getInstance().displayImage(item.figure,  holder.imageView, new ImageLoadingListener(){

				// The spinner is visible only from load start until completion or failure; a
				// cancelled load leaves it as it is.
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					capturedHolder.mIconProgress.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					capturedHolder.mIconProgress.setVisibility(View.GONE);
					capturedHolder.imageView.setImageResource(R.drawable.image_loader_error);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					capturedHolder.mIconProgress.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
				
			});
		}
		
		return convertView;
	}
	
	class ViewHolder{
		ImageView imageView;
		TextView content;
		ImageView userHead;
		TextView userLevel;
		TextView userName;
		TextView userCharacter;
		ImageView userGender;
		ImageView userStatus;
		
		View mIconContainer;
		View mIconProgress;
	}

}
