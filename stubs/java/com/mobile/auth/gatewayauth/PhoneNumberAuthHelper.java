package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the phone-number sign-in SDK: a sign-in service is not rebuilt. It answers as
 * a device without a SIM card would, shows no login page, and hands out a token only after a
 * test's own call to {@link #setTokenForTest(String)}. Like the SDK, it answers later, on the main
 * thread.
 */
public class PhoneNumberAuthHelper {
    static final String VENDOR = "none";
    private static final String NO_SIM = result("NO_SIM", "no SIM card");

    private static PhoneNumberAuthHelper instance;
    private static String testToken;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;
    private String authInfo;

    private PhoneNumberAuthHelper() {}

    /** One helper per process; a later call replaces the listener. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    /** Only tests call this: the token that getLoginToken then hands out (null: none). */
    public static synchronized void setTokenForTest(String token) {
        testToken = token;
    }

    public void setAuthSDKInfo(String info) {
        authInfo = info;
    }

    public void checkEnvAvailable(int type) {
        TokenResultListener tokenListener = listener;
        mainThread.post(() -> tokenListener.onTokenFailed(NO_SIM));
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener preLoginListener) {
        mainThread.post(() -> preLoginListener.onTokenFailed(VENDOR, NO_SIM));
    }

    public void getLoginToken(Context context, int timeout) {
        String token;
        synchronized (PhoneNumberAuthHelper.class) {
            token = testToken;
        }
        TokenResultListener tokenListener = listener;
        String info = authInfo;
        mainThread.post(() -> {
            if (info == null || info.isEmpty()) {
                tokenListener.onTokenFailed(result("NO_AUTH_INFO", "auth SDK info not set"));
            } else if (token == null) {
                tokenListener.onTokenFailed(NO_SIM);
            } else {
                try {
                    tokenListener.onTokenSuccess(new JSONObject(result("SUCCESS", "ok")).put("token", token).toString());
                } catch (JSONException e) {
                    tokenListener.onTokenFailed(result("ERROR", e.getMessage()));
                }
            }
        });
    }

    /** Closes the login page; this stand-in shows none. */
    public void quitLoginPage() {}

    private static String result(String code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
