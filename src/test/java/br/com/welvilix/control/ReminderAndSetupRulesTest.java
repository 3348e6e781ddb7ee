package br.com.welvilix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZonedDateTime;
import java.util.List;

/** ReminderLogic, SetupGate and OemPower. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAndSetupRulesTest {
    /**
     * Builds epoch ms for a wall-clock time in ReminderLogic.SP, the zone the logic itself uses.
     */
    static long sp(int year, int month, int day, int hour, int minute) {
        return ZonedDateTime.of(year, month, day, hour, minute, 0, 0, ReminderLogic.SP).toInstant().toEpochMilli();
    }

    @Test public void reminderDatesAndTimes() {
        // 02:30 UTC is still the day before in São Paulo.
        assertEquals("2026-03-09", ReminderLogic.today(ZonedDateTime.parse("2026-03-10T02:30:00Z").toInstant().toEpochMilli()));
        // 2024 is a leap year, so the 29th rolls to March 1.
        assertEquals("2024-03-01", ReminderLogic.tomorrow("2024-02-29"));
        assertTrue(ReminderLogic.validDate("2024-02-29"));
        assertFalse(ReminderLogic.validDate("2023-02-29"));
        // Month and day must be zero-padded; null is invalid.
        assertFalse(ReminderLogic.validDate("2026-3-10"));
        assertFalse(ReminderLogic.validDate(null));
        // nextAt gives the hour strictly after now: at exactly 9:00 it moves to the next day, and
        // it crosses into a new year.
        assertEquals(sp(2026, 3, 10, 9, 0), ReminderLogic.nextAt(sp(2026, 3, 10, 8, 59), 9));
        assertEquals(sp(2026, 3, 11, 9, 0), ReminderLogic.nextAt(sp(2026, 3, 10, 9, 0), 9));
        assertEquals(sp(2026, 3, 10, 19, 0), ReminderLogic.nextAt(sp(2026, 3, 10, 9, 0), 19));
        assertEquals(sp(2027, 1, 1, 9, 0), ReminderLogic.nextAt(sp(2026, 12, 31, 23, 0), 9));
    }

    @Test public void reminderTextsAndRules() {
        // The amount is in cents: 1234567 is R$ 12.345,67. A negative sign goes before "R$".
        assertEquals("R$ 12.345,67", ReminderLogic.brl(1234567));
        assertEquals("R$ 0,05", ReminderLogic.brl(5));
        assertEquals("-R$ 1.000,00", ReminderLogic.brl(-100000));
        // Blank gives "sem nome", and tabs become spaces. Text over 60 characters is cut to 60,
        // with "..." included in the count.
        assertEquals("sem nome", ReminderLogic.clean(" \n "));
        assertEquals("a b", ReminderLogic.clean("a\tb"));
        assertEquals(60, ReminderLogic.clean("x".repeat(80)).length());
        assertTrue(ReminderLogic.clean("x".repeat(80)).endsWith("..."));
        assertEquals("Lembrete: a conta Luz vence amanhã.", ReminderLogic.billText("Luz", 0));
        // Due only when the date is tomorrow and the flag is false; an impossible date such as Feb
        // 30 is never due.
        assertTrue(ReminderLogic.billDue("2026-03-11", false, "2026-03-10"));
        assertFalse(ReminderLogic.billDue("2026-03-11", true, "2026-03-10"));
        assertFalse(ReminderLogic.billDue("2026-03-12", false, "2026-03-10"));
        assertFalse(ReminderLogic.billDue("2026-02-30", false, "2026-02-29"));
        long now = sp(2026, 3, 10, 19, 0);
        // A zero time never counts, and a full DAY must have passed. The third argument equal to
        // today stops it, and so does a streak at MAX_IDLE_STREAK.
        assertFalse(ReminderLogic.idleDue(0, now, "", 0));
        assertFalse(ReminderLogic.idleDue(now - ReminderLogic.DAY + 1, now, "", 0));
        assertTrue(ReminderLogic.idleDue(now - ReminderLogic.DAY, now, "", 2));
        assertFalse(ReminderLogic.idleDue(now - ReminderLogic.DAY, now, "2026-03-10", 0));
        assertFalse(ReminderLogic.idleDue(now - ReminderLogic.DAY, now, "2026-03-09", ReminderLogic.MAX_IDLE_STREAK));
    }

    @Test public void setupHealthAndSteps() {
        // The first false flag decides the state; with all four true, the fifth picks paused or
        // active.
        assertEquals("off", SetupGate.health(false, false, false, false, true));
        assertEquals("needs_permission", SetupGate.health(true, false, false, false, true));
        assertEquals("needs_capture", SetupGate.health(true, true, false, false, true));
        assertEquals("stalled", SetupGate.health(true, true, true, false, true));
        assertEquals("paused", SetupGate.health(true, true, true, true, true));
        assertEquals("active", SetupGate.health(true, true, true, true, false));
        // Step names are case-sensitive.
        assertTrue(SetupGate.allowedStep("autostart"));
        assertFalse(SetupGate.allowedStep("Autostart"));
        assertFalse(SetupGate.allowedStep(null));
        // The second argument alone can place a device in the family.
        assertTrue(SetupGate.isXiaomiFamily(null, "POCO"));
        assertFalse(SetupGate.isXiaomiFamily("samsung", null));
    }

    @Test public void oemFamiliesAndTheirAutostartScreens() {
        assertEquals("xiaomi", OemPower.family("Xiaomi", "Redmi Note 12"));
        assertEquals("samsung", OemPower.family("samsung", "SM-A546E"));
        assertEquals("huawei", OemPower.family("HONOR", "X8"));
        assertEquals("vivo", OemPower.family("iQOO", null));
        assertEquals("transsion", OemPower.family("INFINIX MOBILITY", "X6816"));
        assertEquals("other", OemPower.family(null, null));
        // The first match wins: "Xiaomi" comes before a model that names another brand.
        assertEquals("xiaomi", OemPower.family("Xiaomi", "samsung look-alike"));
        // Xiaomi gets 2 screens, OnePlus 6 and Motorola none. The intents carry
        // FLAG_ACTIVITY_NEW_TASK.
        List<Intent> xiaomi = OemPower.autostart("xiaomi");
        assertEquals(2, xiaomi.size());
        assertEquals("miui.intent.action.OP_AUTO_START", xiaomi.get(1).getAction());
        List<Intent> oneplus = OemPower.autostart("oneplus");
        assertEquals(6, oneplus.size());
        assertEquals("com.oneplus.security", oneplus.get(5).getComponent().getPackageName());
        assertTrue((oneplus.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(OemPower.autostart("motorola").isEmpty());
        assertEquals(OemPower.tip("oppo"), OemPower.tip("realme"));
    }
}
