/*
 * Grid adapter for an album of up to MAX_NUM photos, with a trailing add-photo cell while the
 * album is below the limit. The caller supplies the list with setList, which does not refresh the
 * grid, so notifyDataSetChanged must follow. Photo cells show the local file when present, else
 * the remote URL. They show a badge when the item is flagged as figure and carry a delete button
 * that reports the position and item to OnDeleteClickListener.
 */
package cn.torvivel.venus.activity.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.ImgItem;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 化身相册（最后一格为“添加照片”）
 */
public class AlbumGridAdapter extends BaseAdapter {
	public static final String TAG = "AlbumGridAdapter";

	/**
	 * 相册最多照片数
	 */
	public static final int MAX_NUM = 6;

	private List<ImgItem> mList = null;
	private Context mContext;
	private OnDeleteClickListener onDeleteClickListener;

	public AlbumGridAdapter(Context context) {
		this.mContext = context;
	}

	public void setList(List<ImgItem> list) {
		this.mList = list;
	}

	public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
		this.onDeleteClickListener = onDeleteClickListener;
	}

	private int getImageCount() {
		// A null list counts as empty, so an unset adapter still shows the single add cell.
		return (mList != null) ? mList.size() : 0;
	}

	@Override
	public int getCount() {
		int count = getImageCount();
		// With 3 images the grid has 4 cells, and cell 3 is the add cell; with 6 images it has 6
		// cells and no add cell.
		return count < MAX_NUM ? count + 1 : count;
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no backing item and returns null.
		return (position < getImageCount()) ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.album_grid_item, null);
			vh = new ViewHolder();
			vh.image = (ImageView) convertView.findViewById(R.id.album_grid_image);
			vh.delete = (TextView) convertView.findViewById(R.id.album_grid_delete);
			vh.add = (TextView) convertView.findViewById(R.id.album_grid_add);
			vh.figure = (TextView) convertView.findViewById(R.id.album_grid_figure);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (position < getImageCount()) {
			final ImgItem item = mList.get(position);
			String uri = null;
			if (StringKit.isNotEmpty(item.getLocalUrl())) {
				uri = "file://" + item.getLocalUrl();
			} else if (StringKit.isNotEmpty(item.getUrl())) {
				uri = item.getUrl();
			}
			// Clearing first stops a recycled cell from showing the previous photo; if neither
			// path nor URL is set, the cell stays blank.
			vh.image.setImageDrawable(null);
			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri, vh.image);
			}
			vh.figure.setVisibility(item.isFigure() ? View.VISIBLE : View.GONE);
			vh.delete.setVisibility(View.VISIBLE);
			vh.add.setVisibility(View.GONE);
			// Re-set on every bind because the listener captures this position and item; a
			// listener from an earlier bind would report the wrong photo.
			vh.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onDeleteClickListener != null) {
						onDeleteClickListener.onDeleteClick(position, item);
					}
				}
			});
		} else {
			// 添加照片
			vh.image.setImageResource(R.drawable.album_add_pic);
			vh.figure.setVisibility(View.GONE);
			vh.delete.setVisibility(View.GONE);
			vh.add.setVisibility(View.VISIBLE);
			// The recycled add cell drops the old delete listener as well as hiding the button, so
			// it can never report a deletion.
			vh.delete.setOnClickListener(null);
		}

		return convertView;
	}

	public interface OnDeleteClickListener {
		void onDeleteClick(int position, ImgItem item);
	}

	static class ViewHolder {
		ImageView image;
		TextView delete;
		TextView add;
		TextView figure;
	}
}
