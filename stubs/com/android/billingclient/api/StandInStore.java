// Stand-in for the Play store behind the billing library: it answers unpaid. It has no product
// and no purchase, and a launched purchase flow ends with no purchase. Only a test's own call
// gives it a product or a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class StandInStore {
    static final List<ProductDetails> products = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();

    private StandInStore() {}

    public static synchronized void offer(ProductDetails details) { products.add(details); }

    public static synchronized void own(Purchase purchase) { purchases.add(purchase); }

    public static synchronized void clear() { products.clear(); purchases.clear(); }
}
