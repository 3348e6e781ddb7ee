// Stand-in for the Play Billing library (not served here): only the members PlayBilling calls.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> list) { products = list; return this; }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String id, type;

        private Product(String id, String type) { this.id = id; this.type = type; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id, type;

            public Builder setProductId(String productId) { id = productId; return this; }

            public Builder setProductType(String productType) { type = productType; return this; }

            public Product build() { return new Product(id, type); }
        }
    }
}
