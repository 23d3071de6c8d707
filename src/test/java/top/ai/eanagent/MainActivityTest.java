package top.ai.eanagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageRegistersPluginsAndAsksForPermissions() throws Exception {
        MainActivity activity = PageCalls.startApp().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadowWebView = shadowOf(webView);

        assertEquals("https://localhost", shadowWebView.getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("public/index.html"));
        assertNotNull(shadowWebView.getJavascriptInterface("AndroidStatusBar"));
        assertNotNull(shadowWebView.getJavascriptInterface("AndroidApp"));
        assertEquals(100, webView.getSettings().getTextZoom());
        for (String name : Arrays.asList("NlsAsr", "PdfRenderer", "OneClickLogin", "InAppBrowser",
                "AudioRecorder", "BackgroundAudioRecorder", "App", "ScreenOrientation", "Wechat")) {
            // The message carries the plugin's name, so a failure shows which one is missing.
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        PageCalls page = new PageCalls(activity);
        page.call("App", "getInfo", new JSObject());
        assertEquals("top.ai.eanagent", page.resolved().getString("id"));
        page.call("ScreenOrientation", "orientation", new JSObject());
        // The default test display is upright, so the orientation reports "portrait-primary".
        assertEquals("portrait-primary", page.resolved().getString("type"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 200 is the code whose results MainActivityPageTest expects to reach the page.
        assertEquals(200, request.requestCode);
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.POST_NOTIFICATIONS)));
    }
}
