/*
 * Holds one shared Volley RequestQueue and ImageLoader for the app. getInstance keys the instance
 * on the application context and builds a new one when that context differs. The constructor
 * creates the queue first and then an image loader over it, backed by a small in-memory LRU cache.
 * The queue's HTTP stack rewrites non-ASCII addresses before it connects.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * 全局 Volley 请求队列与图片加载器
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;

    private Context mCtx;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private VolleySingleton(Context context) {
        mCtx = context;
        mRequestQueue = getRequestQueue();
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the cache counts entries, not bytes: at most 20 bitmaps
            // are kept, whatever their size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        // Keeping the application context keeps no activity alive; the fallback covers a context
        // whose getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A reference comparison: a different context replaces the whole instance, queue and image
        // cache included.
        if (mInstance == null || mInstance.mCtx != appContext) {
            mInstance = new VolleySingleton(appContext);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // The constructor's call fills the field, and later calls reuse that queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx, new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    // 与 Android 的 HttpURLConnection 一样，地址里的中文等非 ASCII 字符按 UTF-8 编码后再发出
                    try {
                        // For example, a path /搜索 is sent as /%E6%90%9C%E7%B4%A2.
                        url = new URL(new URI(url.toString()).toASCIIString());
                    } catch (URISyntaxException e) {
                        // 保留原地址
                    }
                    return super.createConnection(url);
                }
            });
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
