/*
 * Binds a list of UserInfo records to rows that show a round avatar, a nickname, a
 * self-description and a gender icon. The caller passes the list to setItems and then notifies the
 * adapter. Until a list is set, the count is zero and no rows are drawn. getView reuses recycled
 * rows through a ViewHolder kept in each row's tag. Avatars load asynchronously through Volley's
 * shared ImageLoader, with the default avatar shown while loading and on error.
 */
package cn.torvivel.venus.activity.groupchat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.UserInfo;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * @ClassName: LecturePlayerListAdapter
 * @Description: (讲座成员列表适配器)
 */
public class LecturePlayerListAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, read colours and reach the Volley singleton.
     */
    private Context context;
    /**
     * 列表显示项列表
     */
    private List<UserInfo> items;

    public LecturePlayerListAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Keeps the caller's list reference, so edits to that list show up after the caller calls
     * notifyDataSetChanged.
     */
    public void setItems(List<UserInfo> items) {
        this.items = items;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position before setItems
        // has run.
        return items != null ? items.size() : 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // 利用 convertView 过渡对象实现对列表对象更新的快速访问
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.lecture_player_list_item, null);
            holder = new ViewHolder();
            holder.headView = (CircleImageView) convertView.findViewById(R.id.headView);
            holder.nicknameView = (TextView) convertView.findViewById(R.id.nicknameView);
            holder.desView = (TextView) convertView.findViewById(R.id.des_view);
            holder.typeView = (ImageView) convertView.findViewById(R.id.type);
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 为列表项的各显示组件赋值
        UserInfo item = (UserInfo) items.get(position);
        if (item != null) {
            ImageLoader mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
            // The same default drawable is used both as the placeholder and as the error image, so
            // a failed or empty URL still shows an avatar.
            mImageLoader.get(item.getHeadIcon(), ImageLoader.getImageListener(holder.headView, R.drawable.default_nor_avatar, R.drawable.default_nor_avatar));
            holder.nicknameView.setText(item.getName());
            // Every bound field is set on each call, because a recycled row still carries the
            // values of the row it last showed.
            holder.nicknameView.setTextColor(context.getResources().getColor(R.color.black));
            UserInfo.BaseUserInfo baseUserInfo = item.getBaseUserInfo();
            // Without base info the text is cleared instead of left unset, so a recycled row never
            // shows someone else's description.
            if (baseUserInfo != null) {
                holder.desView.setText(baseUserInfo.getSelfdescription());
            } else {
                holder.desView.setText("");
            }
            // Calling equals on the literal keeps a null gender safe. Any value other than the two
            // matched strings, including null, gets the question-mark icon.
            if("男".equals(item.getGender())){
                holder.typeView.setImageResource(R.drawable.find_ic_avatar);
            }else if("女".equalsIgnoreCase(item.getGender())){
                holder.typeView.setImageResource(R.drawable.find_ic_avatar_women);
            }else{
                holder.typeView.setImageResource(R.drawable.friend_ic_wenhao);
            }

        }
        return convertView;
    }

    /**
     * @ClassName: ViewHolder
     * @Description: (Use ViewHolder pattern to improve performance)
     */
    static class ViewHolder {
        /*头像*/
        CircleImageView headView;

        /*昵称*/
        TextView nicknameView;

        /*描述*/
        TextView desView;

        /*性别*/
        ImageView typeView;
    }
}
