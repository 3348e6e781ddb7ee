// Stand-in for the Play Billing library (not served here): only the members PlayBilling calls.
// The stand-in store has none; only a test builds one and hands it to StandInStore.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final String token, orderId;
    private final int state;
    private final boolean acknowledged;

    public Purchase(List<String> products, String token, String orderId, int state, boolean acknowledged) {
        this.products = products; this.token = token; this.orderId = orderId; this.state = state; this.acknowledged = acknowledged;
    }

    public List<String> getProducts() { return products; }

    public String getPurchaseToken() { return token; }

    public String getOrderId() { return orderId; }

    public int getPurchaseState() { return state; }

    public boolean isAcknowledged() { return acknowledged; }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;

        private PurchaseState() {}
    }
}
