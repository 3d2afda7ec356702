/*
 * Shows one web page in a single H5 window. open() passes the address as the "url" extra, and
 * onCreate reads it back before the base activity sets up. Once the base reports its pager ready,
 * one H5Fragment for that address is added, with the back button and title shown.
 */
package cn.torvivel.venus.xzg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * 单窗口H5 Activity
 */
public class H5SinglePageActivity extends H5BaseActivity {
    private static final String tag = H5SinglePageActivity.class.getName();

    private String url;

    public static void open(Context context, String url) {
        Intent intent = new Intent(context, H5SinglePageActivity.class);
        intent.putExtra("url", url);
        // Starting an activity from a context that is not an activity, such as the application,
        // needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // url is set before super.onCreate runs, so it is already in place for any callback the
        // base makes from there.
        url = getIntent().getStringExtra("url");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onH5HeaderReady(ViewGroup header, HeaderParams headerParams) {
        headerParams.showBack = true;
        headerParams.showTitle = true;
    }

    @Override
    protected void onH5ViewPagerReady() {
        H5Fragment h5Fragment = H5Fragment.newInstance(url);
        this.addH5Fragment(h5Fragment);
    }

}
