package cn.torvivel.venus.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The web views of a screen, and the pages they load as the stand-in serves them (Robolectric's WebView fetches nothing). */
public final class Pages {

    private Pages() {
    }

    /**
     * Walks the view tree depth first, so WebViews come back in layout order. A WebView's own
     * children are not searched. A view that is neither a WebView nor a group yields an empty
     * list.
     */
    static List<WebView> webViews(View view) {
        List<WebView> found = new ArrayList<>();
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(webViews(group.getChildAt(i)));
            }
        }
        return found;
    }

    static WebView webView(Activity activity) {
        // Takes the first WebView in layout order. A screen without one fails here with
        // IndexOutOfBoundsException.
        return webViews(activity.getWindow().getDecorView()).get(0);
    }

    /** GET of a page; fails unless the stand-in answers 200 with an HTML page. */
    public static String get(String url) {
        return get(url, null);
    }

    /** GET of a page with the cookie an earlier page left (none: null). */
    public static String get(String url, String cookie) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            if (cookie != null) {
                http.setRequestProperty("Cookie", cookie);
            }
            // Only a 200 passes. Matching on the prefix lets "text/html; charset=..." through.
            if (http.getResponseCode() != 200 || !http.getContentType().startsWith("text/html")) {
                throw new AssertionError(url + " answered " + http.getResponseCode() + " " + http.getContentType());
            }
            try (InputStream in = http.getInputStream()) {
                // The body is always decoded as UTF-8, whatever charset the response names.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // I/O failures become test failures that keep the URL and the cause.
            throw new AssertionError(url + ": " + e, e);
        }
    }

    /** What a WebView tells its clients while the page it loads arrives. */
    static void arrive(WebView web, String html) {
        // The calls follow a real load: started, full progress, title, finished. Listeners that
        // react to the title or the finish see the page in that order.
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title(html));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** The title of an HTML page. */
    static String title(String html) {
        // 7 is the length of "<title>". For "<title>Hi</title>" that gives indexes 7 to 9, so
        // "Hi". Only the first lowercase pair counts, and a page without one throws.
        return html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
    }
}
