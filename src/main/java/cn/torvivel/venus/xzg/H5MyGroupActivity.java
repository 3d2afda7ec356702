/*
 * Shows two tabs: lectures the user attends and lectures the user gives, each in an H5Fragment
 * with its own token-bearing URL. A radio group added to the inherited header stays in sync with
 * the inherited pager. Checking a radio calls showPage, and a page change checks the matching
 * radio. The order in which fragments are added fixes their indexes at 0 and 1.
 */
package cn.torvivel.venus.xzg;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.torvivel.venus.R;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

public class H5MyGroupActivity extends H5BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String tag = H5MyGroupActivity.class.getName();

    public static void open(H5BaseActivity h5BaseActivity) {
        Intent intent = new Intent(h5BaseActivity, H5MyGroupActivity.class);
        // Started for a result with request code 100, so the result reaches the caller's
        // onActivityResult.
        h5BaseActivity.startActivityForResult(intent, 100);
    }

    private RadioGroup radioGroup;

    @Override
    protected void onH5HeaderReady(ViewGroup header, HeaderParams headerParams) {
        headerParams.showBack = true;
        headerParams.showTitle = false;

        // The header is passed as parent only to create matching layout params; the view is
        // attached by addView below.
        radioGroup = (RadioGroup) getLayoutInflater().inflate(R.layout.my_group_radio_group, header, false);
        radioGroup.setOnCheckedChangeListener(this);
        header.addView(radioGroup);
    }

    @Override
    protected void onH5ViewPagerReady() {
        String url1 = PropUtils.getH5Host(getApplicationContext()).concat("/lecture/getUserLectureList/listener?token=").concat(
                SessionContext.getInstance(getApplicationContext()).getToken());
        String url2 = PropUtils.getH5Host(getApplicationContext()).concat("/lecture/getUserLectureList/lecturer?token=").concat(
                SessionContext.getInstance(getApplicationContext()).getToken());

        H5Fragment page1 = H5Fragment.newInstance(url1);
        H5Fragment page2 = H5Fragment.newInstance(url2);

        // The add order defines the page indexes that onCheckedChanged and onPageSelected rely on:
        // listener list at 0, lecturer list at 1.
        addH5Fragment(page1);
        addH5Fragment(page2);
    }

    @Override
    public void onClick(View v) {
        // Only delegates, so header clicks are handled by the parent.
        super.onClick(v);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.group_top_radio_1) {
            showPage(0);
        } else if (checkedId == R.id.group_top_radio_2) {
            showPage(1);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Any position other than 0 checks the second radio. Checking the radio that is already
        // checked fires no change event, so this does not loop back through onCheckedChanged.
        if (position == 0) {
            radioGroup.check(R.id.group_top_radio_1);
        } else {
            radioGroup.check(R.id.group_top_radio_2);
        }
    }
}
