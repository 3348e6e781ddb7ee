package br.com.welvilix.control;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serviço de acessibilidade do copiloto: lê o texto das telas dos apps de corrida, avalia a oferta
 * e mostra o cartão por cima da tela. Só lê; nunca toca nem aceita nada.
 */
public class CopilotService extends AccessibilityService {
    static final int HISTORY_MAX = 200;
    /** Least time between two OCR reads of the screen. */
    static final long OCR_GAP_MS = 1_500;
    /** Share of dark samples above which a frame is a protected (black) screen. */
    static final double DARK_FRAME = 0.95;
    private static Context stateOwner;
    private static CopilotState shared;
    /** The connected service, for the page's refresh; null while none is bound. */
    private static volatile CopilotService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CopilotState state;
    private WindowManager wm;
    private FloatingCopilotButton button;
    private OfferCardView card;
    /** The last card shown with an offer, put back after a read that keeps it; and whether a loading card shows now. */
    private OfferCardData shown;
    private boolean loadingShown;
    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;
    private long lastFrameHash;
    private int lastEpoch;
    /** In "auto", the last text inspection gave no offer, so frames are read by OCR. */
    private boolean textMissed;
    /** The capture shows only part of the screen (one app shared instead of the whole screen). */
    static volatile boolean partialShare;
    private final Runnable hideCard = this::hideCard;
    /**
     * Main-thread tick once a second. It stops itself once the state is not connected and is
     * started again from onServiceConnected or from the stale check in onAccessibilityEvent.
     */
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            if (!state.connected()) return;
            state.loopTick(System.currentTimeMillis());
            // A new epoch only clears the live OCR cache while enabled; otherwise OCR is reset
            // fully.
            if (state.epoch() != lastEpoch) {
                lastEpoch = state.epoch();
                if (state.enabled()) OfferOcr.clearLiveCache(); else OfferOcr.reset();
            }
            readFrame();
            // Re-posted only at the end of a tick, so one chain runs as long as restarts remove
            // the pending post first.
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
        // Page calls arrive on other threads, so the work is posted to this service's main-thread
        // handler. With no service bound the call does nothing.
        CopilotService s = running;
        if (s != null) s.handler.post(s::syncButton);
    }

    /** Hands the screen capture consent to the running service. */
    static void capture(int resultCode, Intent data) {
        CopilotService s = running;
        // Without a running service the consent is dropped.
        if (s != null) s.handler.post(() -> s.startCapture(resultCode, data));
    }

    static boolean capturing() {
        CopilotService s = running;
        return s != null && s.reader != null;
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        state = state(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        state.onServiceConnected(System.currentTimeMillis());
        // Set only after state and wm exist, since refresh and capture reach this instance through
        // it.
        running = this;
        handler.post(loop);
        syncButton();
        CopilotKeepAlive.sync(this);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (state == null || !state.canRead()) return;
        String pkg = event.getPackageName() == null ? null : event.getPackageName().toString();
        // Only supported ride apps count. This app's own events count only while
        // OfferFixtureActivity.visible is set.
        if (!OfferTargets.supports(pkg) && !(getPackageName().equals(pkg) && OfferFixtureActivity.visible)) return;
        long now = System.currentTimeMillis();
        // Events can revive a loop that stopped ticking. The pending post is removed first so only
        // one chain runs.
        if (state.loopStale(now)) {
            state.restart(now);
            handler.removeCallbacks(loop);
            handler.post(loop);
        }
        // Only "auto" reads the node tree here. inspectRan is reported to the state before inspect
        // runs.
        if (CopilotState.MODE_AUTO.equals(state.readMode()) && state.tryQueueInspect(now)) handler.post(() -> { state.inspectRan(); inspect(); });
    }

    /** Reads every node of the active window, one text per line in tree order. */
    private void inspect() {
        if (!state.canRead()) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // getRootInActiveWindow can give null; the active entry of getWindows is the fallback.
        if (root == null) for (AccessibilityWindowInfo w : getWindows()) if (w.isActive()) root = w.getRoot();
        if (root == null) return;
        StringBuilder text = new StringBuilder();
        collect(root, text);
        // A miss turns on OCR reads in readFrame until a later inspection finds an offer.
        textMissed = !handle(text.toString(), OfferTargets.label(root.getPackageName() == null ? null : root.getPackageName().toString()));
    }

    private static void collect(AccessibilityNodeInfo node, StringBuilder out) {
        if (node == null) return;
        // Text and content description both count, each on its own line. Empty ones are skipped,
        // and null children stop at the check above.
        if (node.getText() != null && node.getText().length() > 0) out.append(node.getText()).append('\n');
        if (node.getContentDescription() != null && node.getContentDescription().length() > 0)
            out.append(node.getContentDescription()).append('\n');
        for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), out);
    }

    /**
     * One read screen: decide, grade, and show, keep or hide the card. A null platform takes the
     * one the screen names. True when it held an offer.
     */
    boolean handle(String text, String platform) {
        ScreenGate.Decision decision = ScreenGate.decide(text);
        if (platform == null) platform = decision.platform;
        // A screen with no offer hides the card at once instead of waiting for the timer.
        if (decision.offers.isEmpty()) {
            if (state.cardVisible()) hideCard();
            return false;
        }
        // Only the first offer on the screen is graded and shown.
        OfferParser.Offer offer = decision.offers.get(0);
        OfferAddresses.fill(offer, text);
        JSONObject s = settings(this);
        double floor = s.optDouble("floorPerKm", 0), minKm = s.optDouble("minPerKm", 0),
                targetKm = s.optDouble("targetPerKm", 0), minHour = s.optDouble("minPerHour", 0),
                targetHour = s.optDouble("targetPerHour", 0);
        // When no goal is above 0, history stores grade -1.
        boolean goalsSet = floor > 0 || minKm > 0 || targetKm > 0 || minHour > 0 || targetHour > 0;
        int grade = OfferMath.grade(offer.value, offer.km, offer.minutes, floor, minKm, targetKm, minHour, targetHour);
        long now = System.currentTimeMillis();
        int decided = state.decideCard(offer.signature, platform, now);
        // CARD_SKIP leaves the card and its hide timer as they are.
        if (decided == CopilotState.CARD_SKIP) return true;
        if (decided == CopilotState.CARD_NEW) {
            showCard(new OfferCardData(offer, platform, grade, goalsSet, false));
            record(this, offer, platform, goalsSet ? grade : -1, now);
        } else if (loadingShown) showCard(shown);
        // Each read that still sees the offer pushes the hide back, so the card closes CARD_TTL_MS
        // after the offer was last seen.
        handler.removeCallbacks(hideCard);
        handler.postDelayed(hideCard, CopilotState.CARD_TTL_MS);
        return true;
    }

    private void showCard(OfferCardData data) {
        // Only one card window exists at a time; the old one goes first.
        removeCard();
        JSONObject s = settings(this);
        loadingShown = data.loading;
        // A loading card never replaces shown, so the offer card can be put back after OCR.
        if (!data.loading) shown = data;
        card = new OfferCardView(this, data, s.optString("theme", "dark"), s.optBoolean("compact", false),
                s.optBoolean("showRating", true), s.optBoolean("showTrips", true));
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // 24dp from the top, e.g. 66px at density 2.75.
        p.y = Math.round(24 * getResources().getDisplayMetrics().density);
        // If the overlay cannot be added, card stays null and removeCard skips it.
        try { wm.addView(card, p); } catch (Exception e) { card = null; }
    }

    private void removeCard() {
        if (card != null) {
            try { wm.removeView(card); } catch (Exception ignored) { }
            card = null;
        }
    }

    private void hideCard() {
        // Also called directly, so any pending timed hide is cancelled first.
        handler.removeCallbacks(hideCard);
        removeCard();
        loadingShown = false;
        state.cardHidden();
    }

    /** Reads the latest captured frame by OCR, in "ocr" mode or when the text gave no offer. */
    private void readFrame() {
        if (reader == null || !state.canRead() || !(CopilotState.MODE_OCR.equals(state.readMode()) || textMissed)) return;
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        Bitmap bitmap;
        try {
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth(), height = image.getHeight();
            // Capture-to-screen ratio for ownRects, e.g. a 720px capture of a 1080px screen gives
            // 0.667.
            float scale = width / (float) getResources().getDisplayMetrics().widthPixels;
            ScreenGate.Frame frame = ScreenGate.sample(plane.getBuffer(), width, height, plane.getRowStride(),
                    plane.getPixelStride(), ownRects(scale), 24, 48);
            // The hash is kept even for dark frames. An unchanged frame, or one with more than
            // DARK_FRAME dark samples, is not sent to OCR.
            boolean unchanged = frame.hash == lastFrameHash;
            lastFrameHash = frame.hash;
            if (unchanged || frame.dark > DARK_FRAME) return;
            // Rows may be padded past the width. The bitmap takes the row stride in pixels, e.g.
            // 2944 / 4 = 736 for width 720, and is cropped back to the width below.
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer starts at the buffer's position, so the buffer is rewound to 0
            // after sampling.
            rows.copyPixelsFromBuffer(plane.getBuffer().rewind());
            bitmap = rows.getWidth() == width ? rows : Bitmap.createBitmap(rows, 0, 0, width, height);
            if (bitmap != rows) rows.recycle();
        } finally {
            // Closed on every path, early returns included. The reader holds at most 2 images, and
            // acquireLatestImage fails once both are held.
            image.close();
        }
        readBitmap(bitmap);
    }

    /** Screen rects of this app's own card and button, scaled to the capture, for ScreenGate.sample. */
    private int[] ownRects(float scale) {
        // Up to two views, four ints each: left, top, right, bottom in capture pixels. Unattached
        // views are left out and the array is trimmed.
        int[] out = new int[8];
        int n = 0;
        for (View v : new View[]{card, button == null ? null : button.view()}) {
            if (v == null || !v.isAttachedToWindow()) continue;
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            out[n++] = (int) (at[0] * scale);
            out[n++] = (int) (at[1] * scale);
            out[n++] = (int) ((at[0] + v.getWidth()) * scale);
            out[n++] = (int) ((at[1] + v.getHeight()) * scale);
        }
        return Arrays.copyOf(out, n);
    }

    /** One frame, as a Bitmap, through OCR to the same handle step as the text. */
    void readBitmap(Bitmap bitmap) {
        // Token 0 means tryBeginRead refused this read, and the bitmap is recycled here.
        int token = state.tryBeginRead(System.currentTimeMillis(), OCR_GAP_MS);
        if (token == 0) {
            bitmap.recycle();
            return;
        }
        boolean showing = state.cardVisible();
        // While a card shows, a loading card with the same platform covers it during OCR.
        if (showing && shown != null) showCard(new OfferCardData(null, shown.platform, -1, false, true));
        OfferOcr.readLive(bitmap, showing, (text, error) -> {
            // A result that finishRead rejects, or one with an error, is not handled. The offer
            // card then returns in place of the loading one.
            if (state.finishRead(token) && error.isEmpty()) handle(text, null);
            else if (loadingShown && state.cardVisible()) showCard(shown);
        });
    }

    private void startCapture(int resultCode, Intent data) {
        // Only one projection at a time; any earlier capture ends first.
        stopCapture();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CopilotKeepAlive.CHANNEL, "Copiloto ativo", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CopilotKeepAlive.CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle("Welvilix · leitura da imagem da tela")
                .setContentText("Lê as ofertas na tela. Não toca nem aceita corridas.")
                .setOngoing(true).build();
        // A media projection needs the service in the foreground with that type first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(12, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else startForeground(12, n);
        projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        if (projection == null) {
            // Consent that yields no projection drops the foreground state and starts nothing.
            stopForeground(STOP_FOREGROUND_REMOVE);
            return;
        }
        DisplayMetrics m = getResources().getDisplayMetrics();
        // The callback is registered before createVirtualDisplay, because Android 14 refuses a
        // virtual display from a projection that has none.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { handler.post(CopilotService.this::stopCapture); }
            @Override public void onCapturedContentResize(int width, int height) {
                partialShare = ScreenGate.partialShare(width, height, m.widthPixels, m.heightPixels);
            }
        }, handler);
        int[] size = ScreenGate.captureSize(m.widthPixels, m.heightPixels, 720);
        // RGBA_8888 matches the 4-byte pixels readFrame copies into an ARGB_8888 bitmap.
        reader = ImageReader.newInstance(size[0], size[1], PixelFormat.RGBA_8888, 2);
        display = projection.createVirtualDisplay("welvilix-ocr", size[0], size[1], m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        OfferOcr.warmUp();
    }

    private void stopCapture() {
        if (display != null) { display.release(); display = null; }
        if (reader != null) { reader.close(); reader = null; OfferOcr.reset(); }
        if (projection != null) {
            // The field is cleared before stop(), whose onStop posts stopCapture again. That
            // second call then finds no projection to stop.
            MediaProjection ended = projection;
            projection = null;
            ended.stop();
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        partialShare = false;
    }

    /** Shows or closes the floating button as the state asks, and sets its pause. */
    private void syncButton() {
        // The button needs the service connected, the copilot enabled and the overlay permission.
        // Losing any one of them closes it.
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
        // Read-modify-write of the whole list. The method is synchronized so calls in this process
        // do not overwrite each other.
        try {
            JSONArray old = new JSONArray(prefs(c).getString("history", "[]"));
            // With km 0, perKm is infinite or NaN. JSONObject.put then throws for a new entry, and
            // the catch drops it.
            double perKm = offer.value / offer.km;
            // null only when both ends are missing. One missing end becomes empty, e.g. a pickup
            // alone gives "<pickup> → ".
            String address = offer.pickupAddress == null && offer.dropoffAddress == null ? null
                    : (offer.pickupAddress == null ? "" : offer.pickupAddress) + " → "
                    + (offer.dropoffAddress == null ? "" : offer.dropoffAddress);
            // Only the newest entry (index 0) is ever merged into.
            JSONObject last = old.length() > 0 ? old.getJSONObject(0) : null;
            if (last != null && HistoryMerge.canMerge(
                    ReminderLogic.today(last.getLong("at")).equals(ReminderLogic.today(now)), now, last.getLong("at"),
                    last.optString("signature", null), last.getDouble("value"), last.getDouble("value"),
                    last.getDouble("perKm"), last.optString("address", null),
                    offer.signature, offer.value, offer.value, perKm, address)) {
                // A merge refreshes the time and the addresses; value, grade and the other fields
                // stay from the first sighting.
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
            // The new entry goes first, then older ones up to HISTORY_MAX, so the oldest fall off.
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
                // ongoing is added to the returned JSON only, never saved.
                newest.put("ongoing", HistoryMerge.ongoing(newest.getLong("at"), System.currentTimeMillis()));
            }
            return list.toString();
        } catch (JSONException e) { return "[]"; }
    }

    @Override public void onInterrupt() {}

    /** After the screen turns or resizes, the floating button takes its dock side on the new width. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (button != null) button.reposition();
    }

    @Override public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        // Runs from both onUnbind and onDestroy. A null state means the service never connected.
        if (state == null) return;
        state.onServiceDisconnected();
        // A newer connected instance keeps its place.
        if (running == this) running = null;
        // Drops the loop, the hide timer and any posted work.
        handler.removeCallbacksAndMessages(null);
        hideCard();
        stopCapture();
        OfferOcr.reset();
        if (button != null) { button.close(); button = null; }
        CopilotKeepAlive.sync(this);
    }
}
