/*
 * Shows emotion content as swipeable pages under a horizontally scrolling strip of radio-button
 * tabs. The categories come from a JSON array fetched with Volley from the "url" extra. Each array
 * row adds a tab and an EmotionCat2Fragment page built from that row's name, url and category
 * fields. The tabs and the ViewPager stay in step both ways. Checking a tab moves the pager, and
 * selecting a page scrolls the strip to its tab and checks it.
 */
package cn.torvivel.venus.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.torvivel.venus.R;
import cn.torvivel.venus.VenusApplication;
import cn.torvivel.venus.adapter.EmotionViewPagerAdapter;
import cn.torvivel.venus.fragment.EmotionCat2Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.VolleySingleton;
import com.weldefen.framework.kit.RadioGroupHelper;
import com.weldefen.framework.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmotionActivity extends BackActivity {
    private final String tag = this.getClass().getName();
    private String url;
    private String title;
    private ViewPager pager;
    private EmotionViewPagerAdapter adapter;
    private HorizontalScrollView mScrollView;
    private RadioGroup mRadioGroup;

    /**
     * The adapter is given these same list instances, so fragments appended in the response
     * handler reach the pager after notifyDataSetChanged.
     */
    private List<String> titleList = new ArrayList<String>();
    private List<Fragment> fragList = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emotion_activity);
        title=this.getIntent().getStringExtra("title");
        url=this.getIntent().getStringExtra("url");
        setTitle(title);
        initViews();
        requestCategoryItems();
    }

    private void initViews() {
        adapter = new EmotionViewPagerAdapter(getSupportFragmentManager(), titleList, fragList);
        pager = (ViewPager) this.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(onPageChanged);
        mScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        mRadioGroup = (RadioGroup) this.findViewById(R.id.menu);
        mRadioGroup.setOnCheckedChangeListener(onCheckChanged);

    }

    /**
     * Recolors the tabs, then converts the checked view id into a page index with RadioGroupHelper
     * and animates the pager there.
     */
    RadioGroup.OnCheckedChangeListener onCheckChanged = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            setCheckedColor();
            pager.setCurrentItem(RadioGroupHelper.getPosition(mRadioGroup, checkedId), true);
        }

    };

    /**
     * Gives the checked radio button the pink color and every other radio child the gray one.
     * Non-radio children are skipped.
     */
    private void setCheckedColor() {
        if (mRadioGroup != null) {
            int count = mRadioGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = mRadioGroup.getChildAt(i);

                int currentCheckedId = mRadioGroup.getCheckedRadioButtonId();
                if (v instanceof RadioButton) {
                    if (v.getId() == currentCheckedId) {
                        ((RadioButton) v).setTextColor(getResources().getColor(R.color.emotion_tab_pink));
                    } else {
                        ((RadioButton) v).setTextColor(getResources().getColor(R.color.bottom_text_gray));
                    }
                }
            }
        }
    }

    ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            try {
                // 让水平滚动条的位置对齐当前选中的按钮
                RadioButton drawerRadioBtn = RadioGroupHelper.getRadioButton(mRadioGroup, position);
                if (drawerRadioBtn != null) {
                    Logger.d(TAG, String.format("x: %s, y: %s", mScrollView.getScrollX(),
                            mScrollView.getScrollY()));
                    Logger.d(TAG, "x: " + drawerRadioBtn.getLeft());
                    int width = VenusApplication.getDisplayMetrics().widthPixels;
                    int x1 = mScrollView.getScrollX(), x2 = x1 + width;
                    if (drawerRadioBtn.getLeft() < x1) {
                        mScrollView.scrollTo(drawerRadioBtn.getLeft(), 0);
                    } else if (drawerRadioBtn.getRight() > x2) {
                        mScrollView.scrollTo(drawerRadioBtn.getRight() - width, 0);
                    }
                    // Checking the tab fires onCheckChanged, which recolors the tabs and asks the
                    // pager for the page it already shows.
                    mRadioGroup.check(drawerRadioBtn.getId());
                }

            } catch (Exception e) {
                // Any exception while syncing the strip is only logged, so a page change never
                // crashes the activity.
                Logger.e(TAG, "", e);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };


    private void requestCategoryItems() {
        // Each row of the response becomes one tab plus one page, added in array order so tab
        // index and page index match.
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                int count = response.length();
                for (int i = 0; i < count; i++) {
                    JSONObject row = response.optJSONObject(i);
                    String name = row.optString("name");
                    // This local url is the row's own page url and shadows the activity's
                    // category-list url field.
                    String url = row.optString("url");
                    String majorCategory = row.optString("majorCategory");
                    String minorCategory = row.optString("minorCategory");

                    // The layout is inflated without a parent, and only the radio button inside it
                    // is added to the group.
                    RadioButton radio = (RadioButton) getLayoutInflater().inflate(R.layout.news_radio,
                            null).findViewById(R.id.livenew_radio);
                    radio.setText(name);
                    // Ids are offset by 1000 from the row index, so the third row's tab gets id
                    // 1002.
                    radio.setId(i + 1000);
                    mRadioGroup.addView(radio);
                    // Checking the first tab fires onCheckChanged, which colors the tabs and
                    // points the pager at page 0.
                    if (i == 0) {
                        radio.setChecked(true);
                    }

                    EmotionCat2Fragment emotionCat2Fragment=new EmotionCat2Fragment();
                    Bundle bundle=new Bundle();
                    bundle.putString("url",url);
                    bundle.putString(".emotion_title",name);
                    bundle.putString(".emotion_cat1",majorCategory);
                    bundle.putString(".emotion_cat2",minorCategory);
                    emotionCat2Fragment.setArguments(bundle);

                    fragList.add(emotionCat2Fragment);
                    // Notifying after every row lets pages appear as they are added.
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged, and the strip and pager stay empty.
                Log.e(tag, "VolleyError", error);
            }
        });

        // Tagged with the activity so the queue can cancel by that tag. Volley's retry policy
        // starts at 2500 ms, retries 3 times and grows the timeout by twice its current value each
        // time: 2500, 7500, 22500, then 67500 ms.
        request.setTag(this).setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        // Caching is off, so every launch fetches the category list again.
        request.setShouldCache(false);

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

}
