/*
 * Forwards list item clicks unchanged to XZGLectureListFragment.onLectureItemClick. Instances come
 * only from the static factories because the constructor is private.
 */
package cn.torvivel.venus.activity.groupchat;

import android.view.View;
import android.widget.AdapterView;

final class XZGLectureItemClickListener implements AdapterView.OnItemClickListener {
    private final XZGLectureListFragment fragment;

    private XZGLectureItemClickListener(XZGLectureListFragment fragment) {
        this.fragment = fragment;
    }

    private static AdapterView.OnItemClickListener get(XZGLectureListFragment fragment) {
        return new XZGLectureItemClickListener(fragment);
    }

    public static AdapterView.OnItemClickListener create(XZGLectureListFragment fragment) {
        return new XZGLectureItemClickListener(fragment);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        this.fragment.onLectureItemClick(parent, view, position, id);
    }
}
