/*
 * Base list adapter over an optional List: the count, item lookup and ids come from the list, and
 * subclasses supply the views. Context and data can be given in any constructor combination or
 * left null.
 */
package cn.torvivel.venus.xzg;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表Adapter基类, 数据为 List&lt;T&gt;
 */
public abstract class XZGBaseAdapter<T> extends BaseAdapter {

    protected Context context;

    protected List<T> data;

    public XZGBaseAdapter() {
    }

    public XZGBaseAdapter(Context context) {
        this.context = context;
    }

    public XZGBaseAdapter(List<T> data) {
        this.data = data;
    }

    public XZGBaseAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows nothing instead of failing.
        return data != null ? data.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted or removed before it.
        return position;
    }
}
