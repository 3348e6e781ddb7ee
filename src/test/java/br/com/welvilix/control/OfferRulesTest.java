package br.com.welvilix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The reading rules: OfferParser, ScreenGate, OfferAddresses, OfferMath and OfferCardData. */
public class OfferRulesTest {
    static final String UBER = CopilotServiceTest.UBER;
    /**
     * Text of the app's own card. withoutOwnCard removes it only when the footer line is present,
     * as the test below shows.
     */
    static final String OWN_CARD = "WELVILIX · Uber\nBOA\nR$/km\n2,00\nR$/hora\n60,00\nR$ 19,00\n9,5 km\n19 min\n"
            + "Receita bruta · busca + viagem\n";

    /**
     * Only value, km and minutes are set; every other field keeps its default.
     */
    static OfferParser.Offer offer(double value, double km, double minutes) {
        OfferParser.Offer o = new OfferParser.Offer();
        o.value = value; o.km = km; o.minutes = minutes;
        return o;
    }

    @Test public void parserChoosesTheTotalPrice() {
        OfferParser.Offer o = OfferParser.parse(UBER);
        assertEquals(23.5, o.value, 1e-9);
        assertEquals(10.0, o.km, 1e-9);
        assertEquals(17.0, o.minutes, 1e-9);
        // Value with 2 decimals, km with 3 and minutes with 1, joined by colons, then a fourth
        // field from the UBER text.
        assertEquals("23.50:10.000:17.0:4.92", o.signature);
        // A second, different price is refused unless one price is anchored by "/km aprox."
        assertEquals(23.5, OfferParser.parse("R$ 5,00\n" + UBER).value, 1e-9);
        // Without the anchor two different prices remain, so nothing is read. lastReject is static
        // and holds the reason of the latest parse.
        assertNull(OfferParser.parse(UBER.replace("R$ 2,35/km aprox.", "R$ 5,00")));
        assertEquals("PRECOS_DIFERENTES", OfferParser.lastReject);
        // Fees already included are not a second price; a fee that is "not included" is.
        String fees = "99Pop\nR$ 18,00\n+R$ 2,00 incluídos\n4 min (1,2 km)\n15 min (7,0 km)\nAceitar";
        assertEquals(18.0, OfferParser.parse(fees).value, 1e-9);
        assertEquals(18.0, OfferParser.parse(fees.replace("+R$ 2,00 incluídos", "Incluídos: R$ 2,00")).value, 1e-9);
        assertNull(OfferParser.parse(fees.replace("+R$ 2,00 incluídos", "R$ 2,00 não incluídos")));
        // A finished trip or an earnings screen is not an offer.
        assertNull(OfferParser.parse(UBER + "\nViagem concluída"));
        assertEquals("TELA_DE_RESUMO", OfferParser.lastReject);
        assertNull(OfferParser.parse("UberX\nResumo da semana\nR$ 900,00\n30 km · 40 min\n3 km · 10 min"));
        assertEquals("TELA_DE_GANHOS", OfferParser.lastReject);
    }

    @Test public void parserCutsTheOwnCardAndSplitsStacks() {
        assertEquals(UBER + "\n", OfferParser.withoutOwnCard(UBER + "\n" + OWN_CARD));
        // Without its footer the card is left in place.
        String noFooter = OWN_CARD.replace("Receita bruta · busca + viagem\n", "");
        assertEquals(noFooter, OfferParser.withoutOwnCard(noFooter));
        // Two different offers stacked: ambiguous, none read.
        String second = "R$ 40,00\n6 min (2,0 km)\n30 min (20,0 km)\nAceitar";
        OfferParser.Result stack = OfferParser.parseDetailed("UberX\nR$ 23,50\n5 min (1,8 km)\n12 min (8,2 km)\nAceitar\n" + second);
        assertTrue(stack.ambiguousStack);
        assertTrue(stack.offers.isEmpty());
        assertEquals("PILHA", ScreenGate.decide("UberX\nR$ 23,50\n5 min (1,8 km)\n12 min (8,2 km)\nAceitar\n" + second).reject);
        // The same trip repeated under equal prices counts once.
        OfferParser.Result same = OfferParser.parseDetailed("UberX\nR$ 23,50\n5 min (1,8 km)\n12 min (8,2 km)\nAceitar\n"
                + "R$ 23,50\n5 min (1,8 km)\n12 min (8,2 km)\nAceitar");
        assertEquals(1, same.offers.size());
        // A 99 list with "Escolher" under each offer gives one offer a block.
        OfferParser.Result list = OfferParser.parseDetailed("R$ 12,00\n3 min (1,0 km)\n10 min (4,0 km)\nEscolher\n"
                + "R$ 30,00\n5 min (2,0 km)\n25 min (15,0 km)\nEscolher");
        assertEquals(2, list.offers.size());
        assertEquals(30.0, list.offers.get(1).value, 1e-9);
        assertEquals(17.0, list.offers.get(1).km, 1e-9);
    }

    @Test public void parserReadsRatingsTripsAndDurations() {
        // trips gets the rating so it can skip that number and take the count.
        assertEquals(4.9, OfferParser.rating("4,9 • 22 corridas"), 1e-9);
        assertEquals(Integer.valueOf(22), OfferParser.trips("4,9 • 22 corridas", 4.9));
        // OCR lost the comma: "4 97" is read as 4.97.
        assertEquals(4.97, OfferParser.rating("4 97 (86)"), 1e-9);
        assertEquals(Integer.valueOf(86), OfferParser.trips("4 97 (86)", 4.97));
        // Two ratings are ambiguous, and 5,50 is above the scale, so both give null.
        assertNull(OfferParser.rating("★ 4,9 e ★ 4,7"));
        assertNull(OfferParser.rating("Nota: 5,50"));
        assertNull(OfferParser.trips("4,9 (12) 4,9 (13)", 4.9));
        // 1 h e 3 min = 63, and 2 horas = 120 minutes.
        assertEquals(63.0, OfferParser.duration("1 h e 3 min"), 1e-9);
        assertEquals(9.5, OfferParser.duration("9,5 min"), 1e-9);
        assertEquals(120.0, OfferParser.duration("2 horas"), 1e-9);
        // Accepts both the Brazilian form, with a dot for thousands and a comma for decimals, and
        // a plain dot decimal.
        assertEquals(1234.56, OfferParser.decimal("1.234,56"), 1e-9);
        assertEquals(3.42, OfferParser.decimal("3.42"), 1e-9);
        // An OCR "I h e" is read as "1 h e".
        assertEquals(75.0, OfferParser.parse("UberX\nR$ 60,00\nI h e 10 min (40 km)\n5 min (2 km)\nAceitar").minutes, 1e-9);
    }

    @Test public void gateRejectsAndNamesThePlatform() {
        assertEquals("SEM_OFERTA", ScreenGate.reject("", null));
        // Zero minutes, 301 km or a price of 1.5 are each refused whatever the text.
        assertEquals("SEM_TEMPO", ScreenGate.reject("Aceitar", offer(20, 5, 0)));
        assertEquals("KM_INVALIDO", ScreenGate.reject("Aceitar", offer(20, 301, 10)));
        assertEquals("PRECO_INVALIDO", ScreenGate.reject("Aceitar", offer(1.5, 5, 10)));
        // Without "Aceitar" the screen is a weak signal. With the app's own markers it is the
        // app's own screen, unless "Aceitar" is also there.
        assertEquals("SINAL_FRACO", ScreenGate.reject("R$ 20", offer(20, 5, 10)));
        assertEquals("PROPRIO_WELVILIX", ScreenGate.reject("Nova corrida\nLucro estimado", offer(20, 5, 10)));
        assertNull(ScreenGate.reject("Nova corrida\nLucro estimado\nAceitar", offer(20, 5, 10)));
        assertEquals("OCR_VAZIO", ScreenGate.decide("  ").reject);
        assertEquals("Uber", ScreenGate.platform(UBER));
        assertEquals("99", ScreenGate.platform("99Pop\nR$ 10"));
        assertEquals("inDrive", ScreenGate.platform("inDrive"));
        // Text naming two platforms, and null, both fall back to "Oferta".
        assertEquals("Oferta", ScreenGate.platform("UberX ou 99Pop"));
        assertEquals("Oferta", ScreenGate.platform(null));
    }

    @Test public void gateReadsAScreenThatAlsoShowsTheOwnCard() {
        // The anchor is removed, so the card's R$ 19,00 would be a second price. The card must be
        // cut first, whether it is below or above the offer.
        ScreenGate.Decision d = ScreenGate.decide(UBER.replace("R$ 2,35/km aprox.\n", "") + "\n" + OWN_CARD);
        assertNull(d.reject);
        assertEquals(23.5, d.offers.get(0).value, 1e-9);
        assertEquals("Uber", d.platform);
        ScreenGate.Decision cardAbove = ScreenGate.decide(OWN_CARD + UBER.replace("R$ 2,35/km aprox.\n", ""));
        assertEquals(23.5, cardAbove.offers.get(0).value, 1e-9);
    }

    /**
     * RGBA at 4 bytes per pixel, with gray in R, G and B and alpha 255. The buffer is flipped so
     * reading starts at byte 0.
     */
    static ByteBuffer frame(int width, int height, int gray) {
        ByteBuffer b = ByteBuffer.allocate(width * height * 4);
        for (int i = 0; i < width * height; i++) b.put((byte) gray).put((byte) gray).put((byte) gray).put((byte) 255);
        b.flip();
        return b;
    }

    @Test public void gateSamplesFramesWithMasks() {
        // Row stride 32 = 8 pixels × 4 bytes.
        ScreenGate.Frame white = ScreenGate.sample(frame(8, 8, 255), 8, 8, 32, 4, null, 4, 4);
        assertEquals(0.0, white.dark, 1e-9);
        assertEquals(white.hash, ScreenGate.sample(frame(8, 8, 255), 8, 8, 32, 4, null, 4, 4).hash);
        assertEquals(1.0, ScreenGate.sample(frame(8, 8, 0), 8, 8, 32, 4, null, 4, 4).dark, 1e-9);
        // A change under a masked rect (the app's own card) keeps the hash; elsewhere it changes it.
        ByteBuffer changed = frame(8, 8, 255);
        // Offset 5 * 32 + 5 * 4 is pixel (5,5). Its RGB is set to black and alpha is kept; the
        // mask rect from (4,4) covers it.
        changed.put(5 * 32 + 5 * 4, (byte) 0).put(5 * 32 + 5 * 4 + 1, (byte) 0).put(5 * 32 + 5 * 4 + 2, (byte) 0);
        int[] mask = {4, 4, 8, 8};
        assertEquals(ScreenGate.sample(frame(8, 8, 255), 8, 8, 32, 4, mask, 4, 4).hash,
                ScreenGate.sample(changed, 8, 8, 32, 4, mask, 4, 4).hash);
        assertNotEquals(white.hash, ScreenGate.sample(changed, 8, 8, 32, 4, null, 4, 4).hash);
        // Everything masked: no usable sample reads as dark.
        assertEquals(1.0, ScreenGate.sample(frame(8, 8, 255), 8, 8, 32, 4, new int[]{0, 0, 8, 8}, 4, 4).dark, 1e-9);
        // Width 720 keeps the ratio: 2400 × 720 / 1080 = 1600.
        assertEquals(720, ScreenGate.captureSize(1080, 2400, 720)[0]);
        assertEquals(1600, ScreenGate.captureSize(1080, 2400, 720)[1]);
        // A capture of 1200 rows out of a 2400-row screen counts as partial.
        assertTrue(ScreenGate.partialShare(1080, 1200, 1080, 2400));
        assertFalse(ScreenGate.partialShare(1080, 2400, 1080, 2400));
    }

    @Test public void addressesComeFromBetweenTheTwoLegs() {
        OfferParser.Offer o = offer(23.5, 10, 17);
        OfferAddresses.fill(o, UBER);
        assertEquals("Rua das Flores, 120 - Centro", o.pickupAddress);
        assertEquals("Avenida Paulista, 1000 - Bela Vista", o.dropoffAddress);
        OfferParser.Offer three = offer(23.5, 10, 17);
        // A third leg makes it unclear which text lies between pickup and dropoff, so both
        // addresses stay null.
        OfferAddresses.fill(three, UBER + "\n3 min (1 km)\nRua Três");
        assertNull(three.pickupAddress);
        assertNull(three.dropoffAddress);
    }

    @Test public void gradesAgainstTheGoals() {
        assertEquals(-1, OfferMath.grade(20, 0, 10, 0, 1, 2, 30, 60));
        assertEquals(0, OfferMath.grade(10, 10, 0, 1.5, 1, 2, 30, 60));
        assertEquals(-1, OfferMath.grade(20, 10, 0, 1.5, 1, 2, 30, 60));
        assertEquals(2, OfferMath.grade(30, 10, 20, 0, 2, 3, 60, 90));
        assertEquals(1, OfferMath.grade(30, 10, 30, 0, 2, 3, 60, 90));
        assertEquals(0, OfferMath.grade(15, 10, 20, 0, 2, 3, 60, 90));
        assertEquals(1, OfferMath.grade(25, 10, 60, 0, 2, 1, 20, 30));
        assertEquals("Confira o tempo", OfferMath.label(-1));
    }

    @Test public void cardDataFormatsAndPlaceholders() {
        // 1234.5 / 12.34 = 100.04 per km, and 1234.5 / 30 min × 60 = 2469 per hour. km is shown
        // with one decimal.
        OfferParser.Offer o = offer(1234.5, 12.34, 30);
        o.rating = 4.9; o.trips = 12345;
        OfferCardData d = new OfferCardData(o, "99", 1, true, false);
        assertEquals("R$ 1.234,50", d.fare);
        assertEquals("12,3 km", d.distance);
        assertEquals("30 min", d.duration);
        assertEquals("100,04", d.perKm);
        assertEquals("2.469,00", d.perHour);
        assertEquals("4,90", d.rating);
        assertEquals("12.345 corridas", d.trips);
        assertEquals("MÉDIA", d.quality());
        assertEquals("ENTRE MÍNIMO E META", d.status);
        // A blank platform falls back to "Oferta"; the last flag shows dashes in place of the
        // numbers.
        OfferCardData loading = new OfferCardData(o, " ", 2, true, true);
        assertEquals("Oferta", loading.platform);
        assertEquals("R$ —", loading.fare);
        assertEquals("— km", loading.distance);
        assertEquals("— min", loading.duration);
        assertEquals("—", loading.perKm);
        assertEquals("— corridas", loading.trips);
        assertEquals("", loading.quality());
        // A rating above 5 is shown as a dash.
        o.rating = 5.5;
        OfferCardData unevaluated = new OfferCardData(o, "Uber", 2, false, false);
        assertEquals("—", unevaluated.rating);
        assertEquals("", unevaluated.status);
        assertEquals(-1, new OfferCardData(o, "Uber", 3, true, false).evaluatedGrade);
    }
}
