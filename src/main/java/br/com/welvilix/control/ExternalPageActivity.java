/*
 * Shows one https page, passed in the "url" extra, inside a WebView below a button that closes the
 * screen. Other https links load in place, http links are refused with a toast, and any other
 * scheme is handed to another app through ACTION_VIEW. File and content access, mixed content and
 * pages with certificate errors are all refused, and remote debugging is on only in debuggable
 * builds.
 */
package br.com.welvilix.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ExternalPageActivity extends Activity {
  private WebView page;
  @SuppressLint("SetJavaScriptEnabled")
  @Override public void onCreate(Bundle state){
    super.onCreate(state);
    String url = getIntent().getStringExtra("url");
    // A missing URL, or one with any scheme other than https, closes the screen before anything is
    // built.
    if(url == null || !"https".equalsIgnoreCase(Uri.parse(url).getScheme())){ finish(); return; }
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
    Button back = new Button(this); back.setText("Voltar ao Welvilix"); back.setOnClickListener(view -> finish()); layout.addView(back);
    page = new WebView(this);
    // This switch applies to every WebView in the process and follows the app's debuggable flag.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    page.getSettings().setJavaScriptEnabled(true);
    page.getSettings().setDomStorageEnabled(true);
    page.getSettings().setAllowFileAccess(false);
    page.getSettings().setAllowContentAccess(false);
    page.getSettings().setAllowFileAccessFromFileURLs(false); page.getSettings().setAllowUniversalAccessFromFileURLs(false);
    page.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    page.getSettings().setSafeBrowsingEnabled(true);
    page.setWebViewClient(new WebViewClient(){
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
        Uri target = request.getUrl(); String scheme = target.getScheme();
        // Returning false lets the WebView load the https link itself.
        if("https".equalsIgnoreCase(scheme)) return false;
        if("http".equalsIgnoreCase(scheme)){ Toast.makeText(ExternalPageActivity.this, "Este link precisa de uma conexão segura.", Toast.LENGTH_LONG).show(); return true; }
        // When no app can handle the link, the exception is caught and shown as a toast, and the
        // link is not loaded here either way.
        try{ startActivity(new Intent(Intent.ACTION_VIEW, target)); }catch(Exception ignored){ Toast.makeText(ExternalPageActivity.this, "Não há aplicativo disponível para abrir este link.", Toast.LENGTH_LONG).show(); }
        return true;
      }
      // Cancelling stops the page load instead of going on past the certificate error.
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){ handler.cancel(); Toast.makeText(ExternalPageActivity.this, "Não foi possível verificar a conexão segura.", Toast.LENGTH_LONG).show(); }
    });
    // A zero height with weight 1 makes the page fill all the space below the button.
    layout.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(layout); page.loadUrl(url);
  }
  /**
   * Back goes through the page history first and leaves the screen only when there is none.
   */
  @Override public void onBackPressed(){ if(page != null && page.canGoBack()) page.goBack(); else super.onBackPressed(); }
  /**
   * The page is stopped and destroyed only when it was created, because onCreate can finish before
   * that.
   */
  @Override protected void onDestroy(){ if(page != null){ page.stopLoading(); page.destroy(); } super.onDestroy(); }
}
