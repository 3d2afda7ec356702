/*
 * Shows a fixed list of two news entries built in the constructor, each with a headline, a summary
 * line and a bundled icon. Each getView call inflates a row and fills it from the Item at that
 * position. The url field of each entry is set but not read by this adapter.
 */
package cn.torvivel.venus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;

import java.util.ArrayList;
import java.util.List;

public class SocialListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Item> items;

    public SocialListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // The list is built once here and not changed afterwards, so getCount always returns 2.
        items = new ArrayList<Item>();

        Item item1 = new Item();
        item1.text1 = "手机卖的越来越少 黑莓反倒开始赚钱了";
        item1.text2 = "这是黑莓转向计划的第二个季度。昨天晚上，黑莓发布...";
        item1.src = R.drawable.ic_launcher;
        item1.url = "http://3g.k.sohu.com/t/n43855211";
        items.add(item1);

        Item item2 = new Item();
        item2.text1 = "特斯拉：被中国黄牛骗惨了 3年内实现本土特产";
        item2.text2 = "特斯拉汽车公司CEO埃隆.马斯克27日在接受新华社记者专访时说...";
        item2.src = R.drawable.ic_launcher;
        item2.url = "http://3g.k.sohu.com/t/n43886120";
        items.add(item2);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.social_item, null, false);
        Item item = (Item) getItem(position);

        TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        TextView textView2 = (TextView) view.findViewById(R.id.textView2);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        // getItem never returns null here, since positions come from the fixed two-entry list.
        textView1.setText(item.text1);
        textView2.setText(item.text2);
        imageView.setImageResource(item.src);

        return view;
    }

    /**
     * Item is a non-static inner class, so creating one needs an enclosing adapter instance; src
     * holds a drawable resource id passed straight to setImageResource.
     */
    public class Item {
        public String text1;
        public String text2;
        public String url;
        public int src;
    }
}
