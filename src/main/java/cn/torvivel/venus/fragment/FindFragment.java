/*
 * Builds a discovery screen with five entry rows and a "more" button that drops down a popup. Each
 * row click logs an analytics event and opens either a list activity or an in-app browser, at a
 * URL looked up by key through PropUtils. When the saved "preference_is_custom" flag is true,
 * handleCustom shows or hides four of the rows from a saved blacklist or whitelist; it never
 * changes the coupons row. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy runs handleCustom again whenever the custom-change action arrives, so row visibility
 * can change while the fragment is alive.
 */
package cn.torvivel.venus.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.EmotionActivity;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.util.PropUtils;
import cn.torvivel.venus.util.SessionContext;

import com.weldefen.framework.kit.FileKit;
import com.weldefen.framework.kit.PreferenceKit;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class FindFragment extends Fragment implements View.OnClickListener {

    private final String LogTag = getClass().getName();

    private PopupWindow popupWindow;
    private View anchor;

    /**
     * Attaches an empty arguments bundle; nothing in this class reads values from it.
     */
    public static FindFragment newInstance(){
        FindFragment fragment = new FindFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Kept as a field because unregisterReceiver in onDestroy needs the same instance that
     * onCreate registered.
     */
    private MessageBroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new MessageBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fragment.RECEIVE_CUSTOM_CHANGE_MSG");
        // Registered on the hosting activity, so the receiver lives from onCreate until onDestroy
        // rather than following the view's lifecycle.
        getActivity().registerReceiver(receiver,filter);


    }

    /**
     * Each entry row is paired with its separator image, and handleCustom always changes both
     * together, so no divider is left behind a hidden row.
     */
    private View emotionLayout;
    private ImageView emotionLayoutLine;
    private View xinliLayout;
    private ImageView xinliLayoutLine;
    private View guanzhuLayout;
    private ImageView guanzhuLayoutLine;
    private View testLayout;
    private ImageView testLayoutLine;
    private View couponsLayout;
    private ImageView couponsLayoutLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        emotionLayout = view.findViewById(R.id.qinggan_layout);
        emotionLayoutLine = (ImageView)view.findViewById(R.id.qinggan_layout_line);
        emotionLayout.setOnClickListener(this);
        xinliLayout = view.findViewById(R.id.xinli_layout);
        xinliLayoutLine = (ImageView)view.findViewById(R.id.xinli_layout_line);
        xinliLayout.setOnClickListener(this);
        guanzhuLayout = view.findViewById(R.id.guanzhu_layout);
        guanzhuLayoutLine = (ImageView)view.findViewById(R.id.guanzhu_layout_line);
        guanzhuLayout.setOnClickListener(this);
        testLayout = view.findViewById(R.id.xinli_test_layout);
        testLayoutLine = (ImageView)view.findViewById(R.id.xinli_test_layout_line);
        testLayout.setOnClickListener(this);
        couponsLayout = view.findViewById(R.id.coupons_activity_layout);
        couponsLayoutLine = (ImageView) view.findViewById(R.id.coupons_line);
        couponsLayout.setOnClickListener(this);
        // popup
        anchor = view.findViewById(R.id.top);
        View moreImgBtn = view.findViewById(R.id.more);
        moreImgBtn.setOnClickListener(this);
        // Inflated with no parent because the popup content is not attached to this fragment's
        // view hierarchy.
        View popupView = inflater.inflate(R.layout.popup_window, null);
        // Full screen width, with the height fitted to the popup's content.
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Focusable together with a non-null background lets a touch outside the popup or the back
        // key dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.animation);
        // Defaults to false, so with no saved flag the rows keep the visibility set in the layout.
        boolean isCustom = PreferenceKit.getBoolean(getActivity(), "preference_is_custom",false);
        if(isCustom){
            handleCustom();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; the same activity and receiver instance are used
        // for both calls.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The application context serves the property lookups, the session token and the explicit
        // intents below.
        Context appContext = getActivity().getApplicationContext();
        if (id == R.id.more) {
            popupWindow.showAsDropDown(anchor);
        } else if (id == R.id.qinggan_layout) {
            // The list-style rows pass the raw URL plus a "title" extra to EmotionActivity; for
            // example, the qinggan row looks up key "qinggan" and shows "情感动态".
            String url = PropUtils.getValue(appContext, "qinggan");
            MobclickAgent.onEvent(getActivity(), "discovery_enter_qinggan");
            Intent intent = new Intent(appContext, EmotionActivity.class);
            intent.putExtra("title", "情感动态");
            intent.putExtra("url", url);
            startActivity(intent);
        } else if (id == R.id.xinli_layout) {
            MobclickAgent.onEvent(getActivity(), "discovery_enter_xinlizixun");
            String url = PropUtils.getValue(appContext, "xinli");
            Intent intent = new Intent(appContext, EmotionActivity.class);
            intent.putExtra("title", "心理咨询");
            intent.putExtra("url", url);
            startActivity(intent);
        } else if (id == R.id.guanzhu_layout) {
            MobclickAgent.onEvent(getActivity(), "discovery_enter_meirijujiao");
            String url = PropUtils.getValue(appContext, "guanzhu");
            Intent intent = new Intent(appContext, EmotionActivity.class);
            intent.putExtra("title", "每日聚焦");
            intent.putExtra("url", url);
            startActivity(intent);
        } else if (id == R.id.xinli_test_layout) {
            MobclickAgent.onEvent(getActivity(), "discovery_enter_xinliceshi");
            String url = PropUtils.getValue(appContext, "xinli_test");
            // The browser-style rows append the session token as a query parameter and set
            // ".web_no_title" to true, which the list-style rows do not.
            url += "?token=" + SessionContext.getInstance(appContext).getToken();
            Intent intent = new Intent(appContext, EmotionBrowserActivity.class);
            intent.putExtra("url", url);
            intent.putExtra(".emotion_title", "心理测试");
            intent.putExtra(".web_no_title", true);
            startActivity(intent);
        } else if (id == R.id.coupons_activity_layout) {
            MobclickAgent.onEvent(getActivity(), "discovery_enter_youhuihuodong");
            String url = PropUtils.getValue(appContext, "coupons_activity");
            url += "?token=" + SessionContext.getInstance(appContext).getToken();
            Intent intent = new Intent(appContext, EmotionBrowserActivity.class);
            intent.putExtra("url", url);
            intent.putExtra(".emotion_title", "优惠活动");
            intent.putExtra(".web_no_title", true);
            startActivity(intent);
        }
    }

    /**
     * The blacklist takes precedence: if one is saved, the whitelist is ignored. With a blacklist,
     * a row is hidden only when its code is listed. With a whitelist, a row is shown only when its
     * code is listed. If neither list is saved, nothing changes. Example: whitelist
     * ["QGDT","XLCS"] shows the emotion and test rows and hides the xinli and guanzhu rows.
     */
    private void handleCustom(){
        List<String> customBlackList = (List<String>) FileKit.getObject(getActivity(), "preference_blacklist");
        List<String> customWhiteList = (List<String>) FileKit.getObject(getActivity(), "preference_whitelist");
        // Each code sets visibility in both directions, so running this again after a settings
        // change also brings back rows an earlier run hid.
        if(customBlackList != null){
            if(customBlackList.contains("QGDT")){
                emotionLayout.setVisibility(View.GONE);
                emotionLayoutLine.setVisibility(View.GONE);
            }else{
                emotionLayout.setVisibility(View.VISIBLE);
                emotionLayoutLine.setVisibility(View.VISIBLE);
            }
            if(customBlackList.contains("XLZX")){
                xinliLayout.setVisibility(View.GONE);
                xinliLayoutLine.setVisibility(View.GONE);
            }else{
                xinliLayout.setVisibility(View.VISIBLE);
                xinliLayoutLine.setVisibility(View.VISIBLE);
            }
            if(customBlackList.contains("MRJJ")){
                guanzhuLayout.setVisibility(View.GONE);
                guanzhuLayoutLine.setVisibility(View.GONE);
            }else{
                guanzhuLayout.setVisibility(View.VISIBLE);
                guanzhuLayoutLine.setVisibility(View.VISIBLE);
            }
            if(customBlackList.contains("XLCS")){
                testLayout.setVisibility(View.GONE);
                testLayoutLine.setVisibility(View.GONE);
            }else{
                testLayout.setVisibility(View.VISIBLE);
                testLayoutLine.setVisibility(View.VISIBLE);
            }
        }else if(customWhiteList != null){
            if(customWhiteList.contains("QGDT")){
                emotionLayout.setVisibility(View.VISIBLE);
                emotionLayoutLine.setVisibility(View.VISIBLE);
            }else{
                emotionLayout.setVisibility(View.GONE);
                emotionLayoutLine.setVisibility(View.GONE);
            }
            if(customWhiteList.contains("XLZX")){
                xinliLayout.setVisibility(View.VISIBLE);
                xinliLayoutLine.setVisibility(View.VISIBLE);
            }else{
                xinliLayout.setVisibility(View.GONE);
                xinliLayoutLine.setVisibility(View.GONE);
            }
            if(customWhiteList.contains("MRJJ")){
                guanzhuLayout.setVisibility(View.VISIBLE);
                guanzhuLayoutLine.setVisibility(View.VISIBLE);
            }else{
                guanzhuLayout.setVisibility(View.GONE);
                guanzhuLayoutLine.setVisibility(View.GONE);
            }
            if(customWhiteList.contains("XLCS")){
                testLayout.setVisibility(View.VISIBLE);
                testLayoutLine.setVisibility(View.VISIBLE);
            }else{
                testLayout.setVisibility(View.GONE);
                testLayoutLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An inner class, so it can call the enclosing fragment's handleCustom directly.
     */
    private class MessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only admits this action, so the check is repeated here and any other
            // intent is ignored.
            if ("fragment.RECEIVE_CUSTOM_CHANGE_MSG".equals(action)) {
                handleCustom();
            }
        }
    }
}
