/*
 * Lists the current user's discovery items in one of two modes chosen by an intent extra: edit
 * mode shows items not switched on, and enabled mode shows those that are. Tapping an item opens
 * DiscoveryItemDetailActivity, which saves changes straight to the database. onResume queries
 * again, so the list reflects those changes on return. In edit mode the footer button starts a
 * second instance of this activity in enabled mode.
 */
package cn.torvivel.venus.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.domain.orm.Discovery;
import cn.torvivel.venus.util.SessionContext;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DiscoveryOutlineActivity extends BackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Boolean extra; if it is absent or false, the activity is in edit mode.
     */
    private static final String OPTION_SHOW_ENABLED = "option_show_enabled";

    private List<Discovery> data = new ArrayList<>();
    private DiscoveryOutlineAdapter adapter = new DiscoveryOutlineAdapter(data);
    /**
     * Set once in onCreate and used as the value both flags are compared with in the query.
     */
    private boolean showEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_outline);

        View headView = getLayoutInflater().inflate(R.layout.discovery_outline_listview_header, null);
        View footView = getLayoutInflater().inflate(R.layout.discovery_outline_listview_footer, null);
        ListView listView = (ListView) findViewById(R.id.list);
        // Header and footer are added as non-selectable rows; the header shifts the positions that
        // onItemClick receives.
        listView.addHeaderView(headView, null, false);
        listView.addFooterView(footView, null, false);

        Bundle options = getIntent().getExtras();
        if (options != null && options.getBoolean(OPTION_SHOW_ENABLED, false)) {
            setTitle("已开启的功能");
            // INVISIBLE rather than GONE keeps the header's space in the layout.
            headView.setVisibility(View.INVISIBLE);
            listView.removeFooterView(footView);
            showEnabled = true;
        } else {
            setTitle("编辑");
            View btnMore = footView.findViewById(R.id.btn_bottom);
            btnMore.setOnClickListener(this);
        }

        adapter.setContext(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The list is loaded here and again in onResume, so the first display queries twice.
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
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
     * With showEnabled false, a row with enabled null and open false is listed, but a row with
     * enabled true is not. A row with both enabled and open null matches in neither mode. Ids
     * without an icon in DiscoveryConfig are dropped, as in the default list.
     */
    private void refreshDataList() throws SQLException {
        Long userId = SessionContext.getInstance(this).getAccountNO();
        RuntimeExceptionDao<Discovery, Long> dao = getDatabaseHelper().getDiscoveryDao();
        QueryBuilder<Discovery, Long> builder = dao.queryBuilder();
        Where<Discovery, Long> where = builder.where();
        // Falls back to the "open" default when no explicit enabled flag is stored
        where.and(
                where.eq("user_id", userId),
                where.or(where.eq("enabled", showEnabled),
                        where.and(where.isNull("enabled"), where.eq("open", showEnabled)))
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
        data.clear();
        data.addAll(tmp);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, DiscoveryOutlineActivity.class);
        intent.putExtra(OPTION_SHOW_ENABLED, true);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because the list has a header, the position is resolved through the parent's adapter,
        // which counts the header; the adapter field would be off by one.
        Discovery discovery = (Discovery) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, DiscoveryItemDetailActivity.class);
        intent.putExtra("discovery", discovery);
        startActivity(intent);
    }
}
