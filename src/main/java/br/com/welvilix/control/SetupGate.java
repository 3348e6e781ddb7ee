/*
 * Pure rules for guided setup: which step names are valid, a manufacturer check, and a status word
 * for the panel.
 */
package br.com.welvilix.control;

import java.util.Locale;

/** Regras puras do primeiro aparelho guiado e dos semáforos do painel. */
public final class SetupGate {
    public static final String OVERLAY = "overlay";
    public static final String CAPTURE = "capture";
    public static final String BATTERY = "battery";
    public static final String NOTIFICATIONS = "notifications";
    public static final String AUTOSTART = "autostart";
    /**
     * Allowed step names; allowedStep compares exactly, so case matters and null is rejected.
     */
    private static final String[] STEPS = {OVERLAY, CAPTURE, BATTERY, NOTIFICATIONS, AUTOSTART};

    private SetupGate() {}

    public static boolean allowedStep(String step) {
        for (String allowed : STEPS) if (allowed.equals(step)) return true;
        return false;
    }

    /**
     * Case-insensitive substring match on manufacturer and brand joined with a space; null parts
     * count as empty.
     */
    public static boolean isXiaomiFamily(String manufacturer, String brand) {
        String value = ((manufacturer == null ? "" : manufacturer) + " "
                + (brand == null ? "" : brand)).toLowerCase(Locale.ROOT);
        return value.contains("xiaomi") || value.contains("redmi") || value.contains("poco");
    }

    /**
     * The first failing condition wins, in the order off, needs_permission, needs_capture,
     * stalled, paused; only when all pass is the result active.
     */
    public static String health(boolean enabled, boolean permission, boolean capture,
                         boolean recent, boolean backPressure) {
        if (!enabled) return "off";
        if (!permission) return "needs_permission";
        if (!capture) return "needs_capture";
        if (!recent) return "stalled";
        if (backPressure) return "paused";
        return "active";
    }

    public static boolean canEnable(boolean permissionGranted) {
        return permissionGranted;
    }
}
