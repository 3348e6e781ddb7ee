package br.com.welvilix.control;

/** Regras puras do histórico: agrupamento diário e mesma oferta em janela curta. */
final class HistoryMerge {
    /**
     * Three minutes.
     */
    static final long HISTORY_MERGE_MS = 3 * 60_000L;
    private HistoryMerge() { }

    /**
     * True while the last entry is under three minutes old; a null last time means nothing is in
     * progress.
     */
    static boolean ongoing(Long lastAt, long now) {
        return lastAt != null && now - lastAt < HISTORY_MERGE_MS;
    }

    static boolean canMerge(boolean sameDay, long now, long lastAt,
            String lastSignature, double lastGrossValue, double lastValue,
            double lastPerKilometer, String lastAddress,
            String newSignature, double grossValue, double value,
            double perKilometer, String newAddress) {
        // Entries on different days can still merge if they are within three minutes.
        if (!sameDay && now - lastAt > HISTORY_MERGE_MS) return false;
        if (lastSignature == null || !lastSignature.equals(newSignature)
                || lastGrossValue != grossValue
                || lastValue != value
                || lastPerKilometer != perKilometer) return false;
        // An unknown address on either side does not block a merge; two known addresses must
        // match.
        return lastAddress == null || newAddress == null || lastAddress.equals(newAddress);
    }
}
