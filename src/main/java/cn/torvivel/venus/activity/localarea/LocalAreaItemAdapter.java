/*
 * Binds LocalArea entries to rows of local_area_list_item, keeping a ViewHolder in each row's tag
 * so that recycled rows skip the view lookups, and loads each icon through Volley's shared
 * ImageLoader. The type value set by setType decides how the status badge and the settle button
 * show: 1 always shows the badge, 2 chooses between the badge and the button from the area's
 * status, and any other value hides both. Callers supply the list with setItems before the list
 * view asks for rows.
 */
package cn.torvivel.venus.activity.localarea;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.LocalArea;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;

import java.util.List;

/**
 * 本地领域列表项数据适配器
 */
public class LocalAreaItemAdapter extends BaseAdapter {

    private Context context;
    private List<LocalArea> items;
    /**
     * Selects how getView sets the status badge and settle button: 0 shows neither, 1 shows the
     * status badge, and 2 shows either the badge or the settle button depending on status.
     */
    private int type = 0;   //0:不需要专区状态的Adapter 1：已创建或参与或管理的Adapter 2:搜索专区列表adapter

    public LocalAreaItemAdapter(Context context) {
        this.context = context;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setItems(List<LocalArea> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Without items the count is 0, so the adapter can be attached before setItems is called.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, not the area's id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views looked up once; recycled rows get them back
        // from the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.local_area_list_item, null);
            holder = new ViewHolder();
            holder.statusView = (ImageView) convertView.findViewById(R.id.local_item_status);
            holder.nameView = (TextView) convertView.findViewById(R.id.local_item_name);
            holder.desView = (TextView) convertView.findViewById(R.id.local_item_des);
            holder.iconView = (ImageView) convertView.findViewById(R.id.local_item_img);
            holder.settleView = (ImageView) convertView.findViewById(R.id.local_item_settle_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only rows with a non-null area are bound; a null entry leaves the recycled row's old
        // content in place.
        LocalArea localArea = items.get(position);
        if (localArea != null) {
            ImageLoader mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
            mImageLoader.get(localArea.getIcon(), ImageLoader.getImageListener(holder.iconView, R.drawable.image_loader_error, R.drawable.image_loader_error));
            holder.nameView.setText(localArea.getName());
            holder.desView.setText(localArea.getIntroduction());
            // The branches set the visibility of both views every time, since a recycled row may
            // still show the state of another area.
            if (type == 1) {
                holder.statusView.setVisibility(View.VISIBLE);
                if (localArea.getStatus() == 2) {
                    holder.statusView.setImageResource(R.drawable.my_local_status_shenhe);
                } else if (localArea.getStatus() == 3) {
                    holder.statusView.setImageResource(R.drawable.my_local_status_enter);
                }
                holder.settleView.setVisibility(View.INVISIBLE);
            } else if (type == 2) {
                // For example, status 2 shows the review badge with the button hidden, status 3
                // shows the entered badge, status 1 hides the badge and shows the settle button,
                // and any other status hides both.
                if (localArea.getStatus() == 2) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setImageResource(R.drawable.my_local_status_shenhe);
                    holder.settleView.setVisibility(View.INVISIBLE);
                } else if (localArea.getStatus() == 3) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setImageResource(R.drawable.my_local_status_enter);
                    holder.settleView.setVisibility(View.INVISIBLE);
                } else if (localArea.getStatus() == 1) {
                    holder.statusView.setVisibility(View.GONE);
                    holder.statusView.setImageResource(R.drawable.my_local_status_enter);
                    holder.settleView.setVisibility(View.VISIBLE);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                    holder.settleView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.statusView.setVisibility(View.GONE);
                holder.settleView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView statusView;
        TextView nameView;
        TextView desView;
        ImageView iconView;
        ImageView settleView;
    }

    OnSettleClickListener onSettleClickListener;

    /**
     * Stores the callback that receives the LocalArea of a settle action.
     */
    public void setOnSettleClickListener(OnSettleClickListener onSettleClickListener) {
        this.onSettleClickListener = onSettleClickListener;
    }

    public interface OnSettleClickListener {
        void onSettleClick(LocalArea localArea);
    }
}
