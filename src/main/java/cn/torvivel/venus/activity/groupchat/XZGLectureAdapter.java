/*
 * Binds Lecture items to rows that show an icon and the topic, reusing inflated rows through a
 * ViewHolder kept as the view's tag. The constructors pass straight through to XZGBaseAdapter,
 * which supplies context and getItem.
 */
package cn.torvivel.venus.activity.groupchat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.orm.Lecture;
import cn.torvivel.venus.xzg.XZGBaseAdapter;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class XZGLectureAdapter extends XZGBaseAdapter<Lecture> {

	public XZGLectureAdapter() {
		super();
	}

	public XZGLectureAdapter(Context context) {
		super(context);
	}

	public XZGLectureAdapter(Context context, List<Lecture> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.xzg_group_chat_list_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.tvName = (TextView) convertView.findViewById(R.id.group_name_view);
			holder.civIcon = (CircleImageView) convertView.findViewById(R.id.group_headView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Lecture item = this.getItem(position);
		String url = item.getIcon();
		// The default avatar is set first so a reused row does not keep showing the previous
		// lecture's image while the new one loads.
		holder.civIcon.setImageResource(R.drawable.default_nor_avatar);
		if (StringKit.isNotEmpty(item.getIcon())) {
			ImageLoader.getInstance().displayImage(url, holder.civIcon);
		} else {
			// With no icon, any pending load aimed at this reused view is cancelled so a late
			// image from an earlier bind cannot replace the default.
			ImageLoader.getInstance().cancelDisplayTask(holder.civIcon);
			holder.civIcon.setImageResource(R.drawable.default_nor_avatar);
		}

		holder.tvName.setText(item.getTopic());
		
		return convertView;
	}
	
	/**
	 * Holds the two child views, looked up once per inflated row.
	 */
	static class ViewHolder {
		CircleImageView civIcon;
		TextView tvName;
	}

}
