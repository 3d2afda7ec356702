/*
 * String helpers: a blank test that treats null and whitespace-only strings as empty, and
 * conversions between streams and strings, both in UTF-8.
 */
package com.weldefen.framework.kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class StringKit {

    public static boolean isEmpty(String str) {
        // trim drops leading and trailing spaces and control characters, so " " and "\n" both
        // count as empty.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String stream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Reads to the end of the stream and leaves the stream open for the caller.
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        // Decoding once at the end keeps intact any multibyte characters split across 4096-byte
        // reads.
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    public static InputStream string2Stream(String str) throws UnsupportedEncodingException {
        // A null string gives null, not an empty stream.
        if (str == null) {
            return null;
        }
        return new ByteArrayInputStream(str.getBytes("UTF-8"));
    }
}
