package br.com.welvilix.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OfferParser {
    private OfferParser() {}

    // Taxas já incluídas no preço exibido ("+R$ X incluídos", "R$ X de taxa da 99 incluídos",
    // "Incluídos: R$ X"): são removidas antes da leitura para não virarem um segundo preço.
    //   1. + R$ + palavra de inclusão.
    //   2. R$ + até 5 palavras intermediárias + palavra de inclusão. O corpo NÃO aceita
    //      palavras de contraste ("não", "sem", "exceto", etc.): "R$ 10 não incluídos" fica.
    //   3. Inclusão + separador opcional (:, -, –) + R$  →  "Incluídos: R$ X", "Inclui R$ X".
    //
    // \p{L}: letras Unicode (acentos, ç) sem depender do flag UNICODE_CHARACTER_CLASS.
    private static final String WORD_PATTERN =
            "(?!(?:n[ãa]o|nao|sem|exceto|mais|fora)\\b)\\p{L}[\\p{L}.\\-]*";
    private static final Pattern INCLUDED_PLUS = Pattern.compile(
            "\\+[ \\t]*R\\$[ \\t]*(?:[0-9][0-9.,]*[0-9]|[0-9])\\s*"
            + "(?:inclu[ií1l]d[oa]s?|inclus[oa]s?|incl\\.?)(?![\\p{L}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern INCLUDED_AFTER = Pattern.compile(
            "\\+?[ \\t]*R\\$[ \\t]*(?:[0-9][0-9.,]*[0-9]|[0-9])"
            + "(?:[ \\t]*(?:inclu[ií1l]d[oa]s?|inclus[oa]s?|incl\\.?)(?![\\p{L}])"
            // "R$ X de taxa da 99 incluídos": até 5 palavras intermediárias; palavra de
            // contraste no corpo recusa.
            + "|[ \\t]+(?:" + WORD_PATTERN + "\\s+){1,5}?"
            + "(?:inclu[ií1l]d[oa]s?|inclus[oa]s?|incl\\.?)(?![\\p{L}]))",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // Marcador de inclusão ANTES do R$: "Incluídos: R$ X", "Incluídos - + R$ X", "Inclui R$ X".
    // Não casa logo após "não " nem quando o valor é seguido de "/" (tarifa por unidade).
    private static final Pattern INCLUDED_BEFORE = Pattern.compile(
            "(?<!n[ãa]o\\s)"
            + "(?<![\\p{L}])(?:inclu[ií]d[oa]s?|inclus[oa]s?|inclui|incl\\.)"
            + "[ \\t]*[:：\\-–]?[ \\t]*\\+?R\\$[ \\t]*(?:[0-9][0-9.,]*[0-9]|[0-9])"
            + "(?![0-9.,]*\\s*/)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // Taxa de deslocamento da 99 ("Taxa de deslocamento R$ 3,00 ..."): a linha inteira é removida
    // para que o valor não vire um segundo preço.
    private static final Pattern OLD_99_FEE = Pattern.compile(
            "(?im)[^\\n]*taxa de deslocamento\\s*R\\$\\s*[0-9][0-9.,]*[^\\n]*");
    private static final Pattern PRICE = Pattern.compile(
            "R\\$\\s*([0-9][0-9.,]*[0-9]|[0-9])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // Trechos de duração: "1 h e 3 min", "1 h", "9,5 min", "12 m".
    private static final String NUMBER_PATTERN   = "[0-9]+(?:[.,][0-9]+)?";
    private static final String MINUTES_PATTERN  = "m[ií]n(?:utos?)?";
    private static final String DURATION_PATTERN =
            "(?:[0-9]+(?:[.,][0-9]+)?\\s*h(?:oras?)?(?:\\s*(?:e\\s*)?[0-9]+(?:[.,][0-9]+)?\\s*(?:" + MINUTES_PATTERN + "|m)\\b)?|[0-9]+(?:[.,][0-9]+)?\\s*(?:" + MINUTES_PATTERN + "|m)\\b)";
    private static final Pattern OFFER_WORDS = Pattern.compile(
            "oferta|aceitar|selecionar|escolher|solicita[çc][ãa]o|uberx|uber\\s*x\\b|comfort|black|priority"
            + "|exclusivo|/\\s*km\\s*aprox|uber\\s*(?:moto|flash|juntos|reserva|envios|pet|xl|bag|verde)"
            + "|99\\s*pop|99\\s*plus|99\\s*moto|99\\s*t[aá]xi|99\\s*entrega|pop\\s+expresso"
            + "|indrive|chamada|pagamento no app|pgto\\.? no app|corrida dispon[ií]vel"
            + "|entrega dispon[ií]vel|nova corrida|nova viagem", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // Telas de corrida já terminada ou de histórico: não são ofertas.
    private static final Pattern REJECT_WORDS = Pattern.compile(
            "viagem conclu[ií]da|corrida finalizada|hist[óo]rico de viagens", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // Tela de GANHOS do app (resumo da semana/dia/mês, extrato, saldo): pode conter palavras de oferta
    // mas NÃO é uma corrida a aceitar, a menos que também tenha um sinal forte de oferta.
    private static final Pattern SOFT_REJECT_WORDS = Pattern.compile(
            "resumo (?:da|do) (?:semana|dia|m[eê]s)|ganhos (?:de hoje|da semana|do dia)"
            + "|extrato|saldo dispon[ií]vel", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern STRONG_OFFER = Pattern.compile(
            "/\\s*km\\s*aprox|\\baceitar\\b|\\bselecionar\\b|\\bescolher\\b"
            + "|\\(\\s*[0-9]+[.,]?[0-9]*\\s*km\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    // Motivo do ÚLTIMO parse que não virou oferta (diagnóstico).
    public static volatile String lastReject = "";

    // ------------------------------------------------------------------
    // Cartão PRÓPRIO da overlay ("Welvilix 99 Pop | ..."): quando a tela toda é lida, ele entra no
    // texto e é cortado inteiro (do cabeçalho ao rodapé) antes de qualquer parse.
    // Cabeçalho: linha que começa (com até 6 caracteres antes) por "Welvilix" seguido de
    // 99 / Uber / InDrive / Simulada / Oferta / Tela. "Lucre mais com o Welvilix …" NÃO casa.
    private static final Pattern OWN_HEADER = Pattern.compile(
            "(?im)^[^\\n]{0,6}welvilix\\s*[·•|.\\-–+:]?\\s*(?:99|uber|indrive|simulada|oferta|tela)\\b[^\\n]*$");
    // Rodapé do cartão: linha "Receita bruta …".
    private static final Pattern OWN_FOOTER = Pattern.compile(
            "(?i)receita\\s+bruta[^\\n]*(?:\\n|$)");
    // Alternativa ao rodapé: linha-resumo "R$ X · Y km · Z min".
    private static final Pattern OWN_SUMMARY = Pattern.compile(
            "(?i)R\\$\\s*[0-9]+(?:[.,][0-9]+)?[^\\n]{0,6}?[0-9]+(?:[.,][0-9]+)?\\s*km"
            + "[^\\n]{0,6}?[0-9]+(?:[.,][0-9]+)?\\s*min[^\\n]*(?:\\n|$)");
    // Tarifa "R$ X/km aprox." logo após um preço (na mesma linha ou na seguinte).
    private static final Pattern FARE_ANCHOR = Pattern.compile(
            "[ \\t]*\\n?[^\\n]{0,6}R\\$[ \\t]*[0-9]+(?:[.,][0-9]{1,2})?[ \\t]*/[ \\t]*km[ \\t]*aprox",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    static String withoutIncludedFees(String s) {
        // The 99 travel-fee line goes first and is removed whole, so its amount never reaches the
        // inclusion patterns or PRICE.
        String s1 = OLD_99_FEE.matcher(s).replaceAll("");
        // INCLUDED_PLUS runs before INCLUDED_AFTER because the latter also accepts an optional
        // "+". Replacing with a space keeps the words on either side apart.
        String s2 = INCLUDED_PLUS.matcher(s1).replaceAll(" ");
        String s3 = INCLUDED_AFTER.matcher(s2).replaceAll(" ");
        // INCLUDED_BEFORE runs last, on text already stripped of "R$ X incluídos", so one fee is
        // never removed twice.
        return INCLUDED_BEFORE.matcher(s3).replaceAll(" ");
    }

    // Corta o cartão próprio do cabeçalho até o rodapé (ou, na falta dele, até a linha-resumo),
    // repetindo até 4 vezes para cópias repetidas. Sem fim a até 400 caracteres do cabeçalho,
    // nada é cortado.
    static String withoutOwnCard(String text) {
        String cur = text;
        for (int i = 0; i < 4; i++) {
            Matcher hm = OWN_HEADER.matcher(cur);
            if (!hm.find()) break;
            String tail = cur.substring(hm.end());
            // The footer or summary line must start within 400 characters after the header,
            // otherwise the card is left in place.
            int tEnd = -1, lim = Math.min(tail.length(), 400);
            Matcher em = OWN_FOOTER.matcher(tail);
            // em.end() includes the footer's trailing newline, so the next line joins the text
            // before the header cleanly.
            if (em.find() && em.start() < lim) tEnd = em.end();          // rodapé: limite EXATO
            else {
                Matcher sm = OWN_SUMMARY.matcher(tail);
                if (sm.find() && sm.start() < lim) tEnd = sm.end();      // linhas-resumo soltas
            }
            if (tEnd < 0) break;                                         // sem rodapé: NÃO cortar
            // Removes from the header start to the card end. Text on either side of the card is
            // kept.
            cur = cur.substring(0, hm.start()) + tail.substring(tEnd);
        }
        return cur;
    }

    // true quando o preço na posição é seguido de "/km", "/h", "por hora", "/min" ou "km aprox":
    // é um preço unitário, não o total da oferta.
    static boolean rateAfter(String s, int end) {
        // Only the 20 characters after the price are checked, which is enough for "/km", "por
        // hora" or "1 km aprox".
        String after = s.substring(end, Math.min(s.length(), end + 20));
        return Pattern.compile("^\\s*(?:(?:[/|]|por\\s+)\\s*(?:km|h\\b|hora|min)"
                + "|[lI1]?\\s*km\\s*aprox)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(after).lookingAt();
    }

    private static String normalize(String raw) {
        // Non-breaking and thin spaces become plain spaces, so the "\s" and "[ \t]" patterns below
        // also match them.
        String s = raw.replace('\u00A0', ' ').replace('\u202F', ' ').replace('\u2009', ' ');
        // "R $" is joined into "R$", which PRICE and every fee pattern require.
        s = s.replaceAll("R\\s+\\$", "R\\$");
        // OCR confunde "1 h e" com "I h e" ou "l h e" (dígito "1" → letra).
        s = s.replaceAll("(?i)\\b[lI]\\s*h\\s*e\\s*(?=[0-9]+\\s*min)", "1 h e ");
        return s;
    }

    // Ofertas lidas de uma tela; ambiguousStack quando há ofertas diferentes empilhadas.
    public static final class Result {
        public final List<Offer> offers;
        public final boolean ambiguousStack;

        Result(List<Offer> o, boolean a) { offers = o; ambiguousStack = a; }
    }

    public static List<Offer> parseAll(String raw) {
        return parseDetailed(raw).offers;
    }

    public static Result parseDetailed(String raw) {
        Result r = parseDetailedInner(raw);
        if (r.ambiguousStack) { lastReject = "PILHA"; return r; }
        // firstReject holds the reason from the whole-screen parse. The per-block parses in
        // parseDetailedInner overwrite lastReject, so that reason is put back here.
        if (r.offers.isEmpty() && firstReject != null) lastReject = firstReject;
        return r;
    }

    private static String firstReject;
    // Sem oferta única: divide o texto pelos preços (2 a 5). Com "escolher", cada bloco é uma oferta;
    // senão, blocos iguais contam como uma só oferta e blocos diferentes são uma pilha ambígua.
    private static Result parseDetailedInner(String raw) {
        firstReject = null;
        List<Offer> out = new ArrayList<>();
        Offer one = parse(raw);
        if (one != null) {
            out.add(one);
            return new Result(out, false);
        }
        // Saved now because every parse() call below resets lastReject.
        firstReject = lastReject;
        if (raw == null) return new Result(out, false);

        String s = withoutIncludedFees(withoutOwnCard(normalize(raw)));
        List<Integer> prices = new ArrayList<>();
        Matcher m = PRICE.matcher(s);
        while (m.find()) if (!rateAfter(s, m.end())) prices.add(m.start());
        boolean raw99Escolher = Pattern.compile("\\bescolher\\b",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(raw).find();
        // A single price, or more than five, is not treated as a stack. The result is empty with
        // no ambiguity.
        if (prices.size() < 2 || prices.size() > 5) return new Result(out, false);

        if (raw99Escolher) {
            // Every block between two consecutive prices must contain "escolher". If any block
            // lacks it, the screen yields no offers.
            for (int i = 0; i + 1 < prices.size(); i++) if (!Pattern.compile("\\bescolher\\b",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(s.substring(prices.get(i), prices.get(i + 1))).find()) {
                return new Result(out, false);
            }
            for (int i = 0; i < prices.size(); i++) {
                // "Solicitação" is prepended so each block passes the OFFER_WORDS check in
                // parseInner even though the block has no offer word of its own.
                Offer block = parse("Solicitação\n" + s.substring(prices.get(i),
                        i + 1 < prices.size() ? prices.get(i + 1) : s.length()));
                if (block != null) out.add(block);
            }
            return new Result(out, false);
        }

        // Text before the first price carries the offer words, so it is repeated in front of every
        // block.
        String header = s.substring(0, prices.get(0));
        List<Offer> separate = new ArrayList<>();
        for (int i = 0; i < prices.size(); i++) {
            Offer block = parse(header + "\n" + s.substring(prices.get(i),
                    i + 1 < prices.size() ? prices.get(i + 1) : s.length()));
            if (block != null) separate.add(block);
        }
        if (separate.size() < 2) return new Result(out, false);
        boolean samePhysicalTrip = true;
        // Blocks are one physical trip only when value, km and minutes all agree. Value and
        // minutes are compared exactly as doubles.
        for (Offer offer : separate) samePhysicalTrip &= sameRoute(offer, separate.get(0));
        if (samePhysicalTrip) {
            out.add(separate.get(0));
            return new Result(out, false);
        }
        // Different routes under different prices: no offer is returned and the stack is flagged
        // as ambiguous.
        return new Result(out, true);
    }

    static boolean sameRoute(Offer a, Offer b) {
        return a.value == b.value && Math.abs(a.km - b.km) < 1e-9 && a.minutes == b.minutes;
    }

    public static Offer parse(String raw) {
        // Reset on every call so a reject reason never carries over from an earlier read.
        lastReject = ""; // cada leitura registra o próprio motivo, nunca herdado
        Offer o = parseInner(raw);
        if (o == null && lastReject.isEmpty()) lastReject = "OUTRO"; // nenhum caminho se anunciou
        return o;
    }
    private static Offer parseInner(String raw) {
        if (raw == null) return null;
        String normalized = withoutOwnCard(normalize(raw)); // texto normalizado, sem o cartão próprio
        // Lowercased before the fee removal and the negotiation cut. It is used only for the
        // "welvilix" check.
        String lower = normalized.toLowerCase(new Locale("pt", "BR"));

        // Accepted when "dinheiro" appears together with a 99 marker (taxa 99, perfil, N
        // corridas), or when any OFFER_WORDS term appears.
        if (!((Pattern.compile("\\bdinheiro\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(normalized).find()
                && Pattern.compile("taxa\\s*99|perfil\\s+(?:premium|essencial)|[0-9]+\\s*corridas",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(normalized).find())
                || OFFER_WORDS.matcher(normalized).find())) {
            lastReject = "SEM_PALAVRA_DE_OFERTA"; return null;
        }
        if (REJECT_WORDS.matcher(normalized).find()
                || Pattern.compile("R\\$\\s*-").matcher(normalized).find()) {
            lastReject = "TELA_DE_RESUMO";
            return null;
        }
        if (SOFT_REJECT_WORDS.matcher(normalized).find()
                && !STRONG_OFFER.matcher(normalized).find()) {
            lastReject = "TELA_DE_GANHOS";
            return null;
        }

        // Tela de negociação: corta antes de "Aceitar por R$ X" e exige um único preço antes dele,
        // igual a X.
        normalized = withoutIncludedFees(normalized);
        if (Pattern.compile("\\bnegocia\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(normalized).find()) {
            Matcher negotiated = Pattern.compile(
                    "\\baceitar\\s+por\\s*R\\$\\s*([0-9][0-9.,]*[0-9]|[0-9])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(normalized);
            if (negotiated.find()) {
                // Everything from "Aceitar por" on is dropped. Exactly one non-rate price must
                // remain before it, equal to the negotiated amount within 0.001. Otherwise this
                // returns null without a reason, and parse() records "OUTRO".
                normalized = normalized.substring(0, negotiated.start());
                Matcher values = PRICE.matcher(normalized);
                int found = 0;
                double main = 0;
                while (values.find()) if (!rateAfter(normalized, values.end())) {
                    found++;
                    main = decimal(values.group(1));
                }
                if (found != 1 || Math.abs(main - decimal(negotiated.group(1))) > 0.001) return null;
            }
        }
        // Only when "welvilix" appears anywhere in the screen text, so its "Lucro estimado" figure
        // is not read as a price.
        if (lower.contains("welvilix")) { // remove o "Lucro estimado R$ ..." da overlay
            normalized = normalized.replaceAll("(?i)\\blucro\\s+estimado\\s*R\\$\\s*[0-9][0-9.,]*", "");
        }

        Matcher pm = PRICE.matcher(normalized);
        int priceCount = 0;
        int separatedAfter = 0;
        double firstValue = -1;
        boolean equalManyPrices = true;
        int anchorAfter = 0;
        double anchorValue = -1;
        boolean anchorContradiction = false;
        boolean headerExtra = false;
        Offer o = new Offer();
        Pattern extraMoney = Pattern.compile(
                "[^\\n]{0,4}(?:n[ãa]o\\s+inclu|extra|adicional|a\\s+mais|b[ôo]nus|gorjeta|promo)",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        while (pm.find()) {
            // Unit rates are neither counted nor compared with the total.
            if (rateAfter(normalized, pm.end())) continue;
            double value = decimal(pm.group(1));
            if (priceCount == 0) {
                // separatedAfter marks where "tail" starts, which is the text after the chosen
                // price.
                o.value = value; separatedAfter = pm.end(); firstValue = value;
            } else if (Math.abs(value - firstValue) > 0.001) equalManyPrices = false;
            priceCount++;
            // Looks for "R$ X/km aprox" up to 40 characters after this price, on the same line or
            // the next one.
            boolean anchored = FARE_ANCHOR.matcher(normalized.substring(pm.end(),
                    Math.min(normalized.length(), pm.end() + 40))).lookingAt();
            if (anchored) {
                if (anchorValue < 0) { anchorValue = value; anchorAfter = pm.end(); }
                else if (Math.abs(anchorValue - value) > 0.001) anchorContradiction = true;
                continue;
            }
            // A "+" in the 3 characters before the price, or an extra/bonus/tip word right after
            // it, marks the screen as having an add-on amount.
            if (normalized.substring(Math.max(0, pm.start() - 3), pm.start()).contains("+")
                    || extraMoney.matcher(normalized.substring(pm.end(),
                        Math.min(normalized.length(), pm.end() + 30))).lookingAt()) headerExtra = true;
        }
        // Preços diferentes: vale o preço ancorado em "/km aprox." se for único e nenhum preço for extra.
        if (priceCount > 0 && !equalManyPrices && anchorValue > 0
                && !anchorContradiction && !headerExtra) {
            o.value = anchorValue;
            equalManyPrices = true;
            separatedAfter = anchorAfter;
        }
        if (priceCount == 0) { lastReject = "SEM_PRECO"; return null; }
        if (!equalManyPrices) { lastReject = "PRECOS_DIFERENTES"; return null; }
        // Accepts 0 < value ≤ 100000.
        if (o.value <= 0 || o.value > 100000) { lastReject = "PRECO_INVALIDO"; return null; }
        String tail = normalized.substring(separatedAfter);
        // With "escolher", route figures are read only after the chosen price, so other options'
        // routes are not added in.
        String distanceScope = Pattern.compile("\\bescolher\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(normalized).find() ? tail : normalized;
        boolean hasStops = Pattern.compile("parada", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(normalized).find();
        Matcher td = Pattern.compile("(" + DURATION_PATTERN + ")\\s*\\(\\s*("
                + NUMBER_PATTERN + ")\\s*(km|m)\\b\\s*\\)?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(distanceScope);
        int matches = 0;
        while (td.find()) {
            o.minutes += duration(td.group(1));
            // A distance in "m" is converted to km: "800 m" gives 0.8.
            o.km += decimal(td.group(2)) * (td.group(3).equalsIgnoreCase("m") ? 0.001 : 1);
            matches++;
        }
        // Each fallback layout is tried only when the previous one found nothing, so one route is
        // never counted twice.
        if (matches == 0) {
        // Distância antes da duração: "5 km (12 min)".
        td = Pattern.compile("(" + NUMBER_PATTERN + ")\\s*(km|m)\\s*\\(\\s*("
                + DURATION_PATTERN + ")\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(distanceScope);
        while (td.find()) {
            o.km += decimal(td.group(1)) * (td.group(2).equalsIgnoreCase("m") ? 0.001 : 1);
            o.minutes += duration(td.group(3)); matches++;
        }
        }
        if (matches == 0) {
        td = Pattern.compile("(" + NUMBER_PATTERN + ")\\s*(km|m)\\s*[·•|/–-]\\s*("
                + DURATION_PATTERN + ")", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(distanceScope);
        while (td.find()) {
            o.km += decimal(td.group(1)) * (td.group(2).equalsIgnoreCase("m") ? 0.001 : 1);
            o.minutes += duration(td.group(3)); matches++;
        }
        }
        int durationMatches = 0;
        if (matches == 0) {
            // Last resort: distances and durations are read separately, and only from the text
            // after the price.
            td = Pattern.compile("(" + NUMBER_PATTERN + ")\\s*(km|m)\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(tail);
            while (td.find()) {
                o.km += decimal(td.group(1)) * (td.group(2).equalsIgnoreCase("m") ? 0.001 : 1);
                matches++;
            }
            // Bare "m" is removed from the minute alternatives (both occurrences), so a distance
            // like "5 m" is not also read as 5 minutes.
            td = Pattern.compile(DURATION_PATTERN.replace("|m)\\b", ")\\b"),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(tail);
            while (td.find()) { o.minutes += duration(td.group()); durationMatches++; }
            // More than two loose durations cannot be paired with a route, so the screen is
            // rejected.
            if (durationMatches > 2) return null;
        }
        // Uma só métrica só vale com "total" no texto após o preço; com "parada", até 4 trechos,
        // senão até 2. Distância até 1000 km e duração até 1440 min.
        int maxRoutes = hasStops ? 4 : 2;
        // Example: a single "3 km (8 min)" with no "total" after the price is rejected. Two legs,
        // or up to four with "parada", are summed.
        if (matches == 0 || matches > maxRoutes
                || (matches == 1 && !tail.toLowerCase(Locale.ROOT).contains("total"))
                || o.km <= 0 || o.km > 1000 || o.minutes > 1440) { lastReject = "SEM_TRAJETO"; return null; }
        // Several equal prices with more than two legs and no stops is refused without setting a
        // reason.
        if (priceCount > 1 && matches > 2 && !hasStops) return null;

        o.rating = rating(tail);
        // Trips are looked up only next to the rating that was already read.
        o.trips = o.rating == null ? null : trips(tail, o.rating);
        // Example: value 18.5, 4.2 km, 12 min, rating 4.9 gives "18.50:4.200:12.0:4.90". Without a
        // rating, the last field is "?".
        o.signature = String.format(Locale.US, "%.2f:%.3f:%.1f:%s",
                o.value, o.km, o.minutes, o.rating == null ? "?" : String.format(Locale.US, "%.2f", o.rating));
        return o;
    }

    static Double rating(String text) {
        // Formatos aceitos: "★ 4,9", "Nota: 4,9", "4,9 (86)", "4,9 • 22 corridas", "4,9★";
        // na falta deles, "4 97 (86)" sem separador decimal. Só devolve se houver uma única nota.
        Set<Double> out = new HashSet<>();
        String[] patterns = {
            "(?:[★☆⭐✩✭]|nota(?:\\s+do\\s+passageiro)?|avalia[çc][ãa]o)\\s*[:：]?\\s*([1-5][.,][0-9]{1,2})(?![0-9])",
            "([1-5][.,][0-9]{1,2})(?![0-9])\\s*\\(\\s*[0-9]+\\s*\\)",
            "([1-5][.,][0-9]{1,2})(?![0-9])\\s*(?:[·•]\\s*)?\\+?[0-9]+\\s*(?:corridas|viagens)",
            "([1-5][.,][0-9]{1,2})(?![0-9])\\s*[★⭐]"
        };
        for (String p : patterns) {
            Matcher m = Pattern.compile(p, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
            while (m.find()) {
                double value = decimal(m.group(1));
                // The digit class allows up to 5.99, so values above 5 are dropped here.
                if (value >= 1 && value <= 5) out.add(value);
            }
        }
        if (out.isEmpty()) {
            // Fallback used only when no formatted rating was found: "4 97 (86)" gives 4.97.
            Matcher m = Pattern.compile("(?:^|[\\s*★xX])([1-5])[ ]?([0-9]{2})\\s*\\(\\s*[0-9]+\\s*\\)")
                    .matcher(text);
            while (m.find()) {
                double value = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) / 100d;
                if (value >= 1 && value <= 5) out.add(Math.round(value * 100) / 100d);
            }
        }
        // Two different ratings on one screen give null rather than a guess.
        return out.size() == 1 ? out.iterator().next() : null;
    }

    static Integer trips(String text, double rating) {
        // Número de corridas ao lado da nota já lida ("4,9 (86)", "4,9 • 22 corridas");
        // só devolve se houver um único número entre 1 e 200000.
        Set<Integer> out = new HashSet<>();
        String[] patterns = {
            "([1-5])(?:[.,]([0-9]{1,2})|[ ]?([0-9]{2}))\\s*\\(\\s*([0-9]{1,6})\\s*\\)(?!\\s*(?:km|min|m\\b))",
            "([1-5])(?:[.,]([0-9]{1,2})|[ ]?([0-9]{2}))\\s*(?:[·•]\\s*)?\\+?([0-9]{1,6})\\s*(?:corridas|viagens)"
        };
        for (String p : patterns) {
            // The prefix stops a match from starting in the middle of a longer number or decimal.
            Matcher m = Pattern.compile("(?:^|[^0-9.,])" + p, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(text);
            while (m.find()) {
                String fraction = m.group(2) != null ? m.group(2) : m.group(3);
                int whole = Integer.parseInt(m.group(1));
                // One fraction digit means tenths, two mean hundredths: "4,9" gives 4.9 and "4 97"
                // gives 4.97.
                double value = whole + Integer.parseInt(fraction) / (fraction.length() == 1 ? 10d : 100d);
                if (Math.abs(value - rating) <= 0.001) {
                    int count = Integer.parseInt(m.group(4));
                    // Counts outside 1 to 200000 are ignored, and conflicting counts give null.
                    if (count >= 1 && count <= 200_000) out.add(count);
                }
            }
        }
        return out.size() == 1 ? out.iterator().next() : null;
    }

    static double duration(String text) {
        // Soma horas e minutos em minutos (h→60, min/m→1).
        Matcher m = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)\\s*(h(?:oras?)?|"
                + MINUTES_PATTERN + "|m)(?![a-z])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        double total = 0;
        while (m.find()) {
            int multiplier = 1;
            double amount = decimal(m.group(1));
            String unit = m.group(2).toLowerCase(Locale.ROOT);
            // Example: "1 h e 3 min" gives 63, and "9,5 min" gives 9.5.
            if (unit.startsWith("h")) multiplier = 60;
            total += amount * multiplier;
        }
        return total;
    }

    public static class Offer {
        public double value, km, minutes;
        public Double rating; public Integer trips; public String signature;
        public String pickupAddress, dropoffAddress;
    }

    // Decimal pode vir com vírgula (BR) ou ponto (3.42); com vírgula, o ponto é separador de milhar.
    static double decimal(String s) {
        try {
            // Only a comma marks Brazilian format, so "1.234,56" becomes 1234.56 while "3.42"
            // stays 3.42. Any parse failure returns 0, which parseInner then rejects as
            // PRECO_INVALIDO.
            if (s.contains(",")) s = s.replace(".", "").replace(",", ".");
            return Double.parseDouble(s);
        } catch (Exception e) { return 0; }
    }

}
