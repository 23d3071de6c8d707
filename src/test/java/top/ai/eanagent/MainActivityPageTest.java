/*
 * Tests what the page can reach in MainActivity: the StatusBarBridge and AppBridge JavaScript
 * interfaces, bars that follow the system theme, permission results reported through injected
 * script, window insets turned into CSS variables, keyboard padding, and the chrome client's
 * permission grants and file chooser. Each test starts a fresh app and keeps its controller,
 * activity and WebView in fields, so that helpers can trigger configuration changes and read back
 * evaluated scripts.
 */
package top.ai.eanagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPageTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        controller = PageCalls.startApp();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Reads back how the window's bars currently look.
     */
    private WindowInsetsControllerCompat bars() {
        return new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
    }

    private int decorColor() {
        // Bar colours are checked through the decor view's background, which the bridge paints as
        // a ColorDrawable.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    private void switchToNight() {
        // Adds the night qualifier and pushes a configuration change through the activity, as a
        // system theme switch would.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
    }

    private String lastScript() {
        // Scripts are posted to the main looper; idling runs them before the last evaluated one is
        // read.
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void statusBarCallsPaintTheDecorAndPickIconStyle() {
        MainActivity.StatusBarBridge page = activity.new StatusBarBridge();
        page.setStatusBarColor("#112233");
        // "#112233" becomes the opaque colour 0xFF112233. An unparsable string leaves the colour
        // as it was and does not throw.
        assertEquals(0xFF112233, decorColor());
        page.setStatusBarColor("not a colour");
        assertEquals(0xFF112233, decorColor());

        // The style "dark" turns light-appearance status bars on, and "light" turns them off.
        page.setStatusBarStyle("dark");
        assertTrue(bars().isAppearanceLightStatusBars());
        page.setStatusBarStyle("light");
        assertFalse(bars().isAppearanceLightStatusBars());

        // Sets the colour and the style in one call.
        page.setSystemBarsAppearance("#445566", "dark");
        assertEquals(0xFF445566, decorColor());
        assertTrue(bars().isAppearanceLightStatusBars());

        // Both bars paint the same decor background, so the navigation colour replaces the status
        // colour.
        page.setNavigationBarStyle("light");
        page.setNavigationBarColor("#778899");
        assertFalse(bars().isAppearanceLightNavigationBars());
        assertEquals(0xFF778899, decorColor());
    }

    @Test
    public void barsFollowTheSystemThemeUntilThePageSetsThem() {
        // In day mode the bars default to light appearance, and switching to night flips them.
        assertTrue(bars().isAppearanceLightStatusBars());
        switchToNight();
        assertFalse(bars().isAppearanceLightStatusBars());

        // Once the page has picked a style, a night switch and regained focus both keep it, and
        // the style then covers the navigation bar too.
        activity.new StatusBarBridge().setStatusBarStyle("dark");
        switchToNight();
        activity.onWindowFocusChanged(true);
        assertTrue(bars().isAppearanceLightStatusBars());
        assertTrue(bars().isAppearanceLightNavigationBars());
    }

    @Test
    public void appBridgeOpensSettingsAndRoutesAudioToTheSpeaker() {
        MainActivity.AppBridge page = activity.new AppBridge();
        page.openAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen opens for this app, named by a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:top.ai.eanagent"), settings.getData());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // The earpiece is listed first and the speaker second. forceSpeaker must pick the speaker
        // by type, reset the mode to NORMAL and turn speakerphone on.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), speaker));
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(false);
        page.forceSpeaker();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(speaker, audio.getCommunicationDevice());
    }

    @Test
    public void permissionResultsReachThePageByName() {
        // Each Android permission reports under a page-side name; READ_MEDIA_VIDEO reports as
        // "storage".
        String[][] cases = {
            { Manifest.permission.RECORD_AUDIO, "microphone" }, { Manifest.permission.CAMERA, "camera" },
            { Manifest.permission.READ_MEDIA_VIDEO, "storage" }, { Manifest.permission.POST_NOTIFICATIONS, "notification" },
        };
        for (String[] c : cases) {
            // Code 200 is the one startup requests with. Its results call
            // window.onNativePermissionResult(name, granted) on the page.
            activity.onRequestPermissionsResult(200, new String[] { c[0] }, new int[] { PackageManager.PERMISSION_GRANTED });
            assertTrue(lastScript(), lastScript().contains("window.onNativePermissionResult('" + c[1] + "',true)"));
        }
        activity.onRequestPermissionsResult(200, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(lastScript().contains("('camera',false)"));
        String before = lastScript();
        // A result under any other code, here 7, runs no script, so the last script stays the
        // same.
        activity.onRequestPermissionsResult(7, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(before, lastScript());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsReachThePageInDpAndTheKeyboardPadsTheView() {
        View root = (View) webView.getParent();
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(8, 48, 16, 96));
        ViewCompat.dispatchApplyWindowInsets(root, insets.build());
        String css = lastScript();
        assertTrue(css, css.contains("'--safe-area-inset-top','48px'") && css.contains("'--safe-area-inset-right','8px'")
                && css.contains("'--safe-area-inset-bottom','48px'") && css.contains("'--safe-area-inset-left','4px'"));
        // With no keyboard, the root view keeps zero bottom padding.
        assertEquals(0, root.getPaddingBottom());

        // A visible 600-pixel IME inset pads the root by 600 raw pixels, and the bottom safe area
        // becomes 0px.
        insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600)).setVisible(WindowInsetsCompat.Type.ime(), true);
        ViewCompat.dispatchApplyWindowInsets(root, insets.build());
        assertEquals(600, root.getPaddingBottom());
        assertTrue(lastScript().contains("'--safe-area-inset-bottom','0px'"));
    }

    @Test
    public void chromeClientGrantsPermissionsAndHandsTheFileChooserToCapacitor() {
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        String[][] granted = new String[1][];
        // A fake request asking for audio and video capture; grant records what it receives.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
            @Override public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE }; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() {}
        };
        client.onPermissionRequest(request);
        // The grant is posted to the main looper, so the looper is idled first.
        shadowOf(activity.getMainLooper()).idle();
        assertArrayEquals(request.getResources(), granted[0]);

        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "application/pdf" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"); }
        };
        ValueCallback<Uri[]> chosen = uris -> {};
        // true means the client took the chooser. The intent it starts is the one from
        // params.createIntent, keeping the pdf type.
        assertTrue(client.onShowFileChooser(webView, chosen, params));
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    }
}
