package br.com.welvilix.control;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** Lógica pura (sem Android) dos lembretes — testável na JVM. */
public final class ReminderLogic {

    /**
     * Every date and trigger time is computed in this zone, never the device zone, so "today"
     * matches what users in São Paulo see.
     */
    static final ZoneId SP = ZoneId.of("America/Sao_Paulo");
    /** Horários fixos, sempre no fuso de São Paulo. */
    static final int MORNING_HOUR = 9;   // 09:00
    static final int EVENING_HOUR = 19;  // 19:00
    static final int MAX_IDLE_STREAK = 3; // nunca mais que 3 'Welvilix' seguidos
    /**
     * Fixed 86,400,000 ms; the idle check uses elapsed time, not calendar days, so a 23- or
     * 25-hour local day does not shift it.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    // Textos centralizados
    static final String IDLE_TITLE = "Welvilix";
    static final String IDLE_TEXT = "Ei, não esqueça de registrar seus ganhos de hoje no Welvilix!";
    static final String BILL_TITLE = "Conta vencendo amanhã";
    static final String CHANNEL_ID = "lembretes";
    static final String CHANNEL_NAME = "Lembretes";

    private ReminderLogic() {}

    /** Data local (America/Sao_Paulo) de um instante, formatada YYYY-MM-DD. */
    static String today(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(SP).toLocalDate().toString();
    }

    static String tomorrow(String ymd) {
        return LocalDate.parse(ymd).plusDays(1).toString();
    }

    /** Data YYYY-MM-DD válida? (formato estrito + parse real) */
    static boolean validDate(String s) {
        // The regex rejects forms LocalDate.parse would fail on anyway and also null; parse still
        // rejects impossible dates such as 2024-02-30.
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try { return LocalDate.parse(s) != null; } catch (Exception e) { return false; }
    }

    /** Próximo instante (epoch ms) em São Paulo na hora fixa: hoje se ainda não
        passou, senão amanhã. Calculado com ZonedDateTime → respeita horário de
        verão. Puro → testável na JVM. */
    static long nextAt(long afterEpochMillis, int hourOfDay) {
        ZonedDateTime now = Instant.ofEpochMilli(afterEpochMillis).atZone(SP);
        ZonedDateTime target = now.toLocalDate().atTime(hourOfDay, 0).atZone(SP);
        // A target equal to the current instant counts as passed, so calling at exactly
        // 09:00:00.000 schedules the next day.
        if (!target.toInstant().isAfter(now.toInstant()))
            target = now.toLocalDate().plusDays(1).atTime(hourOfDay, 0).atZone(SP);
        return target.toInstant().toEpochMilli();
    }

    /** Centavos → "R$ 1.234,56". */
    static String brl(long cents) {
        boolean neg = cents < 0;
        long v = Math.abs(cents);
        String intPart = String.valueOf(v / 100);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intPart.length(); i++) {
            // Inserts a dot before each group of three digits counted from the right: 1234567
            // cents gives "12.345" and then ",67".
            if (i > 0 && (intPart.length() - i) % 3 == 0) sb.append('.');
            sb.append(intPart.charAt(i));
        }
        // Long.MIN_VALUE stays negative after Math.abs, so that single input yields a malformed
        // string.
        return (neg ? "-" : "") + "R$ " + sb + "," + String.format("%02d", v % 100);
    }

    /** Limpa e trunca o nome da conta (evita notificação gigante/UI quebrada). */
    static String clean(String name) {
        String s = name == null ? "" : name.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (s.isEmpty()) s = "sem nome";
        // Cuts to 57 characters plus "...", so the result is at most 60 characters.
        if (s.length() > 60) s = s.substring(0, 57) + "...";
        return s;
    }

    /** Mensagem da notificação de conta (nome + valor seguro). */
    static String billText(String name, long valueCents) {
        return "Lembrete: a conta " + clean(name) + " vence amanhã"
            + (valueCents > 0 ? " (" + brl(valueCents) + ")" : "") + ".";
    }

    /** Predicado puro: uma despesa deve notificar? (não paga + vencimento do dia seguinte local) */
    static boolean billDue(String dueDate, boolean paid, String todayYmd) {
        // Invalid or null due dates never notify; the comparison is exact string equality on
        // YYYY-MM-DD.
        return !paid && validDate(dueDate) && dueDate.equals(tomorrow(todayYmd));
    }

    /** "Welvilix" (inatividade): deve disparar? */
    static boolean idleDue(long lastOpenEpoch, long nowEpoch, String lastWelvilixDate, int streak) {
        // Order matters: the daily limit and streak cap are checked only after at least one full
        // day of inactivity.
        if (lastOpenEpoch <= 0) return false;                              // sem registro ainda
        if (nowEpoch - lastOpenEpoch < DAY) return false;                  // está dentro do prazo
        if (today(nowEpoch).equals(lastWelvilixDate)) return false;         // máx 1 por dia
        if (streak >= MAX_IDLE_STREAK) return false;                       // teto de 3 seguidos
        return true;
    }
}
