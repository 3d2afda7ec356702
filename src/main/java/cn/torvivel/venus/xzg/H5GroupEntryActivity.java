/*
 * A single-page lecture entry screen that adds a "more" button to the inherited header. The button
 * opens a popup with a link to the user's own lectures and, for role type "7003", a second link to
 * create a lecture. onH5HeaderReady customizes the header and builds the popup once. Clicks on the
 * button and on both popup entries go through onClick, which calls the parent first. Because open
 * launches with single-top and clear-top, a repeat launch reaches onNewIntent, which opens the new
 * URL in a separate single-page activity instead of reloading this one.
 */
package cn.torvivel.venus.xzg;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.torvivel.venus.R;
import cn.torvivel.venus.domain.UserInfo;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;
import cn.torvivel.venus.util.Utils;

import com.weldefen.framework.kit.FileKit;

public class H5GroupEntryActivity extends H5SinglePageActivityForResult {

    private static final String tag = H5GroupEntryActivity.class.getName();

    public static void open(Context context, String url) {
        Intent intent = new Intent(context, H5GroupEntryActivity.class);
        // With these flags an existing instance is brought to the top and gets onNewIntent instead
        // of a second copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private ViewGroup header;

    private ImageButton imageButton;
    private View mineAnchor;
    private View newAnchor;
    private PopupWindow popupWindow;

    @Override
    protected void onH5HeaderReady(ViewGroup header, HeaderParams headerParams) {
        this.header = header;

        headerParams.showBack = true;
        headerParams.showTitle = true;
        // The title is fixed to the given string instead of following the page's own title.
        headerParams.h5TitleFixed = true;
        headerParams.h5Title = "讲座";

        imageButton = new ImageButton(this);
        imageButton.setOnClickListener(this);
        imageButton.setImageResource(R.drawable.group_more_icon);

        // setBackground exists from API 16, so older versions keep the default button background.
        if (Build.VERSION.SDK_INT >= 16) {
            imageButton.setBackground(null);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These rules only take effect when header is a RelativeLayout.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageButton.setLayoutParams(layoutParams);

        header.addView(imageButton);

        initPopupWindow();
    }

    @Override
    public void onClick(View v) {
        // The parent's click handling, such as the back button, runs before the checks below.
        super.onClick(v);
        if (v == imageButton) {
            showPopupWindow();
        } else if (v == mineAnchor) {
            Intent intent = new Intent(H5GroupEntryActivity.this, H5MyGroupActivity.class);
            startActivity(intent);
        } else if (v == newAnchor) {
            // The session token is appended as is to the create-lecture path.
            String url = PropUtils.getH5Host(getApplicationContext()).concat("/lecture/create?token=").concat(
                    SessionContext.getInstance(getApplicationContext()).getToken());
            H5SinglePageActivityForResult.open(this, url);
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(H5GroupEntryActivity.this).inflate(R.layout.popup_dialog_right, null);
        mineAnchor = contentView.findViewById(R.id.group_popup_my);
        newAnchor = contentView.findViewById(R.id.group_popup_create);
        View line = contentView.findViewById(R.id.group_popup_line);
        popupWindow = new PopupWindow(H5GroupEntryActivity.this);
        // A background drawable is set so that outside touches can dismiss the popup on older
        // platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The width is one third of the display width; for example, a 1080 px display gives 360
        // px.
        popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth() / 3);
        // The cached user record is looked up under a key suffixed with the current account
        // number.
        UserInfo myUserInfo = (UserInfo) FileKit.getObject(H5GroupEntryActivity.this,
                "preference_local_userinfo" + SessionContext.getInstance(H5GroupEntryActivity.this).getAccountNO());
        // Role "7003" shows both entries and the divider at 80 dp; any other role, or a missing
        // record, shows only "my lectures" at 45 dp.
        if (myUserInfo != null && myUserInfo.getRoleType().equals("7003")) {
            // 我的讲座、创建讲座
            newAnchor.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            popupWindow.setHeight(Utils.dip2px(this, 80));
        } else {
            // 我的讲座
            newAnchor.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            popupWindow.setHeight(Utils.dip2px(this, 45));
        }
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setAnimationStyle(R.style.AnimationPreview);

        mineAnchor.setOnClickListener(this);
        newAnchor.setOnClickListener(this);
    }

    private void showPopupWindow() {
        int x = Utils.dip2px(H5GroupEntryActivity.this, 26);
        int y = getWindowManager().getDefaultDisplay().getWidth() / 50;
        int pX = imageButton.getBottom() + x;
        // The third argument, y, is the horizontal offset from the right edge (display width / 50,
        // so 21 px on a 1080 px display). The fourth, pX, is the vertical offset: the button's
        // bottom plus 26 dp.
        popupWindow.showAtLocation(header, Gravity.TOP | Gravity.RIGHT, y, pX);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent.getStringExtra("url");
        // The new URL is not loaded here; it is opened in a new single-page activity on top of
        // this one.
        H5SinglePageActivityForResult.open(this, url);
    }
}
