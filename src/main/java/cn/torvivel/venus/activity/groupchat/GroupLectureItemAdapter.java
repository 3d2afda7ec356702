/*
 * Adapter that turns a list of GroupLecture objects into group_chat_list_item rows, reusing views
 * through a ViewHolder kept in each row's tag. Each row shows the avatar, group name, lecturer,
 * group type, member count against capacity, remarks, and a status label mapped from the item's
 * process string. The type field picks one of two status modes: with type 1, every known process
 * only gets a label. In the other mode, a "ready" lecture the user has not joined gets a join
 * label whose click is passed to the registered OnJoinClickListener. setItems stores the list, and
 * with no list the adapter reports zero rows.
 */
package cn.torvivel.venus.activity.groupchat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.GroupLecture;

import com.weldefen.framework.kit.StringKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class GroupLectureItemAdapter extends BaseAdapter {

    private Context context;
    private List<GroupLecture> items;
    /**
     * Only the value 1 changes behaviour in getView; 0 and any other value take the mode that can
     * show the join label.
     */
    private int type = 0;// 0 刚开始试听讲座列表1成功后我的讲座 添加不展示
    /**
     * Called from the join label's click handler with the row's item and position.
     */
    OnJoinClickListener onJoinClickListener;

    public GroupLectureItemAdapter(Context context) {
        this.context = context;
    }

    public GroupLectureItemAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Keeps the caller's list reference and does not itself notify observers.
     */
    public void setItems(List<GroupLecture> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Returns null when no list is set, or when the position is out of range, because the
        // lookup's exception is caught.
        Object o = null;
        try {
            if (items != null) {
                o = items.get(position);
            }
        } catch (Exception e) {
        }
        return o;

    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    public GroupLecture get(int position) {
        return (GroupLecture) getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;

        if (convertView == null) {
            // Inflated without a parent, so layout params from the row's root element are not
            // applied against the ListView.
            convertView = View.inflate(context,
                    R.layout.group_chat_list_item, null);
            vh = new ViewHolder();
            vh.groupNicknameView = (TextView) convertView
                    .findViewById(R.id.group_name_view);
            vh.groupStatusView = (TextView) convertView.findViewById(R.id.group_chat_status);
            vh.groupLecturerView = (TextView) convertView.findViewById(R.id.group_lecturer_view);
            vh.typeTextView = (TextView) convertView.findViewById(R.id.group_type_view);
            vh.groupNum = (TextView) convertView.findViewById(R.id.group_chat_num);
            vh.groupDes = (TextView) convertView.findViewById(R.id.group_des_view);
            vh.groupTypeImg = (ImageView) convertView.findViewById(R.id.group_type_img);
            vh.groupHeadView = (CircleImageView) convertView.findViewById(R.id.group_headView);
            convertView.setTag(vh);
        } else {
            // A reused row still shows the previous item's values until each field is overwritten
            // below.
            vh = (ViewHolder) convertView.getTag();
        }

        final GroupLecture item = get(position);

        // With a null item, a reused row keeps all of its old content.
        if (item != null) {

            // The avatar is reset before the async image load, so a reused row does not show the
            // previous item's picture while loading.
            vh.groupHeadView.setImageResource(R.drawable.default_nor_avatar);

            if (StringKit.isNotEmpty(item.getIcon())) {
                ImageLoader
                        .getInstance()
                        .displayImage(
                                item.getIcon()
                                , vh.groupHeadView);
            } else {
                vh.groupHeadView.setImageResource(R.drawable.default_nor_avatar);
            }

            vh.groupNicknameView.setText(item.getGroupName());

            // a recycled view may still carry the join listener of another item
            vh.groupStatusView.setOnClickListener(null);

            // A process value outside the six handled strings leaves the label text untouched, so
            // a reused row keeps its previous status text.
            String process = item.getProcess();
            // In mode 1 the status is only a label and never gets a click handler.
            if (type == 1) {
                if ("ready".equals(process)) {
                    vh.groupStatusView.setText("待进行");
                } else if ("running".equals(process)) {
                    vh.groupStatusView.setText("进行中");
                } else if ("finished".equals(process)) {
                    vh.groupStatusView.setText("已结束");
                } else if ("cancelled".equals(process)) {
                    vh.groupStatusView.setText("已取消");
                } else if ("waiting".equals(process)) {
                    vh.groupStatusView.setText("审核中");
                } else if ("rearrange".equals(process)) {
                    vh.groupStatusView.setText("未通过");
                }
            } else {
                if ("ready".equals(process)) {
                    // Only a "ready" lecture that has not been joined becomes clickable; all other
                    // states rely on the listener having been cleared above.
                    if (item.isHasJoin()) {
                        vh.groupStatusView.setText("待进行");
                    } else {
                        vh.groupStatusView.setText("加入");
                        // The handler captures the final item and position of this binding; the
                        // next rebinding clears it or replaces it.
                        vh.groupStatusView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onJoinClickListener.onJoinClick(item, position);
                            }
                        });
                    }
                } else if ("running".equals(process)) {
                    vh.groupStatusView.setText("进行中");
                } else if ("finished".equals(process)) {
                    vh.groupStatusView.setText("已结束");
                } else if ("cancelled".equals(process)) {
                    vh.groupStatusView.setText("已取消");
                } else if ("waiting".equals(process)) {
                    vh.groupStatusView.setText("审核中");
                } else if ("rearrange".equals(process)) {
                    vh.groupStatusView.setText("未通过");
                }
            }

            // Without avatar info the lecturer text is not set, so a reused row keeps the previous
            // lecturer.
            if (item.getAvatarInfo() != null) {
                vh.groupLecturerView.setText("讲师: " + item.getAvatarInfo().getName());
            }
            vh.typeTextView.setText(item.getGroupType());

            // For example, count 12 with capacity 50 shows "12/50", and without a limit it shows
            // "12/" followed by the unlimited label.
            if (item.isCapacityLimit()) {
                vh.groupNum.setText(item.getCount() + "/" + item.getCapacity());
            } else {
                vh.groupNum.setText(item.getCount() + "/不限");
            }
            vh.groupDes.setText(item.getGroupRemarks());
        }
        return convertView;
    }

    /**
     * Holds the row's child views so they are looked up once per inflated row rather than on every
     * bind.
     */
    static class ViewHolder {
        TextView groupNicknameView;
        TextView groupLecturerView;
        TextView groupStatusView;
        TextView typeTextView;
        TextView groupNum;
        TextView groupDes;

        ImageView groupTypeImg;
        CircleImageView groupHeadView;

    }

    /**
     * Should be set before any join label is tapped, since the click handler calls it directly.
     */
    public void setOnJoinClickListener(OnJoinClickListener onJoinClickListener) {
        this.onJoinClickListener = onJoinClickListener;
    }

    /**
     * Receives the tapped lecture together with its adapter position.
     */
    public interface OnJoinClickListener {
        void onJoinClick(GroupLecture groupLecture, int position);
    }

}
