/*
 * Finds the pickup and dropoff addresses in an offer's screen text by locating the two travel legs
 * written as duration plus parenthesised distance. Text between the two legs becomes the pickup,
 * and text after the second leg becomes the dropoff. Both are filtered line by line through
 * clean().
 */
package br.com.welvilix.control;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OfferAddresses{
    /**
     * Matches legs such as "5 min (1,2 km)" or "1 h e 10 minutos (25 km)". The hours part is
     * optional and minutes are required. The distance is in km or m with a dot or comma decimal,
     * matched case-insensitively.
     */
    private static final Pattern LEG=Pattern.compile("(?iu)(?:\\d+\\s*h(?:oras?)?\\s*(?:e\\s*)?)?\\d+\\s*m(?:in(?:utos?)?)?\\s*\\(\\s*\\d+(?:[.,]\\d+)?\\s*(?:km|m)\\s*\\)");
    static void fill(OfferParser.Offer offer,String sourceText){
        if(sourceText==null)return;
        String text=OfferParser.withoutOwnCard(sourceText);
        Matcher m=LEG.matcher(text);
        List<int[]>ranges=new ArrayList<>();
        while(m.find())ranges.add(new int[]{m.start(),m.end()});
        if(ranges.size()!=2)return; // addresses are only set when exactly two legs are found
        offer.pickupAddress=clean(text.substring(ranges.get(0)[1],ranges.get(1)[0]));
        offer.dropoffAddress=clean(text.substring(ranges.get(1)[1]));
    }
    /**
     * Drops distance prefixes, blank lines, bare label words and lines about stops. It stops at
     * the first button, payment or stats line and keeps at most four lines that contain a letter.
     * For example, "Rua A, 10", "Centro", "Aceitar" yields "Rua A, 10 Centro".
     */
    private static String clean(String raw){
        List<String>out=new ArrayList<>();
        for(String line:raw.split("\\r?\\n")){
            String v=line.trim().replaceFirst("(?iu)^(?:de dist[aâ]ncia|de voc[eê])\\s*","").trim();
            if(v.isEmpty()||v.matches("(?iu)^(?:viagem de|viagem|busca|embarque|desembarque|destino)\\s*$")||v.matches("(?iu).*\\b(?:parada|paradas)\\b.*"))continue;
            if(v.matches("(?iu)^(?:aceitar|selecionar|escolher|recusar|negociar|viagem longa|pagamento|R\\$|welvilix|toque|não afeta|nao afeta|ver mais).*")||v.matches("(?iu).*(?:corridas|verificado|taxa99|tarifa base).*"))break;
            if(v.matches(".*\\p{L}.*")){out.add(v);if(out.size()==4)break;}
        }
        String value=String.join(" ",out).replaceAll("\\s+"," ").trim();
        // Results under 4 characters become null, and longer ones are cut to 350 characters.
        return value.length()<4?null:value.substring(0,Math.min(value.length(),350));
    }
}
