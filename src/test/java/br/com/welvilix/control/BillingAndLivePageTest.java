package br.com.welvilix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class BillingAndLivePageTest {
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before public void open() {
        StandInStore.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Welvilix");
    }

    @After public void close() {
        StandInStore.clear();
    }

    /** The last welvilix-billing event the page received. */
    private JSONObject event() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.dispatchEvent(new CustomEvent('welvilix-billing',{detail:"));
        return new JSONObject(js.substring(js.indexOf("{detail:") + 8, js.length() - 3));
    }

    @Test public void unpaidStoreAnswersThePage() throws Exception {
        bridge.billing("query", null);
        JSONObject product = event();
        assertEquals("product", product.getString("type"));
        assertFalse(product.getBoolean("available"));
        bridge.billing("buy", "11111111-2222-3333-4444-555555555555");
        assertEquals("product_unavailable", event().getString("code"));
        bridge.billing("restore", null);
        JSONObject restored = event();
        assertEquals("restored", restored.getString("type"));
        assertEquals(0, restored.getJSONArray("purchases").length());
    }

    @Test public void storeProductAndPurchasesAsTheTestGivesThem() throws Exception {
        StandInStore.offer(new ProductDetails(PlayBilling.PRODUCT_ID, BillingClient.ProductType.SUBS, Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails("intro", "t1", Collections.singletonList(new ProductDetails.PricingPhase("R$ 1,99"))),
                new ProductDetails.SubscriptionOfferDetails(null, "t2", Arrays.asList(
                        new ProductDetails.PricingPhase("R$ 9,90"), new ProductDetails.PricingPhase("R$ 19,90"))))));
        bridge.billing("query", null);
        JSONObject product = event();
        assertTrue(product.getBoolean("available"));
        assertEquals("R$ 19,90", product.getString("price"));
        bridge.billing("buy", "11111111-2222-3333-4444-555555555555");
        assertEquals("canceled", event().getString("type"));

        StandInStore.own(new Purchase(Collections.singletonList(PlayBilling.PRODUCT_ID), "a", "GPA.1", Purchase.PurchaseState.PURCHASED, true));
        StandInStore.own(new Purchase(Collections.singletonList(PlayBilling.PRODUCT_ID), "b", null, Purchase.PurchaseState.PENDING, false));
        StandInStore.own(new Purchase(Collections.singletonList("outro"), "c", "GPA.3", Purchase.PurchaseState.PURCHASED, true));
        // An item already owned leads to a restore.
        activity.billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject restored = event();
        assertEquals("restored", restored.getString("type"));
        JSONArray purchases = restored.getJSONArray("purchases");
        assertEquals(2, purchases.length());
        assertEquals("purchased", purchases.getJSONObject(0).getString("state"));
        assertEquals("GPA.1", purchases.getJSONObject(0).getString("orderId"));
        assertEquals("pending", purchases.getJSONObject(1).getString("state"));
        assertEquals("", purchases.getJSONObject(1).getString("orderId"));
    }

    /** A loopback HTTPS server, trusted by this JVM, serving the given paths. */
    private HttpsServer serve(Map<String, String> files) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/loopback.p12")) { keys.load(in, password); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, password);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        activity.getSharedPreferences("web", Context.MODE_PRIVATE).edit()
                .putString("liveHost", "127.0.0.1:" + server.getAddress().getPort()).apply();
        return server;
    }

    private String page() throws Exception {
        return new String(activity.serve(Uri.parse(MainActivity.HOME)).getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void livePageWithTheBundledCopyAsFallbackAndTheUpdateCheck() throws Exception {
        String bundled = page();
        Map<String, String> files = new HashMap<>();
        String live = "<html><script id=\"logic\"></script><script id=\"auth\"></script>ao vivo</html>";
        files.put("/", live);
        files.put("/version.json", "{\"android\":{\"main\":{\"versionCode\":7,\"versionName\":\"1.7\",\"url\":\"https://dl-main.example/w.apk\"}}}");
        HttpsServer server = serve(files);
        try {
            assertEquals(live, page());
            files.put("/", live.substring(0, live.length() - 7));
            assertEquals(bundled, page());

            JSONObject update = new JSONObject(bridge.update());
            assertEquals(7, update.getLong("code"));
            assertEquals("1.7", update.getString("name"));
            assertTrue(bridge.download(update.getString("url")));
            Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://dl-main.example/w.apk", view.getDataString());
            assertFalse(bridge.download("https://dl-main.example.evil/w.apk"));
            assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
            files.put("/version.json", "{\"android\":{\"main\":{\"versionCode\":1,\"url\":\"https://dl-main.example/w.apk\"}}}");
            assertEquals("", bridge.update());
        } finally {
            server.stop(0);
        }
    }

    @Test public void updateRules() {
        assertTrue(WebUpdate.liveAllowed("/index.html"));
        assertTrue(WebUpdate.liveAllowed("/img/logo.png"));
        assertFalse(WebUpdate.liveAllowed("/index.html?x=1"));
        assertFalse(WebUpdate.liveAllowed("/app.apk"));
        assertFalse(WebUpdate.liveAllowed("index.html"));
        String json = "{\"android\":{\"staging\":{\"versionCode\":9,\"url\":\"https://dl-staging.example/s.apk\"},"
                + "\"main\":{\"versionCode\":5,\"url\":\"https://dl-main.example/m.apk\"}}}";
        WebUpdate.Info main = WebUpdate.parse(json, "main", 4);
        assertEquals(5, main.code);
        assertEquals("5", main.name);
        assertEquals("https://dl-main.example/m.apk", main.url);
        assertEquals(9, WebUpdate.parse(json, "staging", 4).code);
        assertNull(WebUpdate.parse(json, "main", 5));
        assertNull(WebUpdate.parse("{\"android\":{\"main\":{\"versionCode\":5}}}", "main", 1));
        assertNull(WebUpdate.parse("{\"android\":{\"main\":{\"versionCode\":5,\"url\":\"http://dl-main.example/m.apk\"}}}", "main", 1));
        assertNull(WebUpdate.parse("not json", "main", 1));
        assertTrue(WebUpdate.safeUrl("https://dl-main.example/a.apk"));
        assertFalse(WebUpdate.safeUrl("https://user@dl-main.example/a.apk"));
        assertFalse(WebUpdate.safeUrl("https://evil.example/?h=dl-main.example"));
        assertFalse(WebUpdate.safeUrl("https://x.dl-main.example/a.apk"));
        assertFalse(WebUpdate.validIndex("<script id=\"logic\"></script><script id=\"auth\">"));
        assertEquals("text/javascript", WebUpdate.mime("/a.js"));
        assertEquals("application/octet-stream", WebUpdate.mime("/a.apk"));
    }
}
