// Stand-in for the Play Billing library (not served here): only the members PlayBilling calls.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int code, String message) { this.code = code; this.message = message; }

    public int getResponseCode() { return code; }

    public String getDebugMessage() { return message; }
}
