/*
 * Reads an HttpResponse body as a UTF-8 string. It returns null when there is no response or no
 * entity, or when the read fails, in which case the failure is logged.
 */
package com.weldefen.framework.net;

import com.weldefen.framework.log.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class ResponseHelper {

    private static final String TAG = ResponseHelper.class.getSimpleName();

    public static String parseString(HttpResponse response) {
        if (response == null || response.getEntity() == null) {
            return null;
        }
        try {
            // UTF-8 is only the fallback: a charset declared by the entity takes precedence.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return null;
    }
}
