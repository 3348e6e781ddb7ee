package br.com.welvilix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Reading by OCR: a frame through OfferOcr and the tesseract stand-in to the card. */
@RunWith(RobolectricTestRunner.class)
public class OcrReadingTest {
    static final String OFFER_PNG = "src/test/resources/uber-offer.png";

    /**
     * Polls up to 600 times at 50 ms, about 30 seconds, and idles the main looper each round so
     * work posted there can run. It fails if the condition never holds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void offerFrameGivesTheCardAndAHistoryEntry() throws Exception {
        // The card is asserted visible at the end, so overlay drawing is allowed first.
        ShadowSettings.setCanDrawOverlays(true);
        CopilotService service = Robolectric.setupService(CopilotService.class);
        service.onServiceConnected();
        CopilotService.state(service).setReadMode("ocr");
        shadowOf(Looper.getMainLooper()).idle();
        service.readBitmap(BitmapFactory.decodeFile(OFFER_PNG));
        await(() -> CopilotService.history(service).contains("Uber"));
        JSONArray history = new JSONArray(CopilotService.history(service));
        assertEquals(1, history.length());
        // These values are read from uber-offer.png; changing the image changes them.
        assertEquals(23.5, history.getJSONObject(0).getDouble("value"), 1e-9);
        assertEquals(10.0, history.getJSONObject(0).getDouble("km"), 1e-9);
        assertEquals("Rua das Flores, 120", history.getJSONObject(0).getString("pickup"));
        assertTrue(CopilotService.state(service).cardVisible());
        // The next frame within the gap is not read.
        assertEquals(0, CopilotService.state(service).tryBeginRead(System.currentTimeMillis(), CopilotService.OCR_GAP_MS));
    }

    @Test public void repeatedFrameReusesItsTextAndOldGenerationsAreDiscarded() throws Exception {
        AtomicReference<String[]> out = new AtomicReference<>();
        // Clears earlier results so the first read below is a full recognition whose time serves
        // as the baseline.
        OfferOcr.reset();
        long start = System.nanoTime();
        OfferOcr.readLive(BitmapFactory.decodeFile(OFFER_PNG), false, (text, error) -> out.set(new String[]{text, error}));
        await(() -> out.get() != null);
        long first = System.nanoTime() - start;
        String text = out.get()[0];
        assertTrue(text, text.contains("R$ 23,50"));

        out.set(null);
        start = System.nanoTime();
        OfferOcr.readLive(BitmapFactory.decodeFile(OFFER_PNG), false, (t, error) -> out.set(new String[]{t, error}));
        await(() -> out.get() != null);
        assertEquals(text, out.get()[0]);
        // Reuse is proven by time alone: the repeat must take under half the first read.
        assertTrue("no new recognition", System.nanoTime() - start < first / 2);

        out.set(null);
        Bitmap other = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        OfferOcr.readLive(other, false, (t, error) -> out.set(new String[]{t, error}));
        // Clears the cache while the new frame is still pending, so its read belongs to an old
        // generation. It answers with empty text and "DESCARTADO".
        OfferOcr.clearLiveCache();
        await(() -> out.get() != null);
        assertEquals("", out.get()[0]);
        assertEquals("DESCARTADO", out.get()[1]);
    }
}
