/*
 * Shows one discovery item passed in as a Serializable extra and lets the user switch it on or
 * off. Pressing the button writes a new enabled flag through the ORMLite DAO. The status text and
 * the button are redrawn only when that update touched a row.
 */
package cn.torvivel.venus.discovery;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.domain.orm.Discovery;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.weldefen.framework.view.MyToast;

public class DiscoveryItemDetailActivity extends BackActivity implements View.OnClickListener {
    private Discovery discovery;
    private TextView tv3;
    private Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_item_detail);
        setTitle("功能详情");

        // DiscoveryOutlineActivity puts the tapped item under this same key; the screen relies on
        // it being present.
        discovery = (Discovery) getIntent().getSerializableExtra("discovery");

        TextView tv1 = (TextView) findViewById(R.id.functionstate_id);
        TextView tv2 = (TextView) findViewById(R.id.function_id);
        ImageView icon = (ImageView) findViewById(R.id.functiondetails_imageview_id);
        tv3 = (TextView) findViewById(R.id.id_enabled);
        btn = (Button) findViewById(R.id.openfunction_button);

        tv1.setText(discovery.getIntroduction());
        tv2.setText(discovery.getLabel());
        icon.setImageResource(DiscoveryConfig.items.get(discovery.getItemId()));
        boolean visible = discovery.isVisible();
        refreshState(visible);
        btn.setOnClickListener(this);
    }

    /**
     * Both branches set the text, the drawable and the button background, so each call fully
     * replaces the previous state.
     */
    private void refreshState(boolean visible) {
        if (visible) {
            tv3.setText("已开启");
            tv3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.enabled, 0, 0, 0);
            btn.setText("关闭");
            btn.setBackgroundResource(R.drawable.btn_bottom_orange);
        } else {
            tv3.setText("已关闭");
            tv3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.disabled, 0, 0, 0);
            btn.setText("开启");
            btn.setBackgroundResource(R.drawable.btn_bottom_green);
        }
    }

    @Override
    public void onClick(View v) {
        // Stores the opposite of what isVisible currently reports; after a successful update the
        // screen is redrawn from isVisible again, not from the value just set.
        discovery.setEnabled(!discovery.isVisible());
        RuntimeExceptionDao<Discovery, Long> dao = getDatabaseHelper().getDiscoveryDao();
        int rowsUpdated = dao.update(discovery);
        // Zero rows means the update matched no stored row, so the screen keeps its old state and
        // only a toast is shown.
        if (rowsUpdated == 0) {
            MyToast.show("设置出错了~");
        } else {
            refreshState(discovery.isVisible());
        }
    }
}
