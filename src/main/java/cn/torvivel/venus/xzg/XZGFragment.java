/*
 * Fragment base that takes an ORMLite DatabaseHelper from OpenHelperManager on first use and
 * releases it in onDestroy, so each acquire is matched by one release.
 */
package cn.torvivel.venus.xzg;

import android.support.v4.app.Fragment;

import cn.torvivel.venus.toolkit.DatabaseHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Fragment基类, 提供数据库帮助类
 */
public class XZGFragment extends Fragment {

    private DatabaseHelper databaseHelper;

    public final DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            // Needs the fragment attached, since getActivity supplies the context.
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only if the helper was acquired, which keeps OpenHelperManager's usage count
        // balanced; clearing the field lets a later call acquire it again.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
