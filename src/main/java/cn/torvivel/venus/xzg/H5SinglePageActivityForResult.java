/*
 * Hosts a single H5 page in one fragment and starts it for a result, so the calling activity gets
 * the outcome in onActivityResult under request code 100. The URL comes in through the "url" extra
 * and is read in onCreate before the base setup runs, and the page fragment is added once the base
 * class reports its pager is ready.
 */
package cn.torvivel.venus.xzg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * 单窗口H5 Activity 支持期望回传数据
 */
public class H5SinglePageActivityForResult extends H5BaseActivity {
    private static final String tag = H5SinglePageActivityForResult.class.getName();

    private String url;

    public static void open(Activity activity, String url) {
        Intent intent = new Intent(activity, H5SinglePageActivityForResult.class);
        intent.putExtra("url", url);

        // Callers match the returned result by request code 100.
        activity.startActivityForResult(intent, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The URL is stored before super.onCreate, so it is already set if the base class's setup
        // leads to onH5ViewPagerReady.
        url = getIntent().getStringExtra("url");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onH5HeaderReady(ViewGroup header, HeaderParams headerParams) {
        headerParams.showBack = true;
        headerParams.showTitle = true;
    }

    @Override
    protected final void onH5ViewPagerReady() {
        // The page is built from the URL captured in onCreate; a missing extra leaves it null.
        H5Fragment h5Fragment = H5Fragment.newInstance(url);
        this.addH5Fragment(h5Fragment);
    }

}
