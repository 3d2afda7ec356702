/*
 * Gives page scripts a toast and page navigation by id, using only a Context. The id
 * "group_entrance" opens the lecture home in H5GroupEntryActivity, with the current session token
 * added as a query parameter.
 */
package cn.torvivel.venus.xzg;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

public class H5NativeEntranceInterface {

    /**
     * Protected so that subclasses can use the same context.
     */
    protected Context context;

    public H5NativeEntranceInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void show(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void gotoPage(String id) {
        String token = SessionContext.getInstance(context).getToken();
        // Only "group_entrance" is handled; any other id is ignored.
        switch (id) {
            case "group_entrance":
                H5GroupEntryActivity.open(context,
                        PropUtils.getH5Host(context).concat("/lecture/home?token=").concat(token));
                break;
            default:
                break;
        }
    }
}
