package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the phone-number sign-in SDK's token listener (a sign-in service, not rebuilt): each
 * answer is a small JSON text.
 */
public interface TokenResultListener {
    void onTokenSuccess(String jsonString);

    void onTokenFailed(String jsonString);
}
