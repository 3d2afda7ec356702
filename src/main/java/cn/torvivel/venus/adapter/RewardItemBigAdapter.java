/*
 * Adapter for gift shop items, showing the image, name, price in TA coins and stock for each. The
 * list comes from setList, which needs a later notifyDataSetChanged to appear. Images load
 * asynchronously, and a fallback icon is shown when there is no URL or loading fails.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.RewardItem;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

/**
 * 礼物商城的礼品项Adapter（大图，带库存数量）
 */
public class RewardItemBigAdapter extends BaseAdapter {

    private List<RewardItem> mList;
    private Context mContext;

    public RewardItemBigAdapter(Context context) {
        this.mContext = context;
    }

    public void setList(List<RewardItem> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        // Any failure, such as a position out of range, returns null instead of throwing.
        try {
            if (mList != null) {
                o = mList.get(position);
            }
        } catch (Exception e) {
        }

        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // final so the image-loading listener below can reach the same holder.
        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.gift_stock_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.gift_stock_pic);
            viewHolder.name = (TextView) convertView
                    .findViewById(R.id.gift_stock_name);
            viewHolder.price = (TextView) convertView
                    .findViewById(R.id.gift_stock_price);
            viewHolder.quantity = (TextView) convertView
                    .findViewById(R.id.gift_stock_quantity);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Cleared before binding so a recycled row does not flash the previous gift's image while
        // the new one loads.
        viewHolder.icon.setImageDrawable(null);

        RewardItem gift = mList.get(position);
        if (gift != null) {
            String imgurl = gift.getImgUrl();
            if (StringKit.isNotEmpty(imgurl)) {
                ImageLoader.getInstance().displayImage(imgurl, viewHolder.icon, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Swaps in the fallback icon when the download fails.
                        viewHolder.icon.setImageResource(R.drawable.icon_gift_fail);
                    }
                });
            } else {
                viewHolder.icon.setImageResource(R.drawable.icon_gift_fail);
            }

            viewHolder.name.setText(gift.getName());
            // For example, money 50 and quantity 3 show as "50TA币" and "库存：3".
            viewHolder.price.setText(gift.getMoney() + "TA币");
            viewHolder.quantity.setText("库存：" + gift.getQuantity());
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView name;
        TextView price;
        TextView quantity;
    }
}
