package br.com.welvilix.control;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Atualização da página embutida: baixa arquivos do servidor ao vivo
    (validando o index.html) e lê a versão do APK publicada por canal. */
public final class WebUpdate {

    private WebUpdate() {}

    /** Hosts permitidos em APK BAIXADO (HTTPS). */
    static final String[] DL_HOSTS = {
        "dl-staging.example",
        "dl-main.example"
    };

    /** MIME por extensão. */
    static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".webmanifest")) return "application/manifest+json";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".css")) return "text/css";
        return "application/octet-stream";
    }

    /** Allowlist do path ANTES de montar a URL (sem query, sem host trocado,
        só extensões conhecidas). */
    static boolean liveAllowed(String p) {
        // The path must start with "/" and hold only these characters, so it cannot carry "?",
        // "#", "@" or ":" that would change host or query in the URL built below.
        return p.matches("/[A-Za-z0-9._/-]{1,120}") && (p.endsWith(".html") || p.endsWith(".js") || p.endsWith(".json")
            || p.endsWith(".webmanifest") || p.endsWith(".png") || p.endsWith(".svg") || p.endsWith(".css"));
    }

    /** Baixa um arquivo do servidor ao vivo (path começa com "/"). */
    static byte[] fetchLive(String host, String path) {
        if (!liveAllowed(path)) return null;
        // Rota sem extensão: /index.html → "/", /X.html → "/X".
        String live = path.equals("/index.html") ? "/"
            : path.endsWith(".html") ? path.substring(0, path.length() - 5) : path;
        HttpURLConnection c = null;
        try {
            // _=timestamp: fura caches HTTP.
            URL url = new URL("https://" + host + live + (live.contains("?") ? "&" : "?")
                + "_=" + System.currentTimeMillis());
            c = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply is treated as failure instead of fetching
            // from another location.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(3500);
            c.setReadTimeout(6000);
            c.setRequestProperty("Cache-Control", "no-cache");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                // Aborts as soon as the accumulated size passes 8,000,000 bytes instead of
                // buffering an unbounded body.
                if (out.size() > 8000000) return null; // sanidade: nada > 8 MB aqui
            }
            in.close();
            byte[] data = out.toByteArray();
            // O index.html só é aceito se estiver íntegro.
            if (path.equals("/index.html")) {
                // A truncated or partial index.html returns null, so the caller never receives a
                // broken page.
                if (!validIndex(new String(data, "UTF-8"))) return null;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** index.html íntegro? (os dois scripts inline e o fim do documento) */
    static boolean validIndex(String h) {
        return h.contains("<script id=\"logic\">") && h.contains("<script id=\"auth\">")
            && h.contains("</html>");
    }

    static final class Info {
        final long code; final String name; final String url;
        Info(long code, String name, String url) {
            this.code = code; this.name = name; this.url = url;
        }
    }

    /** Extrai versão + URL do canal do JSON de versão. Puro => testável
        na JVM. Exige versionCode numérico (<=9 dígitos) e url não vazia. */
    static Info parse(String json, String channel, long currentCode) {
        try {
            // The channel is inserted into the pattern unescaped, so it must not contain regex
            // metacharacters. The lazy match picks the first channel object after "android", and
            // the group covers only a flat object with no nested braces.
            Matcher m = Pattern.compile("\"android\"\\s*:\\s*\\{[\\s\\S]*?\"" + channel
                + "\"\\s*:\\s*\\{([^{}]*)\\}").matcher(json);
            if (!m.find()) return null;
            String body = m.group(1);
            // At most 9 digits, so Long.parseLong cannot overflow.
            Matcher code = Pattern.compile("\"versionCode\"\\s*:\\s*(\\d{1,9})").matcher(body);
            Matcher url = Pattern.compile("\"url\"\\s*:\\s*\"([^\"\\\\]{1,300})\"").matcher(body);
            Matcher name = Pattern.compile("\"versionName\"\\s*:\\s*\"([^\"\\\\]{1,40})\"").matcher(body);
            if (!code.find() || !url.find()) return null;
            long c = Long.parseLong(code.group(1));
            String u = url.group(1);
            String n = name.find() ? name.group(1) : String.valueOf(c);
            // Only strictly newer versions pass: an equal versionCode returns null.
            if (c <= currentCode || !safeUrl(u)) return null;
            return new Info(c, n, u);
        } catch (Exception e) { return null; }
    }

    /** URL segura p/ APK BAIXADO: HTTPS sem credenciais na URL, host exato na
        allowlist (comparação do host parseado — nada de "contains": urls com
        um host permitido só na query não passam). */
    static boolean safeUrl(String u) {
        try {
            URI uri = new URI(u);
            if (!"https".equals(uri.getScheme())) return false;
            if (uri.getUserInfo() != null) return false;
            // Matching is exact and case-sensitive on the parsed host, so a subdomain or an
            // allowed host appearing only in the path or query is rejected.
            for (String h : DL_HOSTS) if (h.equals(uri.getHost())) return true;
            return false;
        } catch (Exception e) { return false; }
    }
}
