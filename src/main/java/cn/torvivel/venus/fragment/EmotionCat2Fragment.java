/*
 * Shows a list of articles fetched as a JSON array from the URL in the fragment arguments, and
 * opens a browser activity for the tapped row. onAttach stores the application context.
 * onCreateView then builds the shared items list and adapter, reads the arguments and starts the
 * first fetch, so the context must already be set when the adapter and request queue use it. The
 * Volley callback appends one item per array element to the same list the adapter wraps. A post
 * button opens a posting screen for a result, and a successful result clears the list and fetches
 * it again.
 */
package cn.torvivel.venus.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.EmotionBrowserActivity;
import cn.torvivel.venus.activity.EmotionPostActivity;
import cn.torvivel.venus.adapter.EmotionCat2ListAdapter;
import cn.torvivel.venus.util.SessionContext;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmotionCat2Fragment extends Fragment implements AdapterView.OnItemClickListener {
    private final String tag = getClass().getName();
    private Context context;

    private EmotionCat2ListAdapter adapter;

    private Button mPostBtn;

    private List<EmotionCat2ListAdapter.EmotionCat2Item> items;
    private String url;
    private String title;
    private String majorCategory;
    private String minorCategory;

    /**
     * Request code for the posting screen; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    private int REQUEST_NEW_POST = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs asynchronously, and the listener only appends to items, so a fresh load needs the list
     * cleared first, as onActivityResult does.
     */
    private void pullData(String url) {
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                int count = response.length();
                for (int i = 0; i < count; i++) {
                    JSONObject obj = response.optJSONObject(i);
                    EmotionCat2ListAdapter.EmotionCat2Item item = new EmotionCat2ListAdapter.EmotionCat2Item();
                    // The item is added before its fields are filled; this works because the
                    // adapter holds the same list object and is only notified after the fields are
                    // set.
                    items.add(item);
                    item.setId(obj.optString("articleId"));
                    item.setTime(obj.optString("createTime"));
                    item.setTitle(obj.optString("title"));
                    item.setPic(obj.optString("picture"));
                    item.setContent(obj.optString("content"));
                    item.setCommentCount(obj.optString("commentCount"));
                    item.setLikeCount(obj.optString("supportCount"));
                    // The session token is appended as a query parameter, so a local_url of "/a/1"
                    // becomes "/a/1?token=" plus the token; a missing local_url gives optString's
                    // empty string, leaving just the query part.
                    String url = obj.optString("local_url") + "?token=" + SessionContext.getInstance(context).getToken();
                    item.setUrl(url);
                    // Notified once per element, so a 5-element array triggers 5 refreshes.
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "VolleyError", error);
            }
        });
        // Volley's retry policy: a 2500 ms first timeout, up to 3 retries, and each retry adds
        // timeout times 2.0, giving 7500, 22500 and then 67500 ms.
        request.setTag(this)
                .setRetryPolicy(new DefaultRetryPolicy(2500, 3, 2.0F));
        request.setShouldCache(true);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emotion_cat2, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        // A new list on every view creation, so a recreated view starts empty and fetches again.
        items = new ArrayList<EmotionCat2ListAdapter.EmotionCat2Item>();
        adapter = new EmotionCat2ListAdapter(context, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Arguments are required; they are read with no null check, and "url" feeds both the first
        // fetch and the reload after posting.
        Bundle args = getArguments();
        url = args.getString("url");
        title = args.getString(".emotion_title");
        majorCategory = args.getString(".emotion_cat1");
        minorCategory = args.getString(".emotion_cat2");
        mPostBtn = (Button) view.findViewById(R.id.news_bottom_btn);
        mPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EmotionPostActivity.class);
                intent.putExtra(".emotion_cat1", majorCategory);
                intent.putExtra(".emotion_cat2", minorCategory);
                // Started from the fragment rather than the activity, so the result is delivered
                // to this fragment's onActivityResult.
                startActivityForResult(intent,REQUEST_NEW_POST);
            }
        });
        pullData(url);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the application context, which outlives the activity; the adapter, SessionContext
        // and the Volley queue all use it.
        context = activity.getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_NEW_POST) && (resultCode == Activity.RESULT_OK)) {
            // a new post was published: reload the list from scratch
            items.clear();
            adapter.notifyDataSetChanged();
            pullData(url);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is used directly as the adapter index, so the row order matches the
        // order of the response array.
        EmotionCat2ListAdapter.EmotionCat2Item item = adapter.get(position);
        Intent intent = new Intent(getActivity().getApplicationContext(),EmotionBrowserActivity.class);
        intent.putExtra("url", item.getUrl());
        intent.putExtra(".emotion_title",title);
        startActivity(intent);

    }
}
