/*
 * A base screen for pages built from H5Fragments: a header with a back button and a title above a
 * ViewPager. onCreate builds the header, lets the subclass configure it through onH5HeaderReady
 * and applies the resulting HeaderParams. It then installs the adapter and lets the subclass add
 * pages through onH5ViewPagerReady; addH5Fragment only works from that point on. Fragments can
 * change the title through setH5Title unless the header fixed it, and a child window that returns
 * can have the current page reloaded.
 */
package cn.torvivel.venus.xzg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * H5界面基类: 标题栏(返回按钮、标题, 子类可以往里面添加控件) + 若干 H5Fragment 页
 */
public abstract class H5BaseActivity extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, H5Fragment.OnH5FragmentInteractionListener {

    private static final String tag = H5BaseActivity.class.getName();

    private ViewGroup header;
    private View backView;
    private TextView titleView;

    private ViewPager viewPager;
    private H5PagerAdapter pagerAdapter;
    /**
     * Pages in display order. The adapter reads this list directly, so it should change only
     * through addH5Fragment, which notifies the adapter.
     */
    private final List<H5Fragment> fragments = new ArrayList<H5Fragment>();

    private HeaderParams headerParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.h5_base_activity);

        header = (ViewGroup) findViewById(R.id.h5_header);
        backView = findViewById(R.id.h5_back);
        titleView = (TextView) findViewById(R.id.h5_title);
        viewPager = (ViewPager) findViewById(R.id.h5_view_pager);

        // 标题栏
        headerParams = new HeaderParams();
        // Visibility and a fixed title are applied right after this call. Later, setH5Title
        // consults only h5TitleFixed again.
        onH5HeaderReady(header, headerParams);

        backView.setVisibility(headerParams.showBack ? View.VISIBLE : View.GONE);
        backView.setOnClickListener(this);
        titleView.setVisibility(headerParams.showTitle ? View.VISIBLE : View.GONE);
        // A fixed title is set once, and setH5Title will not overwrite it. A fixed flag with a
        // null title leaves the text untouched and still blocks updates.
        if (headerParams.h5TitleFixed && headerParams.h5Title != null) {
            titleView.setText(headerParams.h5Title);
        }

        // H5页面
        pagerAdapter = new H5PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The activity is its own page listener; its three handlers are empty and can be
        // overridden.
        viewPager.setOnPageChangeListener(this);

        // Runs last, after the adapter exists, because addH5Fragment notifies the adapter.
        onH5ViewPagerReady();
    }

    /**
     * 标题栏已就绪, 子类设置标题栏参数或添加控件
     *
     * @param header       标题栏(RelativeLayout)
     * @param headerParams 标题栏参数
     */
    protected abstract void onH5HeaderReady(ViewGroup header, HeaderParams headerParams);

    /**
     * 页面容器已就绪, 子类通过 addH5Fragment 添加页面
     */
    protected abstract void onH5ViewPagerReady();

    /**
     * 添加一个H5页面
     */
    public void addH5Fragment(H5Fragment fragment) {
        fragments.add(fragment);
        // FragmentPagerAdapter learns of new pages only through this notification. Pages are only
        // appended; no method removes them.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * 显示第 position 个页面
     */
    public void showPage(int position) {
        // Out-of-range positions are ignored rather than passed to the pager.
        if (position >= 0 && position < fragments.size()) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * 由本窗口打开的H5窗口 (H5SinglePageActivityForResult, 请求码100) 通过 NativeApp.closeWindow(true) 关闭时, 刷新当前页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the result carries reload=true; a child closed with RESULT_OK but
        // without that extra leaves the page as it is. The size check covers an empty pager, where
        // getCurrentItem is still 0.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null && data.getBooleanExtra("reload", false)
                && viewPager.getCurrentItem() < fragments.size()) {
            fragments.get(viewPager.getCurrentItem()).reload();
        }
    }

    @Override
    public void setH5Title(String title) {
        // Null titles are ignored, so a page without a title keeps the previous one.
        if (!headerParams.h5TitleFixed && title != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, and here
     * it returns the instance already in the list instead of creating a new one.
     */
    private class H5PagerAdapter extends FragmentPagerAdapter {

        public H5PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
