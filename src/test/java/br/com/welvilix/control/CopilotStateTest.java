package br.com.welvilix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** CopilotState's read rules and HistoryMerge. */
public class CopilotStateTest {
    static CopilotState connected() {
        Map<String, Object> values = new HashMap<>();
        CopilotState s = new CopilotState(new CopilotState.Store() {
            @Override public boolean getBoolean(String key, boolean def) { return (Boolean) values.getOrDefault(key, def); }
            @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
            @Override public String getString(String key, String def) { return (String) values.getOrDefault(key, def); }
            @Override public void putString(String key, String value) { values.put(key, value); }
        });
        s.onServiceConnected(1_000);
        return s;
    }

    @Test public void queueHoldsOneInspectionUntilItRunsOrTimesOut() {
        CopilotState s = connected();
        assertTrue(s.tryQueueInspect(1_000));
        assertFalse(s.tryQueueInspect(1_500));
        assertTrue(s.tryQueueInspect(1_000 + CopilotState.QUEUE_TIMEOUT_MS));
        s.inspectRan();
        assertTrue(s.tryQueueInspect(2_100));
        assertFalse(s.loopStale(6_000));
        assertTrue(s.loopStale(6_001));
    }

    @Test public void readTokensKeepTheGapAndDropCancelledReads() {
        CopilotState s = connected();
        int first = s.tryBeginRead(10_000, 2_000);
        assertEquals(1, first);
        assertEquals(0, s.tryBeginRead(10_500, 2_000));
        assertTrue(s.finishRead(first));
        assertEquals(0, s.tryBeginRead(11_000, 2_000));
        int second = s.tryBeginRead(12_000, 2_000);
        assertEquals(2, second);
        // A read running for READ_TIMEOUT_MS is stuck: a new one replaces it and the old result is dropped.
        int third = s.tryBeginRead(12_000 + CopilotState.READ_TIMEOUT_MS, 2_000);
        assertTrue(third > second);
        assertEquals(1, s.stuckResets());
        assertFalse(s.finishRead(second));
        // Pausing cancels the read in flight; nothing reads while paused.
        s.userPause(true);
        assertFalse(s.finishRead(third));
        assertEquals(0, s.tryBeginRead(200_000, 0));
        s.userPause(false);
        int epoch = s.epoch();
        s.bumpEpoch();
        assertNotEquals(epoch, s.epoch());
        assertTrue(s.tryBeginRead(300_000, 0) > 0);
    }

    @Test public void cardIsKeptWhileSeenWithinItsTtl() {
        CopilotState s = connected();
        assertEquals(CopilotState.CARD_NEW, s.decideCard("a", "Uber", 0));
        assertEquals(CopilotState.CARD_KEEP, s.decideCard("a", "Uber", CopilotState.CARD_TTL_MS - 1));
        assertEquals(CopilotState.CARD_KEEP, s.decideCard("a", "Uber", 2 * CopilotState.CARD_TTL_MS - 2));
        assertEquals(CopilotState.CARD_NEW, s.decideCard("a", "Uber", 4 * CopilotState.CARD_TTL_MS));
        assertEquals(CopilotState.CARD_NEW, s.decideCard("a", "99", 4 * CopilotState.CARD_TTL_MS));
        s.cardHidden();
        assertEquals(CopilotState.CARD_NEW, s.decideCard("a", "99", 4 * CopilotState.CARD_TTL_MS));
        s.setReadMode("ocr");
        assertEquals("ocr", s.readMode());
        assertEquals(CopilotState.CARD_NEW, s.decideCard("a", "99", 4 * CopilotState.CARD_TTL_MS));
        s.userDisable();
        assertEquals(CopilotState.CARD_SKIP, s.decideCard("b", "99", 0));
        s.restart(5);
        assertTrue(s.enabled());
    }

    @Test public void historyMergesTheSameOfferOnly() {
        long now = 10 * 60_000;
        assertTrue(HistoryMerge.canMerge(true, now, 0, "s", 20, 20, 2, "A", "s", 20, 20, 2, "A"));
        assertTrue(HistoryMerge.canMerge(true, now, 0, "s", 20, 20, 2, null, "s", 20, 20, 2, "B"));
        assertFalse(HistoryMerge.canMerge(true, now, 0, "s", 20, 20, 2, "A", "s", 20, 20, 2, "B"));
        assertFalse(HistoryMerge.canMerge(true, now, 0, "s", 20, 20, 2, "A", "t", 20, 20, 2, "A"));
        assertFalse(HistoryMerge.canMerge(true, now, 0, "s", 20, 20, 2, "A", "s", 21, 21, 2, "A"));
        assertFalse(HistoryMerge.canMerge(false, now, 0, "s", 20, 20, 2, "A", "s", 20, 20, 2, "A"));
        assertTrue(HistoryMerge.canMerge(false, now, now - 60_000, "s", 20, 20, 2, "A", "s", 20, 20, 2, "A"));
        assertFalse(HistoryMerge.canMerge(true, now, 0, null, 20, 20, 2, "A", "s", 20, 20, 2, "A"));
        assertTrue(HistoryMerge.ongoing(now - 60_000, now));
        assertFalse(HistoryMerge.ongoing(now - HistoryMerge.HISTORY_MERGE_MS, now));
        assertFalse(HistoryMerge.ongoing(null, now));
    }
}
