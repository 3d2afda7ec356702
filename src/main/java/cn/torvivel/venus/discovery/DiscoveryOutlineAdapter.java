/*
 * Binds outline rows the same way the default adapter does: it inflates the same row layout and
 * reuses rows through a ViewHolder kept in the view tag.
 */
package cn.torvivel.venus.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.orm.Discovery;
import cn.torvivel.venus.xzg.XZGBaseAdapter;

import java.util.List;

public class DiscoveryOutlineAdapter extends XZGBaseAdapter<Discovery> {
    public DiscoveryOutlineAdapter(Context context) {
        super(context);
    }

    public DiscoveryOutlineAdapter(List<Discovery> data) {
        super(data);
    }

    public DiscoveryOutlineAdapter(Context context, List<Discovery> data) {
        super(context, data);
    }

    /**
     * ListView translates positions past its header before calling this adapter. The icon lookup
     * unboxes, so items need ids present in DiscoveryConfig.items, which the outline's
     * refreshDataList ensures.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.discovery_default_list_item, parent, false);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.labelView = (TextView) convertView.findViewById(R.id.label);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Discovery item = getItem(position);
        viewHolder.labelView.setText(item.getLabel());
        viewHolder.iconView.setImageResource(DiscoveryConfig.items.get(item.getItemId()));
        return convertView;
    }

    /**
     * Holds the child views found for one row, attached to that row with setTag.
     */
    static class ViewHolder {
        ImageView iconView;
        TextView labelView;
    }
}
