package br.com.welvilix.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Tela principal: a página embutida, servida numa origem https fixa do app, e a sua ponte. */
public class MainActivity extends Activity {
    static final String HOST = "app.welvilix.local";
    static final String HOME = "https://" + HOST + "/index.html";
    /** Extra naming the page's section to open, such as "historico" from the floating button. */
    static final String SECTION = "section";
    /** The update channel this build follows in the live server's version.json. */
    static final String CHANNEL = "main";
    /** Live server of the page, a setting (prefs "web", "liveHost"); empty serves only the bundled copy. */
    static final String LIVE_HOST = "web-main.example";
    static final int REQUEST_CAMERA = 41, REQUEST_NOTIFICATIONS = 42, REQUEST_CAPTURE = 43;
    WebView web;
    PlayBilling billing;
    /** Camera options waiting for the camera permission. */
    private JSONObject pendingCamera;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Called off the UI thread for every request, so serve's network fetch does not
                // block it. A null result lets the WebView load the request itself.
                return serve(request.getUrl());
            }

            /** Links that leave the app's origin open in ExternalPageActivity. */
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same-host navigation stays in this WebView. Anything else is cancelled here and
                // shown in ExternalPageActivity.
                if (HOST.equals(request.getUrl().getHost())) return false;
                openExternal(request.getUrl().toString());
                return true;
            }
        });
        // Bridge methods run on a WebView background thread, not the main thread. That is why
        // billing uses runOnUiThread and CopilotService posts to its handler.
        web.addJavascriptInterface(new Bridge(), "Welvilix");
        billing = new PlayBilling(this, web);
        setContentView(web);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String section = intent.getStringExtra(SECTION);
        // The section becomes the URL fragment, e.g. HOME + "#historico".
        web.loadUrl(section == null ? HOME : HOME + "#" + section);
    }

    @Override protected void onResume() {
        super.onResume();
        Lembretes.markOpen(this);
    }

    private String liveHost() {
        // A saved liveHost replaces LIVE_HOST, and a saved empty string turns the live server off.
        return getSharedPreferences("web", MODE_PRIVATE).getString("liveHost", LIVE_HOST);
    }

    /**
     * Requests to the app's origin get the page from the live server, or else the bundled copy
     * from assets/www; others go to the network.
     */
    WebResourceResponse serve(Uri url) {
        if (!"https".equals(url.getScheme()) || !HOST.equals(url.getHost())) return null;
        // No path, or "/", serves index.html.
        String path = url.getPath() == null || "/".equals(url.getPath()) ? "/index.html" : url.getPath();
        String host = liveHost();
        // Only paths WebUpdate.liveAllowed admits try the live server; a null fetch falls back to
        // assets.
        byte[] live = WebUpdate.liveAllowed(path) && !host.isEmpty() ? WebUpdate.fetchLive(host, path) : null;
        if (live != null) return new WebResourceResponse(WebUpdate.mime(path), "UTF-8", new ByteArrayInputStream(live));
        try {
            // e.g. /index.html opens www/index.html from assets.
            InputStream in = getAssets().open("www" + path);
            return new WebResourceResponse(WebUpdate.mime(path), "UTF-8", in);
        } catch (Exception e) {
            // A missing asset answers 404 instead of null, so the request never goes to the
            // network for the app's own host.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }

    private SharedPreferences setupPrefs() {
        return getSharedPreferences("setup", MODE_PRIVATE);
    }

    /**
     * Gives false when no activity takes the intent, so callers can fall back to another screen.
     */
    private boolean tryStart(Intent intent) {
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void openExternal(String url) {
        startActivity(new Intent(this, ExternalPageActivity.class).putExtra("url", url));
    }

    private Uri packageUri() {
        return Uri.parse("package:" + getPackageName());
    }

    private void startCamera(JSONObject o) {
        // Defaults when the page leaves options out: front false, segment 5, limit 60, quality
        // "medium".
        startForegroundService(new Intent(this, CameraService.class)
                .putExtra("front", o.optBoolean("front", false)).putExtra("segment", o.optInt("segment", 5))
                .putExtra("limit", o.optInt("limit", 60)).putExtra("quality", o.optString("quality", "medium")));
    }

    /** The screen capture consent goes to the running CopilotService. */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only granted consent is forwarded, and CopilotService drops it when no service is
        // running.
        if (request == REQUEST_CAPTURE && result == RESULT_OK && data != null) CopilotService.capture(result, data);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Each request asks one permission, so the first result decides.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (request == REQUEST_CAMERA && granted && pendingCamera != null) startCamera(pendingCamera);
        // Any camera answer ends the wait, granted or not.
        if (request == REQUEST_CAMERA) pendingCamera = null;
    }

    /** window.Welvilix: each method a thin call into the app's classes. */
    final class Bridge {
        @JavascriptInterface public String status() {
            CopilotState s = CopilotService.state(MainActivity.this);
            long now = System.currentTimeMillis();
            boolean overlay = Settings.canDrawOverlays(MainActivity.this);
            // The capture step counts as met whenever the read mode is not "ocr".
            boolean capture = CopilotService.capturing() || !CopilotState.MODE_OCR.equals(s.readMode());
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            String family = OemPower.family(Build.MANUFACTURER, Build.MODEL);
            SharedPreferences driver = getSharedPreferences("driver", MODE_PRIVATE);
            try {
                // health gets connected only together with the overlay permission, and a stale
                // loop counts as not running.
                return new JSONObject().put("enabled", s.enabled()).put("paused", s.paused())
                        .put("connected", s.connected()).put("readMode", s.readMode()).put("keepAlive", s.keepAlive())
                        .put("health", SetupGate.health(s.enabled(), s.connected() && overlay, capture,
                                !s.loopStale(now), s.paused()))
                        .put("steps", new JSONObject().put(SetupGate.OVERLAY, overlay).put(SetupGate.CAPTURE, capture)
                                .put(SetupGate.BATTERY, power.isIgnoringBatteryOptimizations(getPackageName()))
                                .put(SetupGate.NOTIFICATIONS, Lembretes.permitted(MainActivity.this))
                                .put(SetupGate.AUTOSTART, setupPrefs().getBoolean(SetupGate.AUTOSTART, false)))
                        .put("partialShare", CopilotService.partialShare).put("family", family).put("tip", OemPower.tip(family))
                        .put("cameraActive", driver.getBoolean("cameraActive", false))
                        .put("cameraError", driver.getString("cameraError", ""))
                        .put("settings", CopilotService.settings(MainActivity.this))
                        .put("snapshot", s.snapshot(now)).toString();
            } catch (JSONException e) {
                // Any JSON failure gives the page an empty object.
                return "{}";
            }
        }

        /** enable, disable, pause or resume; enabling without the service bound opens its settings. */
        @JavascriptInterface public String copilot(String action) {
            CopilotState s = CopilotService.state(MainActivity.this);
            if ("enable".equals(action)) {
                // Without the service bound, enabling opens the accessibility settings instead and
                // the copilot stays disabled.
                if (SetupGate.canEnable(s.connected())) s.userEnable();
                else tryStart(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } else if ("disable".equals(action)) s.userDisable();
            else if ("pause".equals(action)) s.userPause(true);
            else if ("resume".equals(action)) s.userPause(false);
            // Unknown actions change nothing but still return a fresh status.
            return changed();
        }

        @JavascriptInterface public String readMode(String mode) {
            CopilotService.state(MainActivity.this).setReadMode(mode);
            return changed();
        }

        @JavascriptInterface public String keepAlive(boolean on) {
            CopilotService.state(MainActivity.this).setKeepAlive(on);
            return changed();
        }

        private String changed() {
            // The service updates its button, keep-alive is re-evaluated, and the page gets the
            // new status.
            CopilotService.refresh();
            CopilotKeepAlive.sync(MainActivity.this);
            return status();
        }

        /** The driver's goals for OfferMath.grade and the card's options, saved for CopilotService. */
        @JavascriptInterface public String settings(String json) throws JSONException {
            // Malformed JSON throws to the page and nothing is saved.
            JSONObject in = new JSONObject(json), out = new JSONObject();
            // Only these keys are kept; goals below 0 become 0, e.g. -3 → 0.
            for (String goal : new String[]{"floorPerKm", "minPerKm", "targetPerKm", "minPerHour", "targetPerHour"})
                out.put(goal, Math.max(0, in.optDouble(goal, 0)));
            out.put("theme", in.optString("theme", "dark")).put("compact", in.optBoolean("compact", false))
                    .put("showRating", in.optBoolean("showRating", true)).put("showTrips", in.optBoolean("showTrips", true));
            CopilotService.prefs(MainActivity.this).edit().putString("settings", out.toString()).apply();
            return out.toString();
        }

        /** Opens the screen of one setup step; returns the tip for this phone's family. */
        @JavascriptInterface public String setup(String step) {
            // Unknown steps open nothing and return "".
            if (!SetupGate.allowedStep(step)) return "";
            String family = OemPower.family(Build.MANUFACTURER, Build.MODEL);
            switch (step) {
                case SetupGate.OVERLAY:
                    tryStart(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri()));
                    break;
                case SetupGate.CAPTURE:
                    startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                            .createScreenCaptureIntent(), REQUEST_CAPTURE);
                    break;
                case SetupGate.BATTERY:
                    // On the Xiaomi family the vendor battery screen is tried first, then the
                    // standard request.
                    if (!SetupGate.isXiaomiFamily(Build.MANUFACTURER, Build.BRAND) || !tryStart(OemPower.xiaomiBattery(MainActivity.this)))
                        tryStart(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri()));
                    break;
                case SetupGate.NOTIFICATIONS:
                    // Android 13 and later ask for the runtime permission; older versions open the
                    // app's notification settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
                    else tryStart(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                    break;
                case SetupGate.AUTOSTART:
                    boolean started = false;
                    // The assignment is intended: the first vendor screen that opens ends the
                    // loop.
                    for (Intent i : OemPower.autostart(family)) if (started = tryStart(i)) break;
                    if (!started) tryStart(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()));
                    // Marked done once a screen was tried, whether or not any opened; status
                    // reports this flag.
                    setupPrefs().edit().putBoolean(SetupGate.AUTOSTART, true).apply();
                    break;
                default:
                    break;
            }
            return OemPower.tip(family);
        }

        @JavascriptInterface public String history() {
            return CopilotService.history(MainActivity.this);
        }

        @JavascriptInterface public void bills(String json) throws JSONException {
            Lembretes.sync(MainActivity.this, new JSONObject(json));
        }

        /** The message this build gives for the reminder test. */
        @JavascriptInterface public String testReminder() {
            // Empty on success; otherwise the page gets the IllegalStateException's message.
            try {
                Lembretes.test(MainActivity.this);
                return "";
            } catch (IllegalStateException e) {
                return e.getMessage();
            }
        }

        /** front, segment, limit, quality; asks for the camera permission first when missing. */
        @JavascriptInterface public void camera(String json) throws JSONException {
            JSONObject options = new JSONObject(json);
            // Without the permission, the options wait in pendingCamera until
            // onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera(options);
            else {
                pendingCamera = options;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }

        @JavascriptInterface public void stopCamera() {
            startService(new Intent(MainActivity.this, CameraService.class).setAction("STOP"));
        }

        @JavascriptInterface public void open(String url) {
            openExternal(url);
        }

        /** query, buy or restore; the results reach the page as welvilix-billing events. */
        @JavascriptInterface public void billing(String action, String accountId) {
            // PlayBilling is called on the UI thread; unknown actions do nothing.
            runOnUiThread(() -> {
                if ("query".equals(action)) billing.query();
                else if ("buy".equals(action)) billing.buy(accountId);
                else if ("restore".equals(action)) billing.restore();
            });
        }

        /** A newer APK on this build's channel, as {code, name, url}, or "" when there is none. */
        @JavascriptInterface public String update() throws Exception {
            // A null fetch gives ""; other failures reach the page as exceptions.
            byte[] json = WebUpdate.fetchLive(liveHost(), "/version.json");
            WebUpdate.Info info = json == null ? null : WebUpdate.parse(new String(json, StandardCharsets.UTF_8), CHANNEL,
                    getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode());
            return info == null ? "" : new JSONObject().put("code", info.code).put("name", info.name).put("url", info.url).toString();
        }

        @JavascriptInterface public boolean download(String url) {
            // Only URLs that WebUpdate.safeUrl admits are handed to the system viewer.
            return WebUpdate.safeUrl(url) && tryStart(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override protected void onDestroy() {
        // Billing was handed the WebView, so it ends before the WebView is destroyed.
        billing.end();
        web.destroy();
        super.onDestroy();
    }
}
