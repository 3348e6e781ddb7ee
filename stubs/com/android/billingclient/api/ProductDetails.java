// Stand-in for the Play Billing library (not served here): only the members PlayBilling calls.
// The stand-in store has none; only a test builds one and hands it to StandInStore.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    final String productId, productType;
    private final List<SubscriptionOfferDetails> offers;

    public ProductDetails(String productId, String productType, List<SubscriptionOfferDetails> offers) {
        this.productId = productId; this.productType = productType; this.offers = offers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final String offerId, offerToken;
        private final PricingPhases phases;

        public SubscriptionOfferDetails(String offerId, String offerToken, List<PricingPhase> phases) {
            this.offerId = offerId; this.offerToken = offerToken; this.phases = new PricingPhases(phases);
        }

        public String getOfferId() { return offerId; }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        public PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }
}
