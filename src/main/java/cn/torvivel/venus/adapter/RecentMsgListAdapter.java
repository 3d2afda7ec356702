/*
 * Adapts a list of Item records into chat-list rows, each showing a title, a message body whose
 * emoji are turned into images sized to the body's font height, a formatted time, an optional
 * second-identity label, an avatar and an unread-count badge. The emoji helper is obtained and
 * initialised with the context once in the constructor, so every later getView call can use it.
 * The item list is held by reference, and getCount and getItem treat a null list as empty. Each
 * getView call inflates a row and fills it from the item at that position.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.emoji.FaceConversionUtil;
import cn.torvivel.venus.util.Utils;
import cn.torvivel.venus.view.BadgeView;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class RecentMsgListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<Item> items;
    private FaceConversionUtil mUtil;

    public RecentMsgListAdapter(Context context, List<Item> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        // The helper must be initialised here before getView calls getExpressionStringForBig on it
        // for every row.
        mUtil = FaceConversionUtil.getInstace();
        mUtil.initEmojiObjList(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list view never asks getView for a position in it.
        return items != null ? items.size() : 0;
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
        View view = inflater.inflate(R.layout.msg_list_item, null, false);
        Item item = (Item) getItem(position);

        TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        TextView textView2 = (TextView) view.findViewById(R.id.textView2);
        TextView textView3 = (TextView) view.findViewById(R.id.textView3);

        TextView textView_to = (TextView) view.findViewById(R.id.textView_to);
        ImageView imageView_to = (ImageView) view.findViewById(R.id.imageView_to);
        ImageView imageView_line = (ImageView) view.findViewById(R.id.imageView_line);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        //群图标
        ImageView groupIcon = (ImageView) view.findViewById(R.id.group_icon);

        if (item != null) {

            textView1.setText(item.text1);


            Paint paint = textView2.getPaint();
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The line height is descent minus ascent, rounded up; ascent is negative, so ascent
            // -20.4 and descent 5.3 give ceil(25.7) = 26 pixels, the size the emoji images are
            // scaled to.
            float fFontHeight = (float) Math.ceil(fm.descent - fm.ascent);
            textView2.setText(mUtil.getExpressionStringForBig(context, item.text2, fFontHeight));

            //utils date
            try {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // text3 must match the pattern above; if it is null or does not parse, the
                // exception is caught and textView3 keeps the text set in the layout.
                Long time = sDateFormat.parse(item.text3).getTime();

                textView3.setText(Utils.getMDStr4(time));
            } catch (Exception e) {
            }

            //my_avatar
            if (StringKit.isNotEmpty(item.my_avatar_name)) {
                // The label, its icon and the divider line are shown or hidden together, so a row
                // has either all three or none.
                textView_to.setVisibility(View.VISIBLE);
                imageView_to.setVisibility(View.VISIBLE);
                imageView_line.setVisibility(View.VISIBLE);
                textView_to.setText(item.my_avatar_name);
            } else {
                textView_to.setVisibility(View.GONE);
                imageView_to.setVisibility(View.GONE);
                imageView_line.setVisibility(View.GONE);
            }

            // Cancelling any pending load on this ImageView first keeps an earlier request from
            // overwriting the image chosen below.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            // A non-empty headIcon URL takes priority over the type; only without one does the
            // type pick a bundled drawable, with default_nor_avatar for any type other than 4 or
            // 5.
            if (StringKit.isNotEmpty(item.headIcon)) {
                ImageLoader.getInstance().displayImage(item.headIcon, imageView);
            } else if (item.type == 4) {
                imageView.setImageResource(R.drawable.default_push_icon);
            } else if (item.type == 5) {
                imageView.setImageResource(R.drawable.main_chatnow_remind_icon);
            } else {
                imageView.setImageResource(R.drawable.default_nor_avatar);
            }

            // The group icon is shown only for types 6 and 7 and hidden for every other type.
            if (item.type == 7 ||
                    item.type == 6) {
                groupIcon.setVisibility(View.VISIBLE);
            } else {
                groupIcon.setVisibility(View.GONE);
            }

            // The badge is attached to the body text view; when count is null or empty it is
            // created but no count is set.
            BadgeView badge = new BadgeView(context);
            badge.setTargetView(textView2);
            if (StringKit.isNotEmpty(item.count)) {
                badge.setBadgeCount(Integer.parseInt(item.count));
            }


        }

        return view;
    }

    /**
     * Data holder filled by callers; getView reads only type, my_avatar_name, count, headIcon and
     * text1 to text3, and the id fields are not read in this adapter.
     */
    public static class Item {
        public int type;

        public Long actor_id;
        public Long robot_id;
        public Long lecture_user_id;//讲座编号
        public Long lecture_host_id;//讲师主编号

        public Long player_id;

        public Long my_avatar_id;
        public String my_avatar_name;

        /**
         * Kept as a string and parsed with Integer.parseInt when non-empty, so it must hold
         * decimal digits or parsing throws NumberFormatException, which getView does not catch.
         */
        public String count;
        public String headIcon;
        public String text1;
        public String text2;
        public String text3;
    }
}
