/*
 * Supplies gift cells for a paged grid, each showing an image loaded by URL, a name and a price
 * followed by a currency label. The paging constructor copies only the slice of the full list that
 * belongs to one page of APP_PAGE_SIZE items, so one adapter serves one page. The context-only
 * constructor leaves the list null until setList supplies one, and until then getCount reports
 * zero. Cells reuse convertView through a ViewHolder stored as the view's tag.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 礼品项Adapter
 */
public class RewardItemAdapter extends BaseAdapter {

    /**
     * 一页最多显示8个礼品项
     */
    public static final int APP_PAGE_SIZE = 8;
    private List<RewardItem> mList;
    private Context mContext;

    public RewardItemAdapter(Context context, List<RewardItem> list, int page) {
        this.mContext = context;
        mList = new ArrayList<>();

        // Pages start at zero: page 2 covers indices 16 to 23, and the loop also stops at
        // list.size(), so with 20 gifts that page holds 4 items and any page past the end is
        // empty.
        int s = page * APP_PAGE_SIZE;
        int e = s + APP_PAGE_SIZE;
        for (int i = s; i < list.size() && i < e; i++) {
            mList.add(list.get(i));
        }

    }

    public RewardItemAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * The given list is stored by reference, replacing any page slice built by the other
     * constructor.
     */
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
        try {
            // A null list or an out-of-range position both give null, the latter because the
            // exception is caught.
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
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.chat_reward_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.gift_item_pic);
            viewHolder.name = (TextView) convertView
                    .findViewById(R.id.gift_item_name);
            viewHolder.price = (TextView) convertView
                    .findViewById(R.id.gift_item_price);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Clearing the reused cell's image first keeps the previous gift's picture from showing
        // while the new one loads.
        viewHolder.icon.setImageDrawable(null);

        // Reads mList directly rather than through getItem, relying on getCount having reported
        // this position as present.
        RewardItem gift = mList.get(position);
        if (gift != null) {
            String imgurl = gift.getImgUrl();
            if (StringKit.isNotEmpty(imgurl)) {
                ImageLoader.getInstance().displayImage(imgurl, viewHolder.icon, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed download shows icon_gift_fail, as does a missing URL below, so
                        // every cell ends with some image.
                        viewHolder.icon.setImageResource(R.drawable.icon_gift_fail);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                });
            } else {
                viewHolder.icon.setImageResource(R.drawable.icon_gift_fail);
            }

            viewHolder.name.setText(gift.getName());
            // The price is the money value followed by the literal currency label, e.g. 10 becomes
            // "10TA币".
            viewHolder.price.setText(gift.getMoney() + "TA币");
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView name;
        TextView price;
    }
}
