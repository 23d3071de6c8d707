/*
 * Shows an https page, passed as the extra_url string, in a WebView that fills a rounded, dimmed
 * window covering 92% of the screen width and 88% of its height, with a round close button in the
 * top end corner. http and https links stay inside the WebView, and other schemes go to the system
 * as a view intent. Back walks the page history and then finishes, and a tap outside also
 * finishes. onDestroy destroys the WebView and clears the field that the back handler checks.
 */
package top.ai.eanagent;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Created in onCreate and destroyed and nulled in onDestroy; it stays null when onCreate
     * finishes early.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("extra_url");
        if (url == null || !url.startsWith("https://")) {
            finish();
            return;
        }

        // Scale from dp to pixels; at density 2.0 the 32 dp button is 64 px, its 10 dp margin 20
        // px and the 16 dp corner radius 32 px.
        float dp = getResources().getDisplayMetrics().density;

        // 容器
        FrameLayout container = new FrameLayout(this);

        // WebView
        webView = new WebView(this);
        final WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setTextZoom(100);
        // setForceDark exists only from API 29 (Q), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ws.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString();
                // http(s) 链接在 WebView 内加载，避免跳浏览器
                if (u.startsWith("https://") || u.startsWith("http://")) {
                    // Returning false lets the WebView load the link itself; links after the first
                    // page may be plain http even though the starting URL must be https.
                    return false;
                }
                // 非 http(s) 协议（tel:, mailto: 等）交给系统处理
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
                } catch (Exception ignored) {}
                // true stops the WebView from loading the link whether or not an app handled it,
                // and a missing handler is ignored.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        container.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 右上角关闭按钮
        TextView closeBtn = new TextView(this);
        closeBtn.setText("✕");
        closeBtn.setTextSize(14);
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setGravity(Gravity.CENTER);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.OVAL);
        btnBg.setColor(0xA0111827); // 半透明深灰
        closeBtn.setBackground(btnBg);
        closeBtn.setElevation(8 * dp);
        closeBtn.setOnClickListener(this::onCloseClick);
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                (int)(32 * dp), (int)(32 * dp), Gravity.TOP | Gravity.END);
        int margin = (int)(10 * dp);
        btnLp.setMargins(0, margin, margin, 0);
        container.addView(closeBtn, btnLp);

        setContentView(container);

        // 圆角背景
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(16 * dp);
        container.setBackground(bg);
        // Clipping to the background's outline trims the WebView to the rounded corners.
        container.setClipToOutline(true);

        // 窗口尺寸
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // On a 1080×2400 screen this gives 993×2112 pixels (1080·0.92 = 993.6 truncated,
            // 2400·0.88 = 2112).
            wlp.width = (int)(dm.widthPixels * 0.92f);
            wlp.height = (int)(dm.heightPixels * 0.88f);
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // 点空白区域关闭
        setFinishOnTouchOutside(true);

        // Cookie
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // CookieManager is a process-wide singleton, so accepting cookies applies to every WebView
        // in the app; third-party cookies are enabled for this WebView only.
        cm.setAcceptThirdPartyCookies(webView, true);

        // Loaded only after settings, clients and cookies are set up, so the first request uses
        // them.
        webView.loadUrl(url);

        // 返回键
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Checks for null because onDestroy clears the field.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    private void onCloseClick(View v) { finish(); }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Nulling after destroy keeps the back handler from touching a destroyed WebView.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
