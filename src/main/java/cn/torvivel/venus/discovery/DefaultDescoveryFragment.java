/*
 * Shows the current user's switched-on discovery items as a list and opens the matching screen
 * when one is tapped. Rows are read through the ORMLite DAO on view creation, on resume and
 * whenever the page becomes visible. Only rows whose id has an icon in DiscoveryConfig are kept,
 * and they are copied into a list the adapter shares. The more button opens
 * DiscoveryOutlineActivity, where items are switched on or off, and the refresh on resume picks up
 * those changes.
 */
package cn.torvivel.venus.discovery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.EmotionActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.domain.orm.Discovery;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.xzg.H5SinglePageActivityForResult;
import cn.torvivel.venus.xzg.XZGFragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DefaultDescoveryFragment extends XZGFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Shared by reference with the adapter; refreshDataList clears and refills this same instance,
     * so reassigning it would leave the adapter showing the old list.
     */
    private List<Discovery> data = new ArrayList<>();
    /**
     * Built before any context exists, so onAttach supplies the context that getView inflates rows
     * with.
     */
    private DefaultDiscoveryAdapter adapter = new DefaultDiscoveryAdapter(data);

    public static DefaultDescoveryFragment newInstance() {
        DefaultDescoveryFragment fragment = new DefaultDescoveryFragment();

        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        adapter.setContext(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discovery_default, container, false);
        View btnView = view.findViewById(R.id.btn_more);
        btnView.setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        try {
            // Fills data before the adapter is attached, so the first layout already has rows; if
            // the query fails, it is only logged and no adapter is set.
            refreshDataList();

            listView.setAdapter(adapter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a pager the hint can arrive before the fragment is resumed; the isResumed check skips
        // that case, because onResume refreshes anyway.
        if (isVisibleToUser && isResumed()) {
            refreshList();
        }
    }

    private void refreshList() {
        try {
            refreshDataList();
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, matching rows with ids 2, 7 and 4 leave data holding 2 and 4, because 7 has no
     * icon in DiscoveryConfig.items and the adapter could not draw it.
     */
    private void refreshDataList() throws SQLException {
        Long userId = SessionContext.getInstance(getActivity()).getAccountNO();
        RuntimeExceptionDao<Discovery, Long> dao = getDatabaseHelper().getDiscoveryDao();
        QueryBuilder<Discovery, Long> builder = dao.queryBuilder();
        Where<Discovery, Long> where = builder.where();
        // Items of this user that are enabled, or that have no enabled flag but are open by default
        where.and(
                where.eq("user_id", userId),
                where.or(where.eq("enabled", true),
                        where.and(where.isNull("enabled"), where.eq("open", true)))
        );

        List<Discovery> list = builder.query();
        List<Discovery> tmp = new ArrayList<>();
        ListIterator<Discovery> it = list.listIterator();
        while (it.hasNext()) {
            Discovery discovery = it.next();
            Long itemId = discovery.getItemId();
            Integer icon = DiscoveryConfig.items.get(itemId);
            if (icon != null) {
                tmp.add(discovery);
            }
        }
        // Data is only cleared after the query has succeeded, so a SQLException leaves the
        // previous contents on screen.
        data.clear();
        data.addAll(tmp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Discovery discovery = adapter.getItem(position);
        long itemId = discovery.getItemId();
        // Ids match the keys of DiscoveryConfig.items; an id with no branch here is still listed,
        // but tapping it does nothing.
        if (itemId == 3L) {
            // Ids 3, 1 and 4 open EmotionActivity with a title and a URL read from app properties
            // by key, logging an analytics event first.
            String url = PropUtils.getValue(getActivity(), "qinggan");
            MobclickAgent.onEvent(getActivity(), "discovery_enter_qinggan");
            Intent intent = new Intent(getActivity(), EmotionActivity.class);
            intent.putExtra("title", "情感动态");
            intent.putExtra("url", url);
            startActivity(intent);
        } else if (itemId == 1L) {
            MobclickAgent.onEvent(getActivity(), "discovery_enter_xinlizixun");
            String url = PropUtils.getValue(getActivity(), "xinli");
            Intent intent = new Intent(getActivity(), EmotionActivity.class);
            intent.putExtra("title", "心理咨询");
            intent.putExtra("url", url);
            startActivity(intent);
        } else if (itemId == 4L) {
            MobclickAgent.onEvent(getActivity(), "discovery_enter_meirijujiao");
            String url = PropUtils.getValue(getActivity(), "guanzhu");
            Intent intent = new Intent(getActivity(), EmotionActivity.class);
            intent.putExtra("title", "每日聚焦");
            intent.putExtra("url", url);
            startActivity(intent);
        } else if (itemId == 2L) {
            MobclickAgent.onEvent(getActivity(), "discovery_enter_xinliceshi");
            // The session token is appended as a query parameter, so a property value base becomes
            // base?token=T; the .web_no_title extra is set to true.
            String url = PropUtils.getValue(getActivity(), "xinli_test") + "?token="
                    + SessionContext.getInstance(getActivity()).getToken();
            Intent intent = new Intent(getActivity(), EmotionBrowserActivity.class);
            intent.putExtra("url", url);
            intent.putExtra(".emotion_title", "心理测试");
            intent.putExtra(".web_no_title", true);
            startActivity(intent);
        } else if (itemId == 5L) {
            MobclickAgent.onEvent(getActivity(), "discovery_enter_youhuihuodong");
            String url = PropUtils.getValue(getActivity(), "coupons_activity") + "?token="
                    + SessionContext.getInstance(getActivity()).getToken();
            Intent intent = new Intent(getActivity(), EmotionBrowserActivity.class);
            intent.putExtra("url", url);
            intent.putExtra(".emotion_title", "优惠活动");
            intent.putExtra(".web_no_title", true);
            startActivity(intent);
        } else if (itemId == 6L){
            // Id 6 builds its URL from the H5 host plus /test/mbti and the token rather than from
            // a property key, and it sends no analytics event.
            String url = PropUtils.getH5Host(getActivity()).concat("/test/mbti?token=")
                    .concat(SessionContext.getInstance(getActivity()).getToken());
            H5SinglePageActivityForResult.open(getActivity(), url);
        }

    }

    @Override
    public void onClick(View v) {
        // Starts the outline without its show-enabled extra, which puts it in edit mode.
        Intent intent = new Intent(getActivity(), DiscoveryOutlineActivity.class);
        startActivity(intent);
    }
}
