/*
 * Makes synchronous HTTP calls through Apache HttpClient. Each request gets a fresh
 * DefaultHttpClient with a 15 s connect timeout, a 30 s read timeout and a UTF-8 content charset;
 * any extra headers are added, and any exception is logged and turned into a null response. The
 * body-less helpers go straight to execute. The JSON helpers build an application/json
 * StringEntity, from a raw string or from name-value pairs flattened into a JSON object, and pass
 * it through executeWithBody. Callers get the raw HttpResponse and must check the status and read
 * the entity themselves, except in getStringResponse.
 */
package com.weldefen.framework.net;

import com.weldefen.framework.log.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.List;

/**
 * Apache HttpClient 封装，失败时返回 null
 */
public class HttpKit {

    private static final String TAG = HttpKit.class.getSimpleName();

    private static final String CHARSET = "UTF-8";
    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Milliseconds: the connection must be made within 15 s, and then each wait for data may last
     * up to 30 s.
     */
    private static final int CONNECTION_TIMEOUT = 15 * 1000;
    private static final int SO_TIMEOUT = 30 * 1000;

    /**
     * A new client per call means requests share no connections or cookies.
     */
    private static DefaultHttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
        HttpProtocolParams.setContentCharset(params, CHARSET);
        return new DefaultHttpClient(params);
    }

    /**
     * Catching Exception covers I/O, protocol and argument errors alike; the log names the method
     * and the URI path, but not the query.
     */
    private static HttpResponse execute(HttpUriRequest request, Header[] headers) {
        try {
            if (headers != null) {
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            return getHttpClient().execute(request);
        } catch (Exception e) {
            Logger.e(TAG, request.getMethod() + " " + request.getURI().getPath() + ": " + e.getMessage(), e);
        }
        return null;
    }

    private static HttpResponse executeWithBody(HttpEntityEnclosingRequestBase request, Header[] headers, String body) {
        try {
            // The body is encoded as UTF-8; a null body throws here, so the call returns null
            // without sending anything.
            StringEntity entity = new StringEntity(body, CHARSET);
            // This replaces the text/plain type that StringEntity sets, so the header reads plain
            // application/json with no charset parameter.
            entity.setContentType(CONTENT_TYPE_JSON);
            request.setEntity(entity);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
            return null;
        }
        return execute(request, headers);
    }

    /**
     * Each value is put as a string, so [(age, "3")] becomes {"age":"3"}; for a duplicate name,
     * the last value wins.
     */
    private static String toJson(List<NameValuePair> params) {
        JSONObject json = new JSONObject();
        try {
            if (params != null) {
                for (NameValuePair pair : params) {
                    json.put(pair.getName(), pair.getValue());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }

    /**
     * GET，状态码 200 时返回响应内容，否则返回 null
     */
    public static String getStringResponse(String url) {
        HttpResponse response = get(url);
        try {
            // For any other status, or no response at all, this returns null and leaves the body
            // unread.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity(), CHARSET);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static HttpResponse get(String url) {
        return execute(new HttpGet(url), null);
    }

    public static HttpResponse post(String url) {
        return execute(new HttpPost(url), null);
    }

    public static HttpResponse post(String url, Header[] headers, HttpEntity entity) {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return execute(post, headers);
    }

    public static HttpResponse put(String url, Header[] headers, HttpEntity entity) {
        HttpPut put = new HttpPut(url);
        put.setEntity(entity);
        return execute(put, headers);
    }

    public static HttpResponse delete(String url) {
        return execute(new HttpDelete(url), null);
    }

    /**
     * POST，参数以 JSON 对象（字符串值）发送
     */
    public static HttpResponse postJson(String url, Header[] headers, List<NameValuePair> params) {
        // null params send an empty object, {}.
        return executeWithBody(new HttpPost(url), headers, toJson(params));
    }

    /**
     * POST，原样发送 body
     */
    public static HttpResponse postJson(String url, Header[] headers, String body) {
        return executeWithBody(new HttpPost(url), headers, body);
    }

    /**
     * PUT，参数以 JSON 对象（字符串值）发送
     */
    public static HttpResponse putJson(String url, Header[] headers, List<NameValuePair> params) {
        return executeWithBody(new HttpPut(url), headers, toJson(params));
    }
}
