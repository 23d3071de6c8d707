/*
 * Capacitor bridge activity that registers the app's native plugins, clears the WebView cache,
 * history and cookies on every creation, draws edge to edge behind transparent system bars, and
 * exposes two JavaScript objects to the page. Bar appearance comes from darkMode and
 * pendingStatusColor: the system night mode sets them until the page calls a bridge method, after
 * which barsOverridden keeps the page's choice through configuration and focus changes. Window
 * insets reach the page as CSS custom properties in dp. Missing runtime permissions are requested
 * at start and each result is reported to window.onNativePermissionResult. Audio is routed to the
 * speaker at start and on request.
 */
package top.ai.eanagent;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.capacitorjs.plugins.app.AppPlugin;
import com.capacitorjs.plugins.screenorientation.ScreenOrientationPlugin;
import com.getcapacitor.BridgeActivity;

import ee.talteza.plugin.capacitor_wechat.WechatPlugin;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import top.ai.eanagent.recorder.AudioRecorderPlugin;
import top.ai.eanagent.recorder.BackgroundAudioRecorderPlugin;

public class MainActivity extends BridgeActivity {

    /**
     * True turns light bar appearance off, giving light icons; false gives dark icons.
     */
    private boolean darkMode = false;
    /**
     * Only ever set to true here, so after the first bridge call the system theme no longer drives
     * the bars.
     */
    private boolean barsOverridden = false;
    /**
     * Color string painted as the decor view background behind the transparent bars; once set it
     * is replaced but never cleared back to null.
     */
    private String pendingStatusColor = null;

    /**
     * Page-facing methods run on a WebView thread, so each posts its work with runOnUiThread
     * before touching the window.
     */
    public class StatusBarBridge {

        @JavascriptInterface
        public void setStatusBarColor(String color) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    barsOverridden = true;
                    // A null color keeps the earlier color and only reapplies it.
                    if (color != null) {
                        pendingStatusColor = color;
                    }
                    applySystemBarColors();
                }
            });
        }

        @JavascriptInterface
        public void setStatusBarStyle(String style) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    barsOverridden = true;
                    // Only "dark" gives darkMode false and dark icons; any other value, null
                    // included, gives light icons.
                    darkMode = !"dark".equals(style);
                    applySystemBarColors();
                }
            });
        }

        @JavascriptInterface
        public void setSystemBarsAppearance(String statusColor, String style) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    barsOverridden = true;
                    if (statusColor != null) {
                        pendingStatusColor = statusColor;
                    }
                    // Unlike setStatusBarStyle, a style other than "light" or "dark" leaves
                    // darkMode unchanged.
                    if ("light".equals(style)) {
                        darkMode = true;
                    } else if ("dark".equals(style)) {
                        darkMode = false;
                    }
                    applySystemBarColors();
                }
            });
        }

        /**
         * Both bars share the single appearance state and decor background, so these navigation
         * bar methods only forward to the status bar ones.
         */
        @JavascriptInterface
        public void setNavigationBarStyle(String style) {
            setStatusBarStyle(style);
        }

        @JavascriptInterface
        public void setNavigationBarColor(String color) {
            setStatusBarColor(color);
        }
    }

    public class AppBridge {

        @JavascriptInterface
        public void openAppSettings() {
            // Opens this app's own details page in system settings, using its package name as the
            // data URI.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }

        @JavascriptInterface
        public void forceSpeaker() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    configureAudioRouting();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge built there includes them.
        registerPlugin(AudioRecorderPlugin.class);
        registerPlugin(BackgroundAudioRecorderPlugin.class);
        registerPlugin(OneClickLoginPlugin.class);
        registerPlugin(PdfRendererPlugin.class);
        registerPlugin(NlsAsrPlugin.class);
        registerPlugin(InAppBrowserPlugin.class);
        registerPlugin(AppPlugin.class);
        registerPlugin(ScreenOrientationPlugin.class);
        registerPlugin(WechatPlugin.class);
        super.onCreate(savedInstanceState);

        // Any failure while clearing is ignored so startup continues. Cookies are flushed after
        // removal so that removal is also written to storage.
        try {
            WebView cacheWebView = getBridge().getWebView();
            if (cacheWebView != null) {
                cacheWebView.clearCache(true);
                cacheWebView.clearHistory();
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
        } catch (Exception ignored) {
        }

        int sdk = Build.VERSION.SDK_INT;

        // Bars draw their own transparent background instead of the translucent scrim, so the
        // decor color shows through.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        if (sdk >= Build.VERSION_CODES.Q) {
            // On API 29 and later this stops the system adding a contrast scrim behind the
            // navigation bar.
            getWindow().setNavigationBarContrastEnforced(false);
        }

        // Content lays out behind the bars; the inset listener below reports the space they cover.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        updateFromSystemTheme();

        WebView webView = getBridge().getWebView();
        // This static call turns on remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setSaveFormData(false);
        if (sdk >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        WebSettings webSettings = webView.getSettings();
        // Fixed at 100 so the system font scale does not resize page text.
        webSettings.setTextZoom(100);

        if (sdk >= Build.VERSION_CODES.Q) {
            // Stops the WebView darkening pages itself, leaving colors to the page and the bar
            // bridge.
            webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        installChromeClient(webView);

        // These objects appear to page scripts as window.AndroidStatusBar and window.AndroidApp.
        webView.addJavascriptInterface(new StatusBarBridge(), "AndroidStatusBar");
        webView.addJavascriptInterface(new AppBridge(), "AndroidApp");

        installInsetListener(webView);
        configureAudioRouting();
        requestRuntimePermissions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A page override wins; otherwise the night mode is read again, since a theme change
        // arrives here.
        if (barsOverridden) {
            applySystemBarColors();
        } else {
            updateFromSystemTheme();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (barsOverridden) {
                applySystemBarColors();
            } else {
                updateFromSystemTheme();
            }
        }
    }

    private void updateFromSystemTheme() {
        // Masks the night bits; UI_MODE_NIGHT_YES sets darkMode true, while NO or UNDEFINED set
        // false.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        darkMode = (uiMode == Configuration.UI_MODE_NIGHT_YES);
        applySystemBarColors();
    }

    private void applySystemBarColors() {
        // The bars stay transparent on every call; their visible color is the decor background set
        // below.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        if (pendingStatusColor != null) {
            try {
                // An unparsable string such as "red-ish" throws and is ignored, leaving the
                // previous background; "#1A1A1A" paints dark gray.
                int color = Color.parseColor(pendingStatusColor);
                getWindow().getDecorView().setBackgroundColor(color);
            } catch (IllegalArgumentException ignored) {
            }
        }

        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(!darkMode);
        controller.setAppearanceLightNavigationBars(!darkMode);
    }

    private void installInsetListener(WebView webView) {
        // Insets are handled on the WebView's parent; with no parent, no listener is installed and
        // the page gets no safe-area values.
        View container = (View) webView.getParent();
        if (container == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> onApplyWindowInsets(v, insets));
        // Requests an immediate dispatch so the page receives values without waiting for a layout
        // change.
        ViewCompat.requestApplyInsets(container);
    }

    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

        // While the keyboard shows, bottom padding equal to its height lifts the WebView above it
        // and the bottom inset is reported as 0. For example, with a 900px keyboard and a 48px
        // bar, padding is 900 and the bottom value is 0; with the keyboard hidden, padding is 0
        // and 48px is reported.
        v.setPadding(0, 0, 0, imeVisible ? ime.bottom : 0);

        injectSafeAreaInsets(
            bars.top,
            bars.right,
            !imeVisible ? bars.bottom : 0,
            bars.left
        );

        // Insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    // Passes the insets to the page as CSS variables, converted to dp
    private void injectSafeAreaInsets(int topPx, int rightPx, int bottomPx, int leftPx) {
        float density = getResources().getDisplayMetrics().density;
        // Pixels are divided by density and rounded, and 24 is added to top only; for example
        // density 2.75 and 88px give 32, so the page sees 56.
        int topDp = Math.round(topPx / density) + 24;
        int rightDp = Math.round(rightPx / density);
        int bottomDp = Math.round(bottomPx / density);
        int leftDp = Math.round(leftPx / density);

        // Locale.US keeps the digits ASCII, and the JavaScript try block swallows errors if the
        // document is not ready.
        String js = String.format(Locale.US,
            "try{var s=document.documentElement.style;"
                + "s.setProperty('--safe-area-inset-top','%dpx');"
                + "s.setProperty('--safe-area-inset-right','%dpx');"
                + "s.setProperty('--safe-area-inset-bottom','%dpx');"
                + "s.setProperty('--safe-area-inset-left','%dpx');}catch(e){}",
            topDp, rightDp, bottomDp, leftDp);

        WebView wv = getBridge().getWebView();
        if (wv != null) {
            wv.evaluateJavascript(js, null);
        }
    }

    private void requestRuntimePermissions() {
        List<String> need = new ArrayList<>();
        // Only permissions not yet granted are collected, and the media permissions used depend on
        // API level. If all are held, no dialog appears and the page gets no callbacks.
        addIfMissingPermission(need, Manifest.permission.RECORD_AUDIO);
        addIfMissingPermission(need, Manifest.permission.CAMERA);

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            addIfMissingPermission(need, Manifest.permission.READ_MEDIA_IMAGES);
            addIfMissingPermission(need, Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            addIfMissingPermission(need, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            addIfMissingPermission(need, Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!need.isEmpty()) {
            // Request code 200 ties this request to the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), 200);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 200) {
            // Each returned permission is reported; a cancelled request gives empty arrays, so
            // nothing is sent.
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                String jsName = mapPermissionName(permissions[i]);
                notifyPermissionResult(jsName, granted);
            }
        }
    }

    private void notifyPermissionResult(String permission, boolean granted) {
        WebView webView = getBridge().getWebView();
        // Builds a call such as onNativePermissionResult('camera',true) that runs only if the page
        // defined that function, posted to the WebView's thread.
        String js = "javascript:if(window.onNativePermissionResult){window.onNativePermissionResult('"
            + permission + "'," + granted + ");}";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private String mapPermissionName(String permission) {
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return "microphone";
        }
        if (Manifest.permission.CAMERA.equals(permission)) {
            return "camera";
        }
        if (Manifest.permission.READ_MEDIA_IMAGES.equals(permission)) {
            return "storage";
        }
        if (Manifest.permission.READ_MEDIA_VIDEO.equals(permission)) {
            return "storage";
        }
        // All three media and storage permissions map to "storage", so on API 33 the page can get
        // "storage" twice, once per media permission.
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            return "storage";
        }
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
            return "notification";
        }
        // Permissions not listed above reach the page under their full system name.
        return permission;
    }

    private void addIfMissingPermission(List<String> list, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            list.add(permission);
        }
    }

    private void configureAudioRouting() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        // Normal mode with speakerphone on sends output to the speaker.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // On API 31 and later the first built-in speaker among the communication devices
                // is also selected; any failure is ignored.
                for (AudioDeviceInfo devInfo : audioManager.getAvailableCommunicationDevices()) {
                    if (devInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        audioManager.setCommunicationDevice(devInfo);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void installChromeClient(WebView webView) {
        // Keeps the client already installed so file chooser requests can still reach it.
        final WebChromeClient original = webView.getWebChromeClient();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Every resource the page asks for is granted, with no prompt.
                    request.grant(request.getResources());
                });
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only the file chooser is forwarded to the earlier client; other callbacks use
                // the WebChromeClient defaults.
                if (original != null) {
                    return original.onShowFileChooser(view, filePathCallback, fileChooserParams);
                }
                return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
            }
        });
    }
}
