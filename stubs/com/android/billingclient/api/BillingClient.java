// Stand-in for the Play Billing library (not served here): only the members PlayBilling calls.
// It talks to StandInStore, which answers unpaid unless a test gave it a product or purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    /**
     * Always reports OK at once on the calling thread; the Play library connects asynchronously
     * and can report failure.
     */
    public void startConnection(BillingClientStateListener state) {
        ready = true;
        state.onBillingSetupFinished(ok());
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (StandInStore.class) {
            for (QueryProductDetailsParams.Product wanted : params.products)
                for (ProductDetails d : StandInStore.products)
                    if (d.productId.equals(wanted.id) && d.productType.equals(wanted.type)) found.add(d);
        }
        answer.onProductDetailsResponse(ok(), new QueryProductDetailsResult(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No store screen here: the flow closes at once without a purchase.
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Loja indisponível neste aparelho"), null);
        return ok();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> owned;
        synchronized (StandInStore.class) { owned = new ArrayList<>(StandInStore.purchases); }
        answer.onQueryPurchasesResponse(ok(), owned);
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener purchases) { listener = purchases; return this; }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder enableAutoServiceReconnection() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }
}
