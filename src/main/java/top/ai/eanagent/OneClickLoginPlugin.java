/*
 * Connects a phone-number authentication SDK to the web layer. init creates the
 * PhoneNumberAuthHelper with a token listener, configures it with appKey or else schemeCode, and
 * resolves without waiting for the environment check. getToken stores its call in pendingCall
 * before requesting a login token; the listener later resolves or rejects that call with the SDK's
 * JSON string and clears the field. prefetch and getToken reject until init has set the helper.
 */
package top.ai.eanagent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;

@CapacitorPlugin(name = "OneClickLogin")
public class OneClickLoginPlugin extends Plugin {

    private static final String TAG = "OneClickLogin";
    /**
     * Null until init succeeds; prefetch and getToken reject while it is null.
     */
    private PhoneNumberAuthHelper helper;
    /**
     * Holds at most one call; a second getToken before the listener fires overwrites it, and only
     * the newer call is settled.
     */
    private PluginCall pendingCall;

    @PluginMethod
    public void init(PluginCall call) {
        // appKey defaults to empty, which sends schemeCode to setAuthSDKInfo instead; when neither
        // is given, the default schemeCode string itself is passed.
        String appKey = call.getString("appKey", "");
        String schemeCode = call.getString("schemeCode", "YOUR_SCHEME_CODE");
        try {
            helper = PhoneNumberAuthHelper.getInstance(getContext(), new TokenResultListener() {
                @Override
                public void onTokenSuccess(String jsonString) {
                    // A result that arrives with no waiting call is dropped.
                    if (pendingCall != null) {
                        JSObject json = new JSObject();
                        json.put("token", jsonString);
                        pendingCall.resolve(json);
                        pendingCall = null;
                    }
                }

                @Override
                public void onTokenFailed(String jsonString) {
                    if (pendingCall != null) {
                        pendingCall.reject(jsonString);
                        pendingCall = null;
                    }
                }
            });
            if (!appKey.isEmpty()) {
                helper.setAuthSDKInfo(appKey);
            } else {
                helper.setAuthSDKInfo(schemeCode);
            }
            // init resolves right after this, without waiting on any outcome of the check.
            helper.checkEnvAvailable(2);
            call.resolve();
        } catch (Exception e) {
            call.reject("SDK 初始化失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void prefetch(PluginCall call) {
        if (helper == null) {
            call.reject("SDK 未初始化");
            return;
        }
        try {
            // Both listener methods are empty, so the outcome is discarded; the call resolves
            // whether or not this throws, so prefetch fails only when init has not run.
            helper.accelerateLoginPage(5000, new PreLoginResultListener() {
                @Override
                public void onTokenSuccess(String vendorName) {}

                @Override
                public void onTokenFailed(String vendorName, String jsonString) {}
            });
            call.resolve();
        } catch (Exception e) {
            call.resolve();
        }
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        if (helper == null) {
            call.reject("SDK 未初始化");
            return;
        }
        try {
            // Stored before the request so the listener can find it; a throw clears it and rejects
            // instead.
            pendingCall = call;
            helper.getLoginToken(getActivity(), 5000);
        } catch (Exception e) {
            pendingCall = null;
            call.reject("获取 Token 失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void hideLoginPage(PluginCall call) {
        if (helper != null) {
            try {
                // Errors are swallowed and the call resolves, even before init.
                helper.quitLoginPage();
            } catch (Exception e) {}
        }
        call.resolve();
    }
}
