package top.ai.eanagent;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Calls plugin methods as the page would and keeps what each call resolves, rejects or notifies. */
public class PageCalls extends MessageHandler {
    /** One answer to a call: the call, whether it succeeded, and its data or error. */
    public static final class Answer {
        public final PluginCall call;
        public final boolean success;
        public final JSObject data;

        Answer(PluginCall call, boolean success, JSObject data) {
            this.call = call;
            this.success = success;
            this.data = data;
        }

        String message() {
            return data.getString("message");
        }
    }

    public final MainActivity activity;
    private final LinkedBlockingQueue<Answer> answers = new LinkedBlockingQueue<>();

    /** Starts MainActivity as Android does; the device's WebView package is the host's part. */
    public static ActivityController<MainActivity> startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    PageCalls(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
        this.activity = activity;
    }

    public PageCalls() {
        this(startApp().get());
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        PluginResult result = errorResult != null ? errorResult : successResult;
        try {
            answers.add(new Answer(call, errorResult == null,
                    new JSObject(result == null ? "{}" : result.toString())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public PluginCall call(String plugin, String method, JSObject data) throws Exception {
        PluginCall call = new PluginCall(this, plugin, "cb-" + method, method, data);
        activity.getBridge().getPlugin(plugin).invoke(method, call);
        return call;
    }

    public void listen(String plugin, String... events) throws Exception {
        for (String event : events) {
            call(plugin, "addListener", new JSObject().put("eventName", event));
        }
    }

    /** The next answer, running the main looper while a plugin's thread works. */
    public Answer next() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Answer answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        throw new AssertionError("no answer from the plugin");
    }

    /** The next answer, which must be a resolve. */
    public JSObject resolved() throws InterruptedException {
        Answer answer = next();
        if (!answer.success) {
            throw new AssertionError(answer.call.getMethodName() + " rejected: " + answer.message());
        }
        return answer.data;
    }

    /** The message of the next answer, which must be a reject. */
    public String rejected() throws InterruptedException {
        Answer answer = next();
        if (answer.success) {
            throw new AssertionError(answer.call.getMethodName() + " resolved " + answer.data);
        }
        return answer.message();
    }
}
