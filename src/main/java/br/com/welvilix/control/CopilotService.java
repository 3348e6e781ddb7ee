package br.com.welvilix.control;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serviço de acessibilidade do copiloto: lê o texto das telas dos apps de corrida, avalia a oferta
 * e mostra o cartão por cima da tela. Só lê; nunca toca nem aceita nada.
 */
public class CopilotService extends AccessibilityService {
    static final int HISTORY_MAX = 200;
    private static Context stateOwner;
    private static CopilotState shared;
    /** The connected service, for the page's refresh; null while none is bound. */
    private static volatile CopilotService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CopilotState state;
    private WindowManager wm;
    private FloatingCopilotButton button;
    private OfferCardView card;
    private final Runnable hideCard = this::hideCard;
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            if (!state.connected()) return;
            state.loopTick(System.currentTimeMillis());
            handler.postDelayed(this, 1_000);
        }
    };

    /**
     * One state per process, kept in SharedPreferences "copilot"; a new application context (a
     * new process, or a new test application) gets a new one.
     */
    static synchronized CopilotState state(Context c) {
        Context app = c.getApplicationContext();
        if (shared == null || stateOwner != app) {
            SharedPreferences p = prefs(app);
            stateOwner = app;
            shared = new CopilotState(new CopilotState.Store() {
                @Override public boolean getBoolean(String key, boolean def) { return p.getBoolean(key, def); }
                @Override public void putBoolean(String key, boolean value) { p.edit().putBoolean(key, value).apply(); }
                @Override public String getString(String key, String def) { return p.getString(key, def); }
                @Override public void putString(String key, String value) { p.edit().putString(key, value).apply(); }
            });
        }
        return shared;
    }

    /** Also holds the page's settings ("settings", JSON) and the history ("history", JSON list). */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("copilot", MODE_PRIVATE);
    }

    /** The page's settings as saved, or empty ones. */
    static JSONObject settings(Context c) {
        try { return new JSONObject(prefs(c).getString("settings", "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

    /** Called after each change the user makes on the page. */
    static void refresh() {
        CopilotService s = running;
        if (s != null) s.handler.post(s::syncButton);
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        state = state(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        state.onServiceConnected(System.currentTimeMillis());
        running = this;
        handler.post(loop);
        syncButton();
        CopilotKeepAlive.sync(this);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (state == null || !state.canRead()) return;
        String pkg = event.getPackageName() == null ? null : event.getPackageName().toString();
        if (!OfferTargets.supports(pkg) && !(getPackageName().equals(pkg) && OfferFixtureActivity.visible)) return;
        long now = System.currentTimeMillis();
        if (state.loopStale(now)) {
            state.restart(now);
            handler.removeCallbacks(loop);
            handler.post(loop);
        }
        if (state.tryQueueInspect(now)) handler.post(() -> { state.inspectRan(); inspect(); });
    }

    /** Reads every node of the active window, one text per line in tree order. */
    private void inspect() {
        if (!state.canRead()) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) for (AccessibilityWindowInfo w : getWindows()) if (w.isActive()) root = w.getRoot();
        if (root == null) return;
        StringBuilder text = new StringBuilder();
        collect(root, text);
        handle(text.toString(), OfferTargets.label(root.getPackageName() == null ? null : root.getPackageName().toString()));
    }

    private static void collect(AccessibilityNodeInfo node, StringBuilder out) {
        if (node == null) return;
        if (node.getText() != null && node.getText().length() > 0) out.append(node.getText()).append('\n');
        if (node.getContentDescription() != null && node.getContentDescription().length() > 0)
            out.append(node.getContentDescription()).append('\n');
        for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), out);
    }

    /** One read screen: decide, grade, and show, keep or hide the card. True when it held an offer. */
    boolean handle(String text, String platform) {
        ScreenGate.Decision decision = ScreenGate.decide(text);
        if (decision.offers.isEmpty()) {
            if (state.cardVisible()) hideCard();
            return false;
        }
        OfferParser.Offer offer = decision.offers.get(0);
        OfferAddresses.fill(offer, text);
        JSONObject s = settings(this);
        double floor = s.optDouble("floorPerKm", 0), minKm = s.optDouble("minPerKm", 0),
                targetKm = s.optDouble("targetPerKm", 0), minHour = s.optDouble("minPerHour", 0),
                targetHour = s.optDouble("targetPerHour", 0);
        boolean goalsSet = floor > 0 || minKm > 0 || targetKm > 0 || minHour > 0 || targetHour > 0;
        int grade = OfferMath.grade(offer.value, offer.km, offer.minutes, floor, minKm, targetKm, minHour, targetHour);
        long now = System.currentTimeMillis();
        int decided = state.decideCard(offer.signature, platform, now);
        if (decided == CopilotState.CARD_SKIP) return true;
        if (decided == CopilotState.CARD_NEW) {
            showCard(new OfferCardData(offer, platform, grade, goalsSet, false), s);
            record(this, offer, platform, grade, now);
        }
        handler.removeCallbacks(hideCard);
        handler.postDelayed(hideCard, CopilotState.CARD_TTL_MS);
        return true;
    }

    private void showCard(OfferCardData data, JSONObject s) {
        removeCard();
        card = new OfferCardView(this, data, s.optString("theme", "dark"), s.optBoolean("compact", false),
                s.optBoolean("showRating", true), s.optBoolean("showTrips", true));
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        p.y = Math.round(24 * getResources().getDisplayMetrics().density);
        try { wm.addView(card, p); } catch (Exception e) { card = null; }
    }

    private void removeCard() {
        if (card != null) {
            try { wm.removeView(card); } catch (Exception ignored) { }
            card = null;
        }
    }

    private void hideCard() {
        handler.removeCallbacks(hideCard);
        removeCard();
        state.cardHidden();
    }

    /** Shows or closes the floating button as the state asks, and sets its pause. */
    private void syncButton() {
        if (state.connected() && state.enabled() && Settings.canDrawOverlays(this)) {
            if (button == null) {
                button = new FloatingCopilotButton(this, this::openHistory, this::stopFromButton, this::pauseFromButton);
                button.show();
            }
            button.setPaused(state.paused());
        } else if (button != null) {
            button.close();
            button = null;
        }
        if (!state.canRead()) hideCard();
    }

    private void openHistory() {
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.SECTION, "historico"));
    }

    private void stopFromButton() {
        state.userDisable();
        syncButton();
        CopilotKeepAlive.sync(this);
    }

    private void pauseFromButton() {
        state.userPause(!state.paused());
        syncButton();
        hideCard();
        CopilotKeepAlive.sync(this);
    }

    /** Adds the offer to the history, or merges it into the newest entry when it is the same one. */
    static synchronized void record(Context c, OfferParser.Offer offer, String platform, int grade, long now) {
        try {
            JSONArray old = new JSONArray(prefs(c).getString("history", "[]"));
            double perKm = offer.value / offer.km;
            String address = offer.pickupAddress == null && offer.dropoffAddress == null ? null
                    : (offer.pickupAddress == null ? "" : offer.pickupAddress) + " → "
                    + (offer.dropoffAddress == null ? "" : offer.dropoffAddress);
            JSONObject last = old.length() > 0 ? old.getJSONObject(0) : null;
            if (last != null && HistoryMerge.canMerge(
                    ReminderLogic.today(last.getLong("at")).equals(ReminderLogic.today(now)), now, last.getLong("at"),
                    last.optString("signature", null), last.getDouble("value"), last.getDouble("value"),
                    last.getDouble("perKm"), last.optString("address", null),
                    offer.signature, offer.value, offer.value, perKm, address)) {
                last.put("at", now);
                if (address != null) last.put("address", address).put("pickup", offer.pickupAddress).put("dropoff", offer.dropoffAddress);
                prefs(c).edit().putString("history", old.toString()).apply();
                return;
            }
            JSONArray out = new JSONArray();
            out.put(new JSONObject().put("at", now).put("platform", platform).put("signature", offer.signature)
                    .put("value", offer.value).put("km", offer.km).put("minutes", offer.minutes)
                    .put("perKm", perKm).put("perHour", offer.minutes > 0 ? offer.value * 60 / offer.minutes : 0)
                    .put("rating", offer.rating).put("trips", offer.trips).put("grade", grade)
                    .put("pickup", offer.pickupAddress).put("dropoff", offer.dropoffAddress).put("address", address));
            for (int i = 0; i < old.length() && out.length() < HISTORY_MAX; i++) out.put(old.get(i));
            prefs(c).edit().putString("history", out.toString()).apply();
        } catch (JSONException ignored) { }
    }

    /** The history, newest first; the newest entry says whether it is still ongoing. */
    static String history(Context c) {
        try {
            JSONArray list = new JSONArray(prefs(c).getString("history", "[]"));
            if (list.length() > 0) {
                JSONObject newest = list.getJSONObject(0);
                newest.put("ongoing", HistoryMerge.ongoing(newest.getLong("at"), System.currentTimeMillis()));
            }
            return list.toString();
        } catch (JSONException e) { return "[]"; }
    }

    @Override public void onInterrupt() {}

    @Override public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        if (state == null) return;
        state.onServiceDisconnected();
        if (running == this) running = null;
        handler.removeCallbacksAndMessages(null);
        hideCard();
        if (button != null) { button.close(); button = null; }
        CopilotKeepAlive.sync(this);
    }
}
