// Stand-in for the Play Billing library (not served here): only the members PlayBilling calls.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> items;
    final String accountId;

    private BillingFlowParams(List<ProductDetailsParams> items, String accountId) { this.items = items; this.accountId = accountId; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> items;
        private String accountId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { items = list; return this; }

        public Builder setObfuscatedAccountId(String id) { accountId = id; return this; }

        public BillingFlowParams build() { return new BillingFlowParams(items, accountId); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;
        final String offerToken;

        private ProductDetailsParams(ProductDetails details, String offerToken) { this.details = details; this.offerToken = offerToken; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) { details = productDetails; return this; }

            public Builder setOfferToken(String token) { offerToken = token; return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(details, offerToken); }
        }
    }
}
