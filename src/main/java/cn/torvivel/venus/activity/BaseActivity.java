/*
 * Base screen holding a lazily opened ORMLite database helper and one reusable, non-cancelable
 * progress dialog. getDatabaseHelper acquires the helper on first use, and onDestroy dismisses the
 * dialog and releases the helper once. showProgress and hideProgress route to the dialog here and
 * are overridden by screens with a title bar.
 */
package cn.torvivel.venus.activity;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import cn.torvivel.venus.toolkit.DatabaseHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * 所有界面的基类（无标题栏）：进度对话框、数据库帮助类
 */
public class BaseActivity extends FragmentActivity {

    public static final String TAG = "Venus";

    private ProgressDialog mProgressDialog;
    private CharSequence mProgressDialogText;

    private DatabaseHelper mDatabaseHelper;

    /**
     * 数据库帮助类，界面销毁时释放
     */
    public DatabaseHelper getDatabaseHelper() {
        // OpenHelperManager counts each getHelper call; the null check keeps this screen at one
        // acquisition, so the single releaseHelper in onDestroy balances it.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    /**
     * 设置进度对话框的提示文字
     */
    public void setProgressDialogText(int resId) {
        mProgressDialogText = getText(resId);
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(mProgressDialogText);
        }
    }

    /**
     * 显示进度对话框
     */
    public void showProgressDialog() {
        // Skipped once the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        // The message is reset on every show and falls back to a default prompt until
        // setProgressDialogText is called.
        mProgressDialog.setMessage(mProgressDialogText != null ? mProgressDialogText : "请稍候...");
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * 隐藏进度对话框
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Exceptions from dismiss are swallowed, so a late hide, for example from a task that
            // ends after the window is gone, does not crash.
            try {
                mProgressDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 显示进度（无标题栏时用进度对话框）
     */
    public void showProgress() {
        showProgressDialog();
    }

    /**
     * 隐藏进度
     */
    public void hideProgress() {
        hideProgressDialog();
    }

    @Override
    protected void onDestroy() {
        // Dismisses before teardown and releases the helper only if getDatabaseHelper opened it.
        hideProgressDialog();
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
        super.onDestroy();
    }
}
