package br.com.welvilix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CopilotServiceTest {
    static final String UBER = "UberX\nR$ 23,50\nR$ 2,35/km aprox.\n★ 4,92 (310)\n5 min (1,8 km) de distância\n"
            + "Rua das Flores, 120 - Centro\nViagem de 12 min (8,2 km)\nAvenida Paulista, 1000 - Bela Vista\nAceitar";
    private CopilotService service;

    @Before public void connect() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        CopilotService.prefs(RuntimeEnvironment.getApplication()).edit().putString("settings",
                new JSONObject().put("minPerKm", 1.5).put("targetPerKm", 2).put("minPerHour", 40).put("targetPerHour", 60).toString()).apply();
        service = Robolectric.setupService(CopilotService.class);
        service.onServiceConnected();
    }

    /** Puts a screen of one node per line in the active window and sends the app's event. */
    void show(String pkg, String text) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        for (String line : text.split("\n")) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(line);
            shadowOf(root).addChild(node);
        }
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setRoot(root);
        shadowOf(window).setActive(true);
        shadowOf(service).setWindows(Collections.singletonList(window));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T overlay(Class<T> type) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    @Test public void uberOfferGivesGradedCardAndOneHistoryEntry() throws Exception {
        show("com.ubercab.driver", UBER);
        OfferCardView card = overlay(OfferCardView.class);
        assertEquals("WELVILIX Uber. R$/km 2,35. R$/hora 82,94. Nota do passageiro 4,92. 310 corridas. R$ 23,50. 10,0 km. 17 min. DENTRO DA META",
                card.getContentDescription());
        JSONArray history = new JSONArray(CopilotService.history(service));
        assertEquals(1, history.length());
        JSONObject entry = history.getJSONObject(0);
        assertEquals("Uber", entry.getString("platform"));
        assertEquals(2, entry.getInt("grade"));
        assertEquals("Rua das Flores, 120 - Centro", entry.getString("pickup"));
        assertEquals("Avenida Paulista, 1000 - Bela Vista", entry.getString("dropoff"));
        assertTrue(entry.getBoolean("ongoing"));

        show("com.ubercab.driver", UBER);
        assertSame(card, overlay(OfferCardView.class));
        assertEquals(1, new JSONArray(CopilotService.history(service)).length());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CopilotState.CARD_TTL_MS));
        assertNull(overlay(OfferCardView.class));
        assertFalse(CopilotService.state(service).cardVisible());
    }

    @Test public void fixtureOfferReadsAsSimulatedOnlyWhileShown() {
        String fixture = "OFERTA DE TESTE\nR$ 50,00\n★ 4,90 (300)\nBusca 2 km · 5 min\nViagem 10 km · 20 min";
        OfferFixtureActivity.visible = false;
        show(service.getPackageName(), fixture);
        assertNull(overlay(OfferCardView.class));
        OfferFixtureActivity.visible = true;
        show(service.getPackageName(), fixture);
        OfferFixtureActivity.visible = false;
        assertTrue(overlay(OfferCardView.class).getContentDescription().toString().startsWith("WELVILIX Simulada. R$/km 4,17"));
    }

    private void press(String label) {
        ViewGroup root = (ViewGroup) overlay(ViewGroup.class);
        for (int i = 0; i < root.getChildCount(); i++) {
            TextView b = (TextView) root.getChildAt(i);
            if (b.getText().toString().contains(label)) { b.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        throw new AssertionError("no button " + label);
    }

    @Test public void floatingButtonPausesAndStopsWithTheKeepAlive() {
        CopilotState state = CopilotService.state(service);
        assertEquals(CopilotKeepAlive.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        CopilotKeepAlive keepAlive = Robolectric.setupService(CopilotKeepAlive.class);
        assertEquals(Service.START_STICKY, keepAlive.onStartCommand(new Intent(), 0, 1));
        assertEquals("Welvilix · copiloto ativo",
                shadowOf(keepAlive).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        show("com.ubercab.driver", UBER);
        assertNotNull(overlay(OfferCardView.class));
        // Docked right: after the screen turns, the button follows the new width.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) overlay(ViewGroup.class).getLayoutParams();
        assertEquals(service.getResources().getDisplayMetrics().widthPixels - at.width - 8, at.x);

        ((TextView) ((ViewGroup) overlay(ViewGroup.class)).getChildAt(0)).callOnClick();
        press("Pausar leitura");
        assertTrue(state.paused());
        assertNull(overlay(OfferCardView.class));
        show("com.ubercab.driver", UBER);
        assertNull(overlay(OfferCardView.class));
        assertEquals("Ⅱ", ((TextView) ((ViewGroup) overlay(ViewGroup.class)).getChildAt(0)).getText().toString());

        ((TextView) ((ViewGroup) overlay(ViewGroup.class)).getChildAt(0)).callOnClick();
        press("Desligar copiloto");
        assertFalse(state.enabled());
        assertNull(overlay(ViewGroup.class));
        assertEquals(CopilotKeepAlive.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(Service.START_NOT_STICKY, keepAlive.onStartCommand(new Intent(), 0, 2));
        assertTrue(shadowOf(keepAlive).isStoppedBySelf());
    }
}
