/*
 * Connects to Google Play Billing on demand, looks up the monthly subscription product, starts
 * purchases and restores, and reports each outcome to a WebView page as a JavaScript event. The
 * public calls go through ensure, which queues work until the client is connected. query and buy
 * then go through loadDetails, which caches the product details. Library callbacks are posted to
 * the main thread before emit or emitRaw build the JSON and dispatch it. After buy launches the
 * flow, the purchase result arrives separately in onPurchasesUpdated.
 */
package br.com.welvilix.control;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cliente Play Billing para a assinatura mensal. */
final class PlayBilling implements PurchasesUpdatedListener {
    /**
     * Only purchases that list this product id are forwarded to the page.
     */
    static final String PRODUCT_ID = "premium_mensal";

    private final Activity act;
    private final WebView web;
    private BillingClient client;
    private ProductDetails details;
    /**
     * True while a startConnection is in flight, so repeated ensure calls only queue work instead
     * of starting more connections.
     */
    private boolean connecting = false;
    /**
     * Jobs waiting for the connection. When setup succeeds they are run in order; when it fails
     * they are dropped after one error event.
     */
    private final List<Runnable> waiting = new ArrayList<>();

    PlayBilling(Activity a, WebView w) { act = a; web = w; }

    /**
     * Runs the job right away on the calling thread when the client is ready; otherwise it queues
     * the job and starts a connection. The client is built only when none exists, so after end() a
     * fresh one is created.
     */
    private void ensure(Runnable after) {
        if (client != null && client.isReady()) { after.run(); return; }
        waiting.add(after);
        if (connecting) return;
        connecting = true;
        if (client == null) {
            client = BillingClient.newBuilder(act)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                connecting = false;
                // The queue is copied and cleared before the jobs run, so a job that calls ensure
                // again adds to an empty list.
                List<Runnable> jobs = new ArrayList<>(waiting); waiting.clear();
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Runnable j : jobs) main(j);
                } else emit("error", r, null);
            }
            // Clearing the flag lets the next ensure call start a new connection.
            @Override public void onBillingServiceDisconnected() { connecting = false; }
        });
    }

    /**
     * Posts to the main looper even when already on it, so the job runs after the current callback
     * returns.
     */
    private void main(Runnable job) { new Handler(Looper.getMainLooper()).post(job); }

    void query() {
        ensure(() -> loadDetails(() -> {
            JSONObject d = new JSONObject();
            try {
                // The page always gets a product event; price is added only when details were
                // found.
                d.put("available", details != null);
                if (details != null) d.put("price", price());
            } catch (Exception ignored) { }
            emitRaw("product", d);
        }));
    }

    /**
     * Returns the formatted price of the last pricing phase of the chosen offer; any exception,
     * including one from a missing offer, yields an empty string.
     */
    private String price() {
        try {
            ProductDetails.SubscriptionOfferDetails offer = baseOffer();
            List<ProductDetails.PricingPhase> phases =
                    offer.getPricingPhases().getPricingPhaseList();
            return phases.get(phases.size() - 1).getFormattedPrice();
        } catch (Exception e) { return ""; }
    }

    /**
     * Prefers the offer with no offer id, else takes the first; returns null when the product
     * lists no subscription offers.
     */
    private ProductDetails.SubscriptionOfferDetails baseOffer() {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) return null;
        for (ProductDetails.SubscriptionOfferDetails o : offers)
            if (o.getOfferId() == null) return o;
        return offers.get(0);
    }

    /**
     * Details are fetched once and cached. On a failed or empty query details stays null but after
     * still runs, so every caller checks it.
     */
    private void loadDetails(Runnable after) {
        if (details != null) { after.run(); return; }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCT_ID)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()))
                .build();
        client.queryProductDetailsAsync(params, (result, query) -> {
            List<ProductDetails> items = query == null ? null : query.getProductDetailsList();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && items != null && !items.isEmpty()) details = items.get(0);
            main(after);
        });
    }

    void buy(String accountId) {
        ensure(() -> loadDetails(() -> {
            if (details == null || baseOffer() == null) {
                emitRaw("error", msg("Assinatura ainda não disponível na Google Play.", "product_unavailable"));
                return;
            }
            BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(baseOffer().getOfferToken())
                    .build();
            BillingFlowParams.Builder b = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(item));
            if (accountId != null && accountId.matches("[0-9a-fA-F-]{36}")) {
                b.setObfuscatedAccountId(accountId.toLowerCase(Locale.ROOT));
            }
            // An OK result means only that the flow was shown; the purchase outcome comes through
            // onPurchasesUpdated.
            BillingResult result = client.launchBillingFlow(act, b.build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                emit("error", result, null);
            }
        }));
    }

    void restore() {
        ensure(() -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> main(() -> {
                    // Sends every current subscription purchase for this product, including
                    // pending ones; an empty list still produces a restored event.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) emit("restored", result, purchases);
                    else emit("error", result, null);
                })));
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        main(() -> {
            // An already-owned response triggers a restore, so the page receives a restored event
            // with the existing purchase instead of an error.
            int c = result.getResponseCode();
            if (c == BillingClient.BillingResponseCode.OK) emit("purchased", result, purchases);
            else if (c == BillingClient.BillingResponseCode.USER_CANCELED) emit("canceled", result, null);
            else if (c == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore();
            else emit("error", result, null);
        });
    }

    private JSONObject msg(String text, String code) {
        JSONObject o = new JSONObject();
        try { o.put("message", text); o.put("code", code); } catch (Exception ignored) { }
        return o;
    }

    /**
     * Builds the event from the response code, the debug message and a purchases array holding
     * only this product. State maps to purchased, pending or unknown, and a null order id becomes
     * an empty string. The array is present even when purchases is null.
     */
    private void emit(String type, BillingResult result, List<Purchase> purchases) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", result.getResponseCode());
            o.put("message", result.getDebugMessage());
            JSONArray a = new JSONArray();
            if (purchases != null) for (Purchase p : purchases) {
                if (!p.getProducts().contains(PRODUCT_ID)) continue;
                JSONObject j = new JSONObject();
                j.put("productId", PRODUCT_ID);
                j.put("purchaseToken", p.getPurchaseToken());
                j.put("orderId", p.getOrderId() == null ? "" : p.getOrderId());
                j.put("state", p.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "purchased"
                        : p.getPurchaseState() == Purchase.PurchaseState.PENDING ? "pending" : "unknown");
                j.put("acknowledged", p.isAcknowledged());
                a.put(j);
            }
            o.put("purchases", a);
        } catch (Exception ignored) { }
        emitRaw(type, o);
    }

    /**
     * Every event reaches the page as a welvilix-billing CustomEvent whose detail is this JSON plus
     * its type.
     */
    private void emitRaw(String type, JSONObject d) {
        try { d.put("type", type); } catch (Exception ignored) { }
        // The JSON text is placed into the script as an object literal, so detail carries the same
        // fields; with no WebView the event is dropped.
        if (web != null) web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('welvilix-billing',{detail:" + d.toString() + "}))", null);
    }

    /**
     * Closes the connection and forgets the client; a later call builds and connects a new one.
     */
    void end() {
        try { if (client != null) client.endConnection(); } catch (Exception ignored) { }
        client = null;
    }
}
