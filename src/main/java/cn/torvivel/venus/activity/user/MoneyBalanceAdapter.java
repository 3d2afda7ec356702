/*
 * Adapter that feeds a ListView with BalanceInfo records as rows of a balance history. getView
 * reuses rows through a ViewHolder, then picks icon and label by billing type, formats the time,
 * signed amount and status, and shows a day header only on the first row of each day.
 * getDateForPosition and getPositionForDate share one rule for cutting the day out of createTime,
 * which keeps the header check consistent. The list can be replaced with setList (no redraw) or
 * updateListView (redraw). getView reads the list directly, so it is only called once a non-null
 * list is set.
 */
package cn.torvivel.venus.activity.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.BalanceInfo;
import cn.torvivel.venus.domain.OrderInfo;
import cn.torvivel.venus.domain.RewardHistoryItem;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MoneyBalanceAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Stays null until a list is passed in; getCount then reports 0, so the ListView requests no
     * rows.
     */
    private List<BalanceInfo> list = null;

    public MoneyBalanceAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public MoneyBalanceAdapter(Context mContext, List<BalanceInfo> list) {
        super();
        this.mContext = mContext;
        this.list = list;
    }

    /**
     * Replaces the data without notifyDataSetChanged, so the ListView shows the new rows only
     * after a later refresh; updateListView does both steps.
     */
    public void setList(List<BalanceInfo> list) {
        this.list = list;
    }

    /**
     * Typed wrapper over getItem; returns null when no list is set.
     */
    public BalanceInfo get(int position) {
        return (BalanceInfo) getItem(position);
    }

    public void updateListView(List<BalanceInfo> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order rather than the record.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        ViewHolder viewHolder = null;
        BalanceInfo mContent = list.get(position);
        // A row is inflated and its child views are looked up only when no recycled view is
        // offered; otherwise the holder cached in the tag is reused.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(mContext, R.layout.money_balance_item, null);
            viewHolder.balanceDay = (TextView) view.findViewById(R.id.balance_item_day);
            viewHolder.balanceDayLine = (ImageView) view.findViewById(R.id.balance_item_day_line);
            viewHolder.balanceImg = (CircleImageView) view.findViewById(R.id.balance_item_img);
            viewHolder.balanceType = (TextView) view.findViewById(R.id.balance_item_type);
            viewHolder.balanceTime = (TextView) view.findViewById(R.id.balance_item_time);
            viewHolder.balanceAmount = (TextView) view.findViewById(R.id.balance_item_amount);
            viewHolder.balanceStatus = (TextView) view.findViewById(R.id.balance_item_status);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // 当前位置item所对应的日期
        String currentDate = getDateForPosition(position);

        // 如果当前位置等于该日期第一次出现的位置，则显示日期标题及分隔线
        if (position == getPositionForDate(currentDate)) {
            // Example: if rows 0 to 2 share one day string and row 3 has another, rows 0 and 3
            // show the header with that day plus the day suffix. Both branches set visibility
            // because a recycled row may still carry the previous row's state.
            viewHolder.balanceDay.setVisibility(View.VISIBLE);
            viewHolder.balanceDayLine.setVisibility(View.VISIBLE);
            viewHolder.balanceDay.setText(currentDate + "日");
        } else {
            viewHolder.balanceDay.setVisibility(View.GONE);
            viewHolder.balanceDayLine.setVisibility(View.GONE);
        }

        // Types 1, 3 and 4 use a fixed icon with a fixed label, type 2 takes its name and image
        // from the order, and types 5 and 6 use the gift icon with the gift's name.
        if (mContent.getBillingType() == 1) {
            viewHolder.balanceImg.setImageResource(R.drawable.icon_balance_chongzhi);
            viewHolder.balanceType.setText("用户充值");
        } else if (mContent.getBillingType() == 2) {
            OrderInfo orderInfo = mContent.getOrderInfo();
            if (orderInfo != null) {

                if (orderInfo.getMyAvatar() != null) {
                    viewHolder.balanceType.setText(orderInfo.getMyAvatar().getName() + " - 交易担保");
                    ImageLoader.getInstance().displayImage(orderInfo.getMyAvatar().getHeadIcon(), viewHolder.balanceImg);
                }

                // When an order has both an avatar and a group lecture, the group lecture's name
                // and icon win because they are applied second.
                if (orderInfo.getGroupLecture() != null) {
                    viewHolder.balanceType.setText(orderInfo.getGroupLecture().getGroupName() + " - 交易担保");
                    ImageLoader.getInstance().displayImage(orderInfo.getGroupLecture().getIcon(), viewHolder.balanceImg);
                }

            }
        } else if (mContent.getBillingType() == 3) {
            viewHolder.balanceImg.setImageResource(R.drawable.icon_balance_chongzhi);
            viewHolder.balanceType.setText("余额提现");
        } else if (mContent.getBillingType() == 4) {
            viewHolder.balanceImg.setImageResource(R.drawable.icon_balance_chongzhi);
            viewHolder.balanceType.setText("系统赠送");
        } else if (mContent.getBillingType() == 5) {
            RewardHistoryItem buyRewardHistory = mContent.getBuyRewardHistory();
            if (buyRewardHistory != null && buyRewardHistory.getRewardItem() != null) {
                viewHolder.balanceType.setText(buyRewardHistory.getRewardItem().getName() + "－购买礼物");
            }
            viewHolder.balanceImg.setImageResource(R.drawable.icon_balance_gift);
        } else if (mContent.getBillingType() == 6) {
            viewHolder.balanceImg.setImageResource(R.drawable.icon_balance_gift);
            RewardHistoryItem getRewardHistory = mContent.getGetRewardHistory();
            if (getRewardHistory != null && getRewardHistory.getRewardItem() != null) {
                viewHolder.balanceType.setText(getRewardHistory.getRewardItem().getName() + "－收到礼物");
            }
        }

        String createTime = list.get(position).getCreateTime();
        // Keeps hours and minutes by dropping the last three characters, e.g. a value ending in
        // 14:20:33 becomes 14:20. Values of 12 characters or fewer leave the text unchanged.
        if (StringKit.isNotEmpty(createTime) && createTime.length() > 12) {
            createTime = createTime.substring(createTime.length() - 8, createTime.length() - 3);
            viewHolder.balanceTime.setText(createTime);
        }

        // The sign comes only from the income flag; the quantity is printed exactly as the record
        // returns it.
        if (mContent.getIncome() == true) {
            viewHolder.balanceAmount.setText("+" + mContent.getQuantity());
        } else {
            viewHolder.balanceAmount.setText("-" + mContent.getQuantity());
        }

        // Status 0 means awaiting payment, 2 means failed, and any other value is shown as
        // success.
        if (mContent.getStatus() == 0) {
            viewHolder.balanceStatus.setVisibility(View.VISIBLE);
            viewHolder.balanceStatus.setText("等待付款");
        } else if (mContent.getStatus() == 2) {
            viewHolder.balanceStatus.setVisibility(View.VISIBLE);
            viewHolder.balanceStatus.setText("交易失败");
        } else {
            viewHolder.balanceStatus.setVisibility(View.VISIBLE);
            viewHolder.balanceStatus.setText("交易成功");
        }
        return view;

    }

    /**
     * Holds a row's child views so findViewById runs only once for each inflated row.
     */
    final class ViewHolder {

        public TextView balanceDay;
        public ImageView balanceDayLine;
        public CircleImageView balanceImg;
        public TextView balanceType;
        public TextView balanceTime;
        public TextView balanceAmount;
        public TextView balanceStatus;

    }

    /**
     * 根据ListView的当前位置获取该项创建时间中的日期（日）
     */
    public String getDateForPosition(int position) {
        // Returns an empty string when createTime is empty or 12 characters or shorter; otherwise
        // the two characters at index 8 and 9.
        String createTime = list.get(position).getCreateTime();
        String date = "";
        if (StringKit.isNotEmpty(createTime) && createTime.length() > 12) {
            date = createTime.substring(8, 10);
        }
        return date;
    }

    /**
     * 根据日期（日）获取其第一次出现的位置，没有则返回-1
     */
    public int getPositionForDate(String date) {
        // Scans from the top and returns the first index whose day string equals date, or -1 if
        // none does. It uses the same cut as getDateForPosition, so for a row's own day the result
        // is never after that row. Rows without a usable time all share the empty string. Each
        // call walks the whole list up to the match.
        for (int i = 0; i < getCount(); i++) {
            String createTime = list.get(i).getCreateTime();
            String sortStr = "";
            if (StringKit.isNotEmpty(createTime) && createTime.length() > 12) {
                sortStr = createTime.substring(8, 10);
            }
            if (date.equals(sortStr)) {
                return i;
            }
        }
        return -1;
    }

}
