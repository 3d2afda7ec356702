/*
 * Volley request that sends a string body with any method and parses the response as a JSON array.
 * It decodes with the charset from the response headers and keeps the cache headers for the
 * result.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;

/**
 * 带字符串请求体（可用于 PUT/POST）、返回 JSONArray 的请求
 */
public class VenusJsonArrayRequest extends JsonRequest<JSONArray> {

    public VenusJsonArrayRequest(int method, String url, String requestBody,
                                 Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // Decoding and JSON failures become a ParseError result instead of an exception, so Volley
        // delivers them to the error listener.
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
