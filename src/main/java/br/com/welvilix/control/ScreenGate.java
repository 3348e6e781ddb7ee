/*
 * Filters OCR text for ride offers. decide parses the offers, rejects each one by range and
 * keyword checks, and tags a platform name. Separate helpers sample a capture buffer into a coarse
 * hash and a dark share for change detection, pick an even capture size, and tell whether a shared
 * source covers only part of the screen. The platform patterns pick the label, STRONG decides
 * whether the text looks like an offer at all, and OWN_APP catches this app's own screens.
 */
package br.com.welvilix.control;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Porteiro local de baixo custo que decide se o texto lido traz uma oferta valida. */
public final class ScreenGate {
    /**
     * Result of decide: the accepted offers, a reject code set only when none were accepted, and a
     * platform label.
     */
    public static final class Decision {
        public final List<OfferParser.Offer> offers;
        public final String reject;
        public final String platform;
        Decision(List<OfferParser.Offer> offers, String reject, String platform) {
            this.offers = offers;
            this.reject = reject;
            this.platform = platform;
        }
    }

    /**
     * hash fingerprints the sampled luminance; dark is the share of samples with luminance under
     * 16, from 0 to 1.
     */
    public static final class Frame {
        public final long hash;
        public final double dark;
        Frame(long hash, double dark) {
            this.hash = hash;
            this.dark = dark;
        }
    }

    private static final int CASE_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    private static final Pattern UBER = Pattern.compile("\\buber\\b|uber\\s*x\\b|uberx|/\\s*km\\s*aprox|\\bcomfort\\b|\\bpriority\\b|uber\\s*(?:moto|flash|black|juntos|envios)|radar de viagens", CASE_FLAGS);
    private static final Pattern NINETY_NINE = Pattern.compile("\\b99\\s*(?:pop|plus|moto|t[aá]xi|entrega|comfort)\\b|taxa\\s*99|pop\\s+expresso|perfil\\s+(?:premium|essencial)|\\b99\\s*motorista", CASE_FLAGS);
    private static final Pattern INDRIVE = Pattern.compile("in\\s*drive|aceitar\\s+por\\s*R\\$|\\bnegocia\\b|ofere[çc]a\\s+sua\\s+tarifa", CASE_FLAGS);
    private static final Pattern STRONG = Pattern.compile("\\baceitar\\b|\\bselecionar\\b|\\bescolher\\b|/\\s*km\\s*aprox|\\(\\s*[0-9]+[.,]?[0-9]*\\s*km\\s*\\)|\\buber\\s*x\\b|\\buberx\\b|\\bcomfort\\b|\\bpriority\\b|\\b99\\s*(?:pop|plus|moto|t[aá]xi|entrega)\\b|pop\\s+expresso|nova\\s+(?:corrida|viagem|solicita[çc][ãa]o)|corrida\\s+dispon[ií]vel|entrega\\s+dispon[ií]vel|solicita[çc][ãa]o\\s+de\\s+(?:corrida|viagem)|\\bin\\s*drive\\b|oferta\\s+de\\s+teste", CASE_FLAGS);
    private static final Pattern OWN_APP = Pattern.compile("welvilix\\s+control|copiloto\\s+welvilix|receita\\s+bruta\\s*·\\s*busca|lucro\\s+estimado", CASE_FLAGS);

    private ScreenGate() {}

    /**
     * Exactly one platform pattern must match. None or several give the generic label: text
     * matching both the first and third patterns yields Oferta.
     */
    public static String platform(String text) {
        if (text == null) return "Oferta";
        int hits = 0;
        boolean uber = UBER.matcher(text).find();
        boolean ninetyNine = NINETY_NINE.matcher(text).find();
        boolean indrive = INDRIVE.matcher(text).find();
        if (uber) hits++;
        if (ninetyNine) hits++;
        if (indrive) hits++;
        if (hits != 1) return "Oferta";
        return uber ? "Uber" : ninetyNine ? "99" : "inDrive";
    }

    public static boolean strongSignal(String text) {
        return text != null && STRONG.matcher(text).find();
    }

    /**
     * Checks run in order and the first failure code is returned, or null when the offer passes.
     * km must lie in (0, 300] and value in [2, 3000], and the keyword checks use the text with the
     * app's own card removed.
     */
    public static String reject(String text, OfferParser.Offer offer) {
        if (offer == null) return "SEM_OFERTA";
        String context = text == null ? "" : text;
        String clean = OfferParser.withoutOwnCard(context);
        if (offer.minutes <= 0) return "SEM_TEMPO";
        if (offer.km <= 0 || offer.km > 300) return "KM_INVALIDO";
        if (offer.value < 2 || offer.value > 3000) return "PRECO_INVALIDO";
        if (!strongSignal(clean)) return "SINAL_FRACO";
        // Text from this app's own screen is rejected unless an accept or select word, or the
        // per-km hint, is also present.
        if (OWN_APP.matcher(clean).find()
                && !Pattern.compile("\\baceitar\\b|\\bselecionar\\b|/\\s*km\\s*aprox", CASE_FLAGS).matcher(clean).find()) {
            return "PROPRIO_WELVILIX";
        }
        return null;
    }

    public static Decision decide(String text) {
        String input = text == null ? "" : text;
        if (input.trim().isEmpty()) return new Decision(new ArrayList<>(), "OCR_VAZIO", "Oferta");
        OfferParser.Result parsed = OfferParser.parseDetailed(input);
        List<OfferParser.Offer> accepted = new ArrayList<>();
        String firstReject = null;
        for (OfferParser.Offer offer : parsed.offers) {
            // Each offer is checked against the whole input, and the first failure is kept for
            // reporting.
            String reason = reject(input, offer);
            if (reason == null) accepted.add(offer);
            else if (firstReject == null) firstReject = reason;
        }
        if (accepted.isEmpty()) {
            // With no per-offer reason, as when nothing parsed, the code is PILHA for an ambiguous
            // stack. Otherwise it is the parser's lastReject, read right after parseDetailed, and
            // SEM_OFERTA when that is empty.
            if (firstReject == null) firstReject = parsed.ambiguousStack ? "PILHA"
                    : OfferParser.lastReject.isEmpty() ? "SEM_OFERTA" : OfferParser.lastReject;
        }
        return new Decision(accepted, accepted.isEmpty() ? firstReject : null,
                platform(OfferParser.withoutOwnCard(input)));
    }

    /**
     * Samples the centres of a columns by rows grid from an RGB-ordered plane, skipping masked
     * points and offsets past the buffer end. The hash is 64-bit FNV-1a over luminance quantized
     * to 16 levels, mixed with the grid position, so small brightness noise leaves it unchanged.
     * If every sample is skipped, dark is 1.0.
     */
    public static Frame sample(ByteBuffer plane, int width, int height, int rowStride, int pixelStride,
                        int[] maskedRects, int columns, int rows) {
        long hash = 0xcbf29ce484222325L;
        int darkCount = 0; int total = 0;
        for (int iy = 0; iy < rows; iy++) {
            // Cell centre example: height 1600 with 8 rows gives y 100, 300, up to 1500.
            int y = (int) ((iy + 0.5) * height / rows);
            for (int ix = 0; ix < columns; ix++) {
                int x = (int) ((ix + 0.5) * width / columns);
                if (masked(maskedRects, x, y)) continue;
                int offset = y * rowStride + x * pixelStride;
                if (offset + 2 >= plane.limit()) continue;
                int red = plane.get(offset) & 0xff;
                int green = plane.get(offset + 1) & 0xff;
                int blue = plane.get(offset + 2) & 0xff;
                // Integer luma with weights 0.299, 0.587 and 0.114.
                int luminance = (red * 299 + green * 587 + blue * 114) / 1000;
                if (luminance < 16) darkCount++;
                total++;
                hash ^= (luminance >> 4) + (ix << 5) + (iy << 12);
                hash *= 0x100000001b3L;
            }
        }
        return new Frame(hash, total == 0 ? 1.0 : darkCount / (double) total);
    }

    /**
     * Masks are flat quadruples of left, top, right and bottom, with right and bottom exclusive. A
     * trailing incomplete group is ignored, and null means nothing is masked.
     */
    static boolean masked(int[] masks, int x, int y) {
        if (masks == null) return false;
        for (int i = 0; i + 3 < masks.length; i += 4) {
            if (x >= masks[i] && x < masks[i + 2] && y >= masks[i + 1] && y < masks[i + 3])
                return true;
        }
        return false;
    }

    /**
     * Scales so the short side is at most targetShort, keeping the aspect ratio, then rounds each
     * side, clears its low bit to make it even, and keeps it at least 2; 1080x2400 with 720 gives
     * 720x1600. Non-positive sizes fall back to 720x1600.
     */
    public static int[] captureSize(int width, int height, int targetShort) {
        int shortSide = Math.min(width, height);
        if (shortSide <= 0) return new int[]{720, 1600};
        double ratio = shortSide > targetShort ? targetShort / (double) shortSide : 1.0;
        int scaledWidth = Math.max(2, (int) Math.round(width * ratio)) & ~1;
        int scaledHeight = Math.max(2, (int) Math.round(height * ratio)) & ~1;
        return new int[]{scaledWidth, scaledHeight};
    }

    /**
     * True when the source covers under 60% of the screen area, or under 80% with aspect ratios
     * differing by more than 0.08. For example, 1000x1800 on 1080x2400 covers 69% with ratios 1.80
     * and 2.22, so the result is true. Any non-positive size gives false.
     */
    public static boolean partialShare(int sourceWidth, int sourceHeight, int screenWidth, int screenHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || screenWidth <= 0 || screenHeight <= 0) return false;
        double sourceArea = sourceWidth * (double) sourceHeight;
        double screenArea = screenWidth * (double) screenHeight;
        double sourceRatio = Math.max(sourceWidth, sourceHeight) / (double) Math.min(sourceWidth, sourceHeight);
        double screenRatio = Math.max(screenWidth, screenHeight) / (double) Math.min(screenWidth, screenHeight);
        return sourceArea < screenArea * 0.80 && Math.abs(sourceRatio - screenRatio) > 0.08
                || sourceArea < screenArea * 0.60;
    }
}
