package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the phone-number sign-in SDK's pre-login listener (a sign-in service, not rebuilt).
 */
public interface PreLoginResultListener {
    void onTokenSuccess(String vendorName);

    void onTokenFailed(String vendorName, String jsonString);
}
