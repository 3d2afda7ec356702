/*
 * Feeds one page of emoji codes to a grid. The constructors copy a slice of the code array.
 * getView then looks each code up in one of three ChatEmoji maps from the FaceConversionUtil
 * singleton, picked by type, and shows that entry's id as the image.
 */
package cn.torvivel.venus.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class EmojiGridItemAdapter
  extends BaseAdapter
{
  private Context mContext;
  private List<String> mList;
  private FaceConversionUtil mUtil = FaceConversionUtil.getInstace();
  /**表情类型：1为猴子大表情，2为房子大表情，其他为小表情*/
  private int type = 0;
  
  /**大表情图的宽高（像素）*/
  private int bigImgDp = 0;


  /**
   * Copies codes from index page*size up to, but not including, page*size+size, and stops at the
   * array end. With 50 codes, page 2 and size 20, it takes indices 40 to 49, which is 10 items. A
   * page past the end gives an empty list.
   */
  public EmojiGridItemAdapter(Context context, String[] emojiCodes, int page, int size)
  {
    this.mContext = context;
    this.mList = new ArrayList();
    int i = page * size;
    int j = size + i;
    while ((i < emojiCodes.length) && (i < j)) {
      this.mList.add(emojiCodes[i]);
      i += 1;
    }
    bigImgDp = Utils.dip2px(mContext, 70);
  }

/**
 * Slices the same way as the other constructor and also sets type.
 */
public EmojiGridItemAdapter(Context context, String[] emojiCodes, int page, int size, int type)
  {
    this.mContext = context;
    this.mList = new ArrayList();
    int i = page * size;
    int j = size + i;
    while ((i < emojiCodes.length) && (i < j)) {
      this.mList.add(emojiCodes[i]);
      i += 1;
    }
    this.type = type;
    bigImgDp = Utils.dip2px(mContext, 70);
  }

  /**
   * Changes only views built by later getView calls.
   */
  public void setType(int type){
	  this.type = type;
  }
  
  public int getCount()
  {
    return this.mList.size();
  }

  public Object getItem(int position)
  {
    return this.mList.get(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  /**
   * Reuses convertView when it is given. Every code in mList must be a key in the map for the
   * current type, since getId is called on the looked-up entry.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View item;
    if (convertView == null) {
      item = View.inflate(this.mContext, R.layout.emoji_image_view, null);
    } else {
       item = convertView;
    }
    ImageView iv = (ImageView)item.findViewById(R.id.emoji_iv);
    // The big types force both sides of the image to bigImgDp before setting the resource. The
    // small branch keeps the layout's own size.
    if(type==1){
    	android.view.ViewGroup.LayoutParams lp = iv.getLayoutParams();
    	lp.height = bigImgDp;
    	lp.width = bigImgDp;
    	iv.setLayoutParams(lp);
    	iv.setImageResource(((ChatEmoji)this.mUtil.getEmojiMonkeyObjs().get(this.mList.get(position))).getId());
    }else if(type==2){
    	android.view.ViewGroup.LayoutParams lp = iv.getLayoutParams();
    	lp.height = bigImgDp;
    	lp.width = bigImgDp;
    	iv.setLayoutParams(lp);
    	iv.setImageResource(((ChatEmoji)this.mUtil.getEmojiHouseObjs().get(this.mList.get(position))).getId());
    }else{
    	iv.setImageResource(((ChatEmoji)this.mUtil.getEmojiObjs().get(this.mList.get(position))).getId());
    }
    return item;
  }
}
