/*
 * Covers the InAppBrowser plugin and the WebViewActivity it starts. open rejects a non-https URL
 * and otherwise launches the activity with the URL in "extra_url". The activity loads that URL
 * into a WebView inside a rounded container and sizes its window to 92% by 88% of the display,
 * with the background dimmed. It also switches cookies on. http navigation stays in the WebView,
 * while a tel: link goes to an outside activity. A touch outside the window, back with no history,
 * and the close button each close the browser, and a missing or non-https URL closes it during
 * setup.
 */
package top.ai.eanagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
    private static final String URL = "https://example.com/terms";

    /**
     * Builds the activity from the same intent the plugin starts and runs it through create, start
     * and resume.
     */
    private static WebViewActivity browse(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("extra_url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static ViewGroup container(WebViewActivity activity) {
        // The first child of the content frame is the container. Its child 0 is the WebView and
        // child 1 is the close button, as the tests use them.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A main-frame GET made by a gesture. Only the URL changes between calls to
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void openStartsTheBrowserForHttpsOnly() throws Exception {
        PageCalls page = new PageCalls();
        page.call("InAppBrowser", "open", new JSObject().put("url", "http://example.com"));
        // A well-formed http URL is still refused: only https passes.
        assertEquals("invalid url", page.rejected());
        page.call("InAppBrowser", "open", new JSObject().put("url", URL));
        page.resolved();
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(URL, started.getStringExtra("extra_url"));
    }

    @Test
    public void browserShowsTheUrlInARoundedDimmedWindow() {
        CookieManager.getInstance().setAcceptCookie(false);
        WebViewActivity activity = browse(URL);
        ViewGroup container = container(activity);
        WebView webView = (WebView) container.getChildAt(0);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(container.getClipToOutline());
        assertTrue(CookieManager.getInstance().acceptCookie());

        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // For example, a 1080x1920 display gives a 993x1689 window, because (int)(1080*0.92f) is
        // 993 and (int)(1920*0.88f) is 1689.
        assertEquals((int) (display.widthPixels * 0.92f), window.width);
        assertEquals((int) (display.heightPixels * 0.88f), window.height);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView loads the http page itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://example.com/next")));
        // true means the WebView drops the link, and the activity starts an ACTION_VIEW intent for
        // the tel: URI instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        // An ACTION_UP at (-100,-100) lies outside the window, and it closes the browser.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -100, -100, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksHistoryThenCloses_andCloseButtonCloses() {
        WebViewActivity activity = browse(URL);
        ShadowWebView webView = shadowOf((WebView) container(activity).getChildAt(0));
        // While history exists, back calls goBack once and keeps the activity open. Only when no
        // history is left does back finish it.
        webView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        WebViewActivity other = browse(URL);
        container(other).getChildAt(1).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void browserClosesAtOnceWithoutAnHttpsUrl() {
        // An http URL and a missing extra both end the activity during setup, without loading
        // anything.
        assertTrue(browse("http://example.com").isFinishing());
        assertTrue(browse(null).isFinishing());
    }
}
