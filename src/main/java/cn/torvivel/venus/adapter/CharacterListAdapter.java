/*
 * Shows UserInfo entries as rows of choose_character_item, each with a round head image and a
 * name. The caller sets the list with setmCharacterList. getView loads each head image through the
 * shared Volley ImageLoader and keeps the request handle in the row's ViewHolder. Keeping the
 * handle lets a recycled row cancel its old request before starting a new one.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.UserInfo;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.StringKit;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CharacterListAdapter extends BaseAdapter {

    public final static String TAG = "CharacterListAdapter";
    private Context mContext = null;
    private List<UserInfo> mCharacterList = null;

    public CharacterListAdapter(Context ctx) {
        mContext =ctx;
    }

    public void setmCharacterList(List<UserInfo> characterList) {
        mCharacterList = characterList;
    }

    @Override
    public int getCount() {
        // An unset list gives zero rows, so the ListView never calls getView and the list is
        // non-null whenever getView runs.
        return mCharacterList != null ? mCharacterList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mCharacterList != null ? mCharacterList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.choose_character_item, null);
            vh = new ViewHolder();

            // 头像
            vh.headImg = (CircleImageView) convertView.findViewById(R.id.choose_character_head);
            // 名称
            vh.name = (TextView) convertView.findViewById(R.id.choose_character_name);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // 装配数据
        UserInfo userInfo = mCharacterList.get(position);
        if (userInfo != null) {
            String headPicUrl = userInfo.getHeadIcon();
            // A recycled row may still have a request in flight for another user; cancelling it
            // and clearing the handle stops that response from landing in this view.
            if (vh.imgContainer != null) {
                vh.imgContainer.cancelRequest();
                vh.imgContainer = null;
            }
            if (StringKit.isNotEmpty(headPicUrl)) {
                ImageLoader loader = VolleySingleton.getInstance(mContext).getImageLoader();
                // The listener shows image_loader_default while loading and image_loader_error if
                // the request fails; the returned container is kept for cancellation on reuse.
                vh.imgContainer = loader.get(headPicUrl, ImageLoader.getImageListener(vh.headImg, R.drawable.image_loader_default, R.drawable.image_loader_error));
            } else {
                // No URL means no request is made and imgContainer stays null, so the next reuse
                // has nothing to cancel.
                vh.headImg.setImageResource(R.drawable.image_loader_default);
            }
            vh.name.setText(userInfo.getName());
        }

        return convertView;
    }

    static class ViewHolder {
        CircleImageView headImg;
        TextView name;
        /**
         * Holds the pending Volley request for this row's image, or null when none was started.
         */
        ImageLoader.ImageContainer imgContainer;
    }
}
