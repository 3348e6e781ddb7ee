/*
 * Runs on-device ML Kit text recognition on screen images in one daemon worker thread and posts
 * results to the main thread. A live read goes through readLive, an optional dark-panel crop,
 * readAtSize (downscale plus at most one detail retry), process (one recognizer rebuild on
 * failure) and orderedText. The recognizer, the last digest and its text are shared state. Only
 * worker tasks touch the digest cache, and cacheGeneration, bumped by clearLiveCache and reset,
 * marks older readLive requests as discarded. Every read path recycles the bitmap it is given, so
 * callers must not use it afterward.
 */
package br.com.welvilix.control;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Leitura local com ML Kit em uma unica thread de trabalho. */
public final class OfferOcr {
    /**
     * Longest side for the normal pass; larger images are scaled down to it before recognition.
     */
    static final int FAST_SIDE = 1280;
    /**
     * Longest side for the single retry used when the fast pass misses ratings.
     */
    static final int DETAIL_SIDE = 2048;
    /**
     * Callback with text and an error string; an empty error means success, and the text may still
     * be empty.
     */
    public interface Result { void complete(String text, String error); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every task, including ML Kit completion listeners, in submission order, so
     * the digest cache is only ever touched on this thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WelvilixOcr");
        t.setDaemon(true);
        return t;
    });
    /**
     * Lazily built recognizer; reader and dropReader share the class lock, so a rebuild after
     * failure and a reset cannot interleave.
     */
    private static TextRecognizer shared;
    /**
     * Bumped by clearLiveCache and reset; readLive captures it at call time and compares it later
     * to discard stale work.
     */
    private static volatile int cacheGeneration = 0;

    private static synchronized TextRecognizer reader() {
        if (shared == null) shared = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        return shared;
    }

    /**
     * Closing errors are ignored; the next reader call builds a fresh client.
     */
    private static synchronized void dropReader() {
        if (shared != null) {
            try { shared.close(); } catch (Exception ignored) {}
            shared = null;
        }
    }

    public static void warmUp() {
        // Runs one throwaway recognition on a small white 96x48 image so the recognizer exists
        // before real reads; the result is ignored and the read path recycles the image.
        Bitmap blank = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        read(blank, (text, error) -> {});
    }

    /**
     * Digest of the last live image recognized successfully in the current generation, together
     * with its text; both are read and written only inside worker tasks.
     */
    private static byte[] lastDigest;
    private static String lastLiveText = "";

    /** Volta o cache do texto lido a "" e descarta resultados em voo. */
    public static void clearLiveCache() {
        cacheGeneration++;
        // The cache reset runs as a worker task, so it is ordered after reads already queued.
        WORKER.execute(() -> { lastDigest = null; lastLiveText = ""; });
    }

    /** Zera o cache, solta o leitor do ML Kit e descarta leituras em voo
     *  pela mesma mudanca de geracao usada em clearLiveCache(). */
    public static void reset() {
        cacheGeneration++;
        // dropReader runs after queued tasks, so the next read builds a new recognizer.
        WORKER.execute(() -> { lastDigest = null; lastLiveText = ""; dropReader(); });
    }

    /** Leitura ao vivo. A mesma imagem repetida rende o mesmo texto sem
     *  novo reconhecimento. Com showingOffer, localiza o painel escuro da
     *  oferta e le so ele; se o corte nao traz todas as ofertas com nota,
     *  le a tela inteira. */
    public static void readLive(Bitmap source, boolean showingOffer, Result result) {
        // Resultado de uma geracao antiga e entregue como descartado.
        final int issuedGeneration = cacheGeneration;
        // If clearLiveCache or reset ran since this call, the caller gets empty text with error
        // DESCARTADO instead of the real result.
        final Result deliver = (text, error) -> {
            if (issuedGeneration == cacheGeneration) result.complete(text, error);
            else result.complete("", "DESCARTADO");
        };
        WORKER.execute(() -> {
            byte[] digest = null;
            try {
                // Hashes raw pixels plus width and height, so equal bytes at different dimensions
                // are not taken as the same frame. Any failure leaves digest null, which rules out
                // a cache hit.
                ByteBuffer buf = ByteBuffer.allocate(source.getByteCount());
                source.copyPixelsToBuffer(buf);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(buf.array());
                md.update(ByteBuffer.allocate(8).putInt(source.getWidth()).putInt(source.getHeight()).array());
                digest = md.digest();
            } catch (Throwable ignored) { digest = null; }
            // A cache hit needs an unchanged generation and a digest equal to the last successful
            // one; the stored text is then posted without running recognition.
            if (digest != null && issuedGeneration == cacheGeneration
                    && Arrays.equals(digest, lastDigest)) {
                String repeated = lastLiveText;
                source.recycle();
                MAIN.post(() -> deliver.complete(repeated, ""));
                return;
            }
            byte[] finalDigest = digest;
            // On success in the same generation, a queued worker task stores the digest and text;
            // delivery to the caller happens right away through deliver.
            Result wrapped = (text, error) -> {
                WORKER.execute(() -> {
                    if (issuedGeneration == cacheGeneration && error.isEmpty()) {
                        lastDigest = finalDigest;
                        lastLiveText = text;
                    }
                });
                deliver.complete(text, error);
            };
            // Panel detection runs only when showingOffer is set; otherwise, or when no panel is
            // found, the whole image is read.
            Rect panel = showingOffer ? darkPanel(source) : null;
            if (panel == null) {
                read(source, wrapped);
                return;
            }
            Bitmap cropped;
            try {
                cropped = Bitmap.createBitmap(source, panel.left, panel.top,
                        panel.width(), panel.height());
            } catch (Throwable recycled) {
                // Sem corte possivel: le a imagem inteira.
                read(source, wrapped);
                return;
            }
            // The crop is read at FAST_SIDE with no detail retry. This callback runs on the main
            // thread after the crop has already been recycled.
            readAtSize(cropped, (text, error) -> {
                List<OfferParser.Offer> cropOffers = OfferParser.parseAll(text);
                // An empty parse counts as not rated, so the full image is read instead.
                boolean everyOfferRated = !cropOffers.isEmpty();
                for (OfferParser.Offer offer : cropOffers) if (offer.rating == null) everyOfferRated = false;
                // O corte so basta quando toda oferta encontrada tem nota.
                if (everyOfferRated) {
                    source.recycle();
                    wrapped.complete(text, error);
                } else {
                    // The fallback reads the full source, which can still get the detail retry.
                    read(source, wrapped);
                }
            }, FAST_SIDE, false);
        });
    }

    /** Linhas quase neutras e escuras, faixa vertical compativel com o
     *  cartao central. Nao usa cor especifica de app. */
    private static Rect darkPanel(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        // Example for height 2400: step 6, minHeight 342, maxGap 40.
        int step = Math.max(2, height / 400);
        int minHeight = Math.max(100, height / 7);
        int maxGap = Math.max(12, height / 60);
        int bestTop = height, bestBottom = 0, start = -1, end = -1;
        // A row counts as dark when at least 32 of its 48 samples are dark and near-neutral. A run
        // of dark rows may contain lighter rows as long as the gap stays within maxGap.
        for (int y = 0; y < height; y += step) {
            int hits = 0;
            // A amostra nao le as bordas extremas da tela.
            for (int i = 0; i < 48; i++) {
                // Samples span 4% to 96% of the width: i=0 gives 0.04*width and i=47 gives
                // 0.96*width.
                int x = Math.min(width - 1, (int) (width * (0.04 + (0.92 * i / 47d))));
                int c = source.getPixel(x, y);
                int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                // Dark means the brightest channel is under 105; near-neutral means the channel
                // spread is under 48.
                if (Math.max(r, Math.max(g, b)) < 105
                        && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 48)
                    hits++;
            }
            if (hits >= 32) {
                if (start < 0) start = y;
                end = y;
            } else if (start >= 0 && y - end > maxGap) {
                if (end - start >= minHeight) {
                    bestTop = Math.min(bestTop, start);
                    bestBottom = Math.max(bestBottom, end);
                }
                start = -1;
            }
        }
        // Closes a run still open at the bottom of the image.
        if (start >= 0 && end - start >= minHeight) {
            bestTop = Math.min(bestTop, start);
            bestBottom = Math.max(bestBottom, end);
        }
        // No qualifying run, or a span above 86% of the height, gives null.
        if (bestBottom <= bestTop || bestBottom - bestTop > height * .86) return null;
        // Full-width rectangle padded 3 steps above and 4 below, clamped to the image; step 6
        // gives 18 and 24 pixels.
        int pad = step * 3;
        return new Rect(0, Math.max(0, bestTop - pad), width,
                Math.min(height, bestBottom + step * 4));
    }

    /**
     * Plain read at FAST_SIDE with the detail retry allowed. It skips the digest cache and
     * generation check and posts the result to the main thread.
     */
    public static void read(Bitmap source, Result result) {
        readAtSize(source, result, FAST_SIDE, true);
    }

    /** Reduz a imagem ao lado indicado; uma leitura rapida com R$ e km mas
     *  sem todas as ofertas com nota ganha uma segunda chance em
     *  DETAIL_SIDE. */
    private static void readAtSize(Bitmap source, Result original, int side,
                                   boolean allowDetail) {
        WORKER.execute(() -> {
            Bitmap scaled;
            try {
                // Example: 1080x2400 at 1280 gives ratio 0.533 and 576x1280. An image already
                // within side is used as is, and so is the source if scaling throws.
                int largest = Math.max(source.getWidth(), source.getHeight());
                if (largest <= side) scaled = source;
                else {
                    float ratio = side / (float) largest;
                    scaled = Bitmap.createScaledBitmap(source,
                            Math.max(1, Math.round(source.getWidth() * ratio)),
                            Math.max(1, Math.round(source.getHeight() * ratio)), true);
                }
            } catch (Throwable t) {
                scaled = source;
            }
            Bitmap reading = scaled;
            // Runs on the worker after recognition. A retry happens only when the fast pass really
            // downscaled, succeeded and found both R$ and km, and some offer lacked a rating or
            // none parsed.
            Result completed = (text, error) -> {
                List<OfferParser.Offer> offers = OfferParser.parseAll(text);
                boolean needsDetail = offers.isEmpty();
                for (OfferParser.Offer offer : offers) if (offer.rating == null) needsDetail = true;
                boolean recover = allowDetail && side == FAST_SIDE
                        && reading != source && error.isEmpty()
                        && text.contains("R$") && text.toLowerCase(Locale.ROOT).contains("km")
                        && needsDetail;
                if (reading != source) reading.recycle();
                // The retry passes allowDetail false, so there is at most one extra pass; the
                // source stays alive for it and is recycled only at the end.
                if (recover) readAtSize(source, original, DETAIL_SIDE, false);
                else {
                    source.recycle();
                    MAIN.post(() -> original.complete(text, error));
                }
            };
            // Called directly because this code already runs on the worker.
            process(scaled, 0, completed);
        });
    }

    private static void process(Bitmap source, int attempt, Result result) {
        try {
            // The completion listener runs on WORKER, keeping all follow-up work on the same
            // thread.
            reader().process(InputImage.fromBitmap(source, 0))
                    .addOnCompleteListener(WORKER, task -> {
                        String text = "";
                        String error = "";
                        try {
                            if (task.isSuccessful()) text = orderedText(task.getResult());
                            else error = "Falha no reconhecimento local";
                        } catch (Throwable t) {
                            error = "Falha ao organizar a leitura";
                        }
                        // A failed first attempt closes the recognizer and retries once with a
                        // fresh one; the second result is passed on as it is.
                        if (!error.isEmpty() && attempt == 0) {
                            // Recria o leitor e tenta mais uma vez.
                            dropReader();
                            process(source, 1, result);
                        } else {
                            result.complete(text, error);
                        }
                    });
        } catch (Throwable t) {
            // The same single retry applies when submitting the image throws.
            if (attempt == 0) {
                dropReader();
                process(source, 1, result);
            } else {
                result.complete("", "Falha ao iniciar reconhecimento");
            }
        }
    }

    private static String orderedText(Text visionText) {
        List<Text.Line> lines = new ArrayList<>();
        for (Text.TextBlock block : visionText.getTextBlocks()) lines.addAll(block.getLines());
        // Reading order is top edge first, then left edge; lines without a bounding box go last.
        lines.sort((a, b) -> {
            Rect ra = a.getBoundingBox(), rb = b.getBoundingBox();
            if (ra == null) return rb == null ? 0 : 1;
            if (rb == null) return -1;
            int vertical = Integer.compare(ra.top, rb.top);
            return vertical != 0 ? vertical : Integer.compare(ra.left, rb.left);
        });
        StringBuilder out = new StringBuilder();
        // Uma linha por linha reconhecida, em ordem de leitura.
        for (Text.Line line : lines) out.append(line.getText()).append('\n');
        return out.toString();
    }
}
