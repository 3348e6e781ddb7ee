package br.com.welvilix.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

/** Tela principal: a página embutida, servida numa origem https fixa do app. */
public class MainActivity extends Activity {
    static final String HOST = "app.welvilix.local";
    static final String HOME = "https://" + HOST + "/index.html";
    /** Extra naming the page's section to open, such as "historico" from the floating button. */
    static final String SECTION = "section";
    WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serve(request.getUrl());
            }
        });
        setContentView(web);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String section = intent.getStringExtra(SECTION);
        web.loadUrl(section == null ? HOME : HOME + "#" + section);
    }

    @Override protected void onResume() {
        super.onResume();
        Lembretes.markOpen(this);
    }

    /** Requests to the app's origin get the bundled page from assets/www; others go to the network. */
    WebResourceResponse serve(Uri url) {
        if (!"https".equals(url.getScheme()) || !HOST.equals(url.getHost())) return null;
        String path = url.getPath() == null || "/".equals(url.getPath()) ? "/index.html" : url.getPath();
        try {
            InputStream in = getAssets().open("www" + path);
            return new WebResourceResponse(WebUpdate.mime(path), "UTF-8", in);
        } catch (Exception e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }

    @Override protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
