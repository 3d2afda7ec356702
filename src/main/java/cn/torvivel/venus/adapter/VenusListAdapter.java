/*
 * Binds Lover records to friend-list rows that show a round avatar, nickname, an online-status
 * icon, a character line and a gender icon, plus a robot marker for type 1. Rows reuse convertView
 * through a ViewHolder stored as its tag, and each bind sets the views from the record at that
 * position. The list comes from the three-argument constructor or from setItems; the context-only
 * constructor leaves the list null, so that adapter counts zero rows until setItems is called.
 * getView inflates through View.inflate, so it works with either constructor.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.pojo.Lover;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class VenusListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ListView swipeListView;

    private List<Lover> items;

    public VenusListAdapter(Context context, ListView swipeListView, List<Lover> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.swipeListView = swipeListView;
        this.items = items;
    }

    public VenusListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept by reference; getCount and getItem read it on every call.
     */
    public void setItems(List<Lover> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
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
        final ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.venus_list_item,
                    null);
            vh = new ViewHolder();

            vh.nicknameView = (TextView) convertView.findViewById(R.id.nicknameView);
            vh.statusView = (ImageView) convertView.findViewById(R.id.statusView);
            vh.robotView = (ImageView) convertView.findViewById(R.id.robot_img);
            vh.characterView = (TextView) convertView.findViewById(R.id.characterView);
            vh.typeView = (ImageView) convertView.findViewById(R.id.type);
            vh.headView = (CircleImageView) convertView.findViewById(R.id.headView);


            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // get returns null for a null list, and the null check below then leaves the row's views
        // as they were.
        Lover item = get(position);
        if (item != null) {

            // A non-empty head URL is loaded; otherwise any pending load on this reused view is
            // cancelled before the default avatar is set, so an earlier row's download cannot
            // replace it.
            if (StringKit.isNotEmpty(item.head)) {
                ImageLoader.getInstance().displayImage(item.head, vh.headView);
            } else {
                ImageLoader.getInstance().cancelDisplayTask(vh.headView);
                vh.headView.setImageResource(R.drawable.default_nor_avatar);
            }

            vh.nicknameView.setText(item.name);
            // Statuses 4 and 5 show the offline icon; status 1 and every other value show the
            // online icon.
            if (item.status == 5
                    || item.status == 4) {//offline
                vh.statusView.setImageResource(R.drawable.friend_icon_not_online);

            } else if (item.status == 1) {//online
                vh.statusView.setImageResource(R.drawable.friend_icon_online);
            } else {
                vh.statusView.setImageResource(R.drawable.friend_icon_online);
            }

            vh.characterView.setText(item.character);

            //陪你型
            if (item.getType() == 2) {

                // Gender "男" picks find_ic_avatar, "女" find_ic_avatar_women, and any other value,
                // null included, the question-mark icon; comparing from the constant side accepts
                // a null gender.
                if ("男".equals(item.gender)) {
                    vh.typeView.setImageResource(R.drawable.find_ic_avatar);
                } else if ("女".equalsIgnoreCase(item.gender)) {
                    vh.typeView.setImageResource(R.drawable.find_ic_avatar_women);
                } else {
                    vh.typeView.setImageResource(R.drawable.friend_ic_wenhao);
                }

                // Type 2 hides the robot marker and type 1 shows it; for any other type neither
                // typeView nor robotView is set in this bind, so a reused row keeps the icons from
                // its previous binding.
                vh.robotView.setVisibility(View.GONE);
            } else if (item.getType() == 1) {
                vh.robotView.setVisibility(View.VISIBLE);
                vh.robotView.setImageResource(R.drawable.find_ic_robot);

                if ("男".equals(item.gender)) {
                    vh.typeView.setImageResource(R.drawable.find_ic_avatar);
                } else if ("女".equalsIgnoreCase(item.gender)) {
                    vh.typeView.setImageResource(R.drawable.find_ic_avatar_women);
                } else {
                    vh.typeView.setImageResource(R.drawable.friend_ic_wenhao);
                }
            }
        }

        return convertView;
    }

    /**
     * Typed form of getItem: returns null when the list is null and throws for an out-of-range
     * position otherwise.
     */
    public Lover get(int position) {
        return (Lover) getItem(position);
    }

    /**
     * Created once per inflated row and stored as its tag, so later binds of that row skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView robotView;
        ImageView typeView;

        ImageView statusView;
        CircleImageView headView;
        TextView nicknameView;
        TextView characterView;

    }
}
