/*
 * Binds a list of chat orders to list rows. Each row shows an avatar, a name with a gender icon,
 * the creation time, a status icon, the chat length, an amount and an optional complaint badge.
 * The type field picks the point of view: type 1 shows the order's player and labels the amount as
 * income, and any other value shows the order's own avatar user and labels it as payment. Rows are
 * recycled through a ViewHolder stored in each view's tag, so lookups happen only when a row is
 * first inflated.
 */
package cn.torvivel.venus.activity.chatnow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.OrderInfo;
import cn.torvivel.venus.domain.UserInfo;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.StringKit;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 功能：聊单
 */
public class OrderListAdapter extends BaseAdapter {

    public final static String TAG = "OrderListAdapter";

    private Context mContext;

    /**
     * Held by reference, not copied; null until setOrderInfoList is called, in which case the list
     * has no rows.
     */
    private List<OrderInfo> mOrderInfoList = null;

    /**
     * 1 switches rows to the player's view of the order; 0 and every other value use the payer's
     * view.
     */
    private int type = 0;

    public OrderListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Only swaps the reference; this setter does not call notifyDataSetChanged.
     */
    public void setOrderInfoList(List<OrderInfo> orderInfoList) {
        this.mOrderInfoList = orderInfoList;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never called for it.
        return mOrderInfoList != null ? mOrderInfoList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mOrderInfoList != null ? mOrderInfoList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;

        // New rows are inflated once and their child views cached in a ViewHolder set as the tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.order_list_item, null);

            vh = new ViewHolder();
            vh.headImg = (CircleImageView) convertView.findViewById(R.id.headView);
            vh.userName = (TextView) convertView.findViewById(R.id.order_user_name);
            vh.rateBar = (RatingBar) convertView.findViewById(R.id.order_rating);
            vh.createTime = (TextView) convertView
                    .findViewById(R.id.order_create_time_text);
            vh.status = (ImageView) convertView.findViewById(R.id.order_status_img);
            vh.deleteBtn = (ImageView) convertView.findViewById(R.id.order_delete_btn);
            vh.complainImg = (ImageView) convertView.findViewById(R.id.order_complain_img);
            vh.chatTime = (TextView) convertView.findViewById(R.id.order_list_time);
            vh.payMoney = (TextView) convertView.findViewById(R.id.order_list_money);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        OrderInfo orderInfo = mOrderInfoList.get(position);

        if (orderInfo != null) {

            // Type 1 shows the player on the order; otherwise the row shows the user returned by
            // getMyAvatar.
            if (this.type == 1) {
                UserInfo player = orderInfo.getPlayer();
                if (player != null) {
                    String headPicUrl = player.getHeadIcon();
                    // An empty URL sets the default avatar directly; otherwise Volley loads the
                    // image, with the default avatar used both while loading and on error.
                    if (StringKit.isNotEmpty(headPicUrl)) {
                        ImageLoader imageLoader = VolleySingleton.getInstance(mContext)
                                .getImageLoader();
                        imageLoader.get(headPicUrl, ImageLoader.getImageListener(vh.headImg,
                                R.drawable.default_nor_avatar, R.drawable.default_nor_avatar));
                    } else {
                        vh.headImg.setImageResource(R.drawable.default_nor_avatar);
                    }
                    vh.userName.setText(player.getName());
                    // The gender strings are the characters for male and female; a null gender
                    // matches neither, and equalsIgnoreCase does not throw on null.
                    if ("男".equalsIgnoreCase(player.getGender())) {
                        vh.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.order_list_man, 0);
                    } else if ("女".equalsIgnoreCase(player.getGender())) {
                        vh.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.order_list_woman, 0);
                    }
                }
            } else {
                UserInfo actor = orderInfo.getMyAvatar();
                if (actor != null) {
                    String headPicUrl = actor.getHeadIcon();
                    if (StringKit.isNotEmpty(headPicUrl)) {
                        ImageLoader imageLoader = VolleySingleton.getInstance(mContext)
                                .getImageLoader();
                        imageLoader.get(headPicUrl, ImageLoader.getImageListener(vh.headImg,
                                R.drawable.default_nor_avatar, R.drawable.default_nor_avatar));
                    } else {
                        vh.headImg.setImageResource(R.drawable.default_nor_avatar);
                    }
                    vh.userName.setText(actor.getName());
                    if ("男".equalsIgnoreCase(actor.getGender())) {
                        vh.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.order_list_man, 0);
                    } else if ("女".equalsIgnoreCase(actor.getGender())) {
                        vh.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.order_list_woman, 0);
                    }
                }
            }

            // Every row shows a rating of 3; the order's data is not read for this bar.
            vh.rateBar.setRating(3);

            vh.createTime.setText(orderInfo.getCreateTime());

            // Codes 3, 4, 6, 7, 1 and 2 each get their own icon; any other code, for example 5 or
            // 0, falls to the last branch.
            if (orderInfo.getStatus() == 3) {// 未付款
                vh.status.setImageResource(R.drawable.order_status_wait_pay);
            } else if (orderInfo.getStatus() == 4) {// 待评价
                vh.status.setImageResource(R.drawable.order_status_wait_comment);
            } else if (orderInfo.getStatus() == 6) {// 已取消
                vh.status.setImageResource(R.drawable.order_status_cancel);
            } else if (orderInfo.getStatus() == 7) {// 已过期
                vh.status.setImageResource(R.drawable.order_status_out_date);
            } else if (orderInfo.getStatus() == 1) {// 待服务
                vh.status.setImageResource(R.drawable.order_status_wait_fuwu);
            } else if (orderInfo.getStatus() == 2) {// 服务中
                vh.status.setImageResource(R.drawable.order_status_fuwu_ing);
            } else {// 待结单
                vh.status.setImageResource(R.drawable.order_status_wait_finish);
            }

            // Minutes are joined into the label as-is: 30 becomes the duration label followed by
            // 30 and the minutes unit.
            vh.chatTime.setText("时长：" + orderInfo.getMinutes() + "分钟");

            // The same quantity is labeled as income for type 1 and as payment otherwise: 20
            // becomes the income or payment label, then 20, then the TA-coin unit.
            if (this.type == 1) {
                vh.payMoney.setText("收入：" + orderInfo.getQuantity() + "TA币");
            } else {
                vh.payMoney.setText("付款：" + orderInfo.getQuantity() + "TA币");
            }

            OrderInfo.OrderComplain orderComplain = orderInfo.getOrderComplain();
            // Visibility is set in both branches because rows are recycled; a row that showed a
            // complaint must hide the badge for an order without one.
            if (orderComplain != null) {
                vh.complainImg.setVisibility(View.VISIBLE);
                // Complaint status 0 shows the in-progress icon; any other value shows the
                // accepted icon.
                if (orderComplain.getStatus() == 0) {
                    vh.complainImg.setImageResource(R.drawable.order_icon_complain_ing);
                } else {
                    vh.complainImg
                            .setImageResource(R.drawable.order_icon_complain_accept);
                }
            } else {
                vh.complainImg.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Caches one row's child views so getView can rebind a recycled row without repeating
     * findViewById.
     */
    static class ViewHolder {
        CircleImageView headImg;
        TextView userName;
        RatingBar rateBar;
        TextView createTime;
        ImageView status;
        ImageView deleteBtn;
        TextView chatTime;
        TextView payMoney;
        ImageView complainImg;
    }

}
