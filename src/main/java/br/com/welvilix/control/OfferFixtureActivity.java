/*
 * Shows a fixed test offer on screen in debuggable builds, so the OCR can be tried without live
 * offers. The "scenario" extra chooses an image from the app's external files directory or one of
 * two bundled images. Otherwise the "ocr" extra chooses a drawn card, and without it a plain text
 * card is shown, with "secure" first marking the window secure. The static visible flag reports
 * whether the screen is in the foreground.
 */
package br.com.welvilix.control;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

/**
 * Cartão fixo local para validar o OCR sem depender de corridas reais.
 * Disponível apenas em builds de depuração e opt-in por extra explícito.
 */
public class OfferFixtureActivity extends Activity {
  /**
   * True from onResume until onPause or onDestroy. volatile makes the change visible to readers on
   * other threads.
   */
  static volatile boolean visible;
  private final Handler timer = new Handler(Looper.getMainLooper());
  @Override public void onCreate(Bundle state){
    super.onCreate(state);
    boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // Non-debuggable builds close the screen at once, whatever extras were passed.
    if(!debug){ finish(); return; }
    String scenario = getIntent().getStringExtra("scenario");
    if("file".equals(scenario)){
      String name = getIntent().getStringExtra("name");
      // Names with a slash or ".." are refused, so only a plain file name directly under the app's
      // external files directory is opened.
      if(name == null || name.contains("/") || name.contains("..")){ finish(); return; }
      try{
        File file = new File(getExternalFilesDir(null), name);
        ImageView image = new ImageView(this);
        // decodeFile returns null for a missing or unreadable file, which leaves the image empty
        // rather than closing the screen.
        image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.rgb(32, 33, 36));
        image.setContentDescription("OFERTA DE TESTE OCR");
        setContentView(image);
        Log.i("WelvilixLab", "fixture shown name=" + name + " uptime=" + SystemClock.elapsedRealtime());
      }catch(Exception ignored){ finish(); }
      return;
    }
    // Each of these two scenarios shows its own bundled image and ignores the other extras.
    if("video99".equals(scenario) || "list99".equals(scenario)){
      try(InputStream asset = getAssets().open("video99".equals(scenario) ? "test-99-video.jpg" : "test-99-list.jpg")){
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeStream(asset));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("OFERTA DE TESTE OCR");
        setContentView(image);
      }catch(Exception ignored){ finish(); }
      return;
    }
    // A secure window shows up blank in screenshots and screen recordings. The card chosen below
    // is still drawn.
    if("secure".equals(scenario)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    if(getIntent().getBooleanExtra("ocr", false)){
      View canvas = new View(this){
        boolean changed = false;
        @Override protected void onAttachedToWindow(){
          super.onAttachedToWindow();
          // In "sequence" the card swaps to its second price and rating after 8 seconds. onDestroy
          // removes this timer.
          if("sequence".equals(scenario)) timer.postDelayed(() -> { changed = true; invalidate(); }, 8_000);
        }
        @Override protected void onDraw(Canvas draw){
          super.onDraw(draw); draw.drawColor(Color.WHITE); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setColor(Color.BLACK);
          // The text size is a width over 19, capped at 28: a 380-pixel view gets 20 and a
          // 1080-pixel view gets 28.
          paint.setTextSize(Math.min(28, getWidth() / 19F));
          String[] lines = {"OFERTA DE TESTE OCR", changed ? "R$ 80,00" : "R$ 60,00", changed ? "4,75 (250)" : "4,86 (200)",
            "Busca 2 km · 5 min", "Viagem 10 km · 20 min", "Aceitar"};
          // Baselines start at 190 and step 55 pixels, so the six lines end at 465.
          for(int index = 0; index < lines.length; index++) draw.drawText(lines[index], 12, 190 + index * 55, paint);
        }
      };
      canvas.setContentDescription("OFERTA DE TESTE OCR");
      setContentView(canvas);
      return;
    }
    TextView text = new TextView(this);
    text.setTextSize(23);
    text.setPadding(24,140,24,20);
    text.setText("OFERTA DE TESTE\nR$ 50,00\n★ 4,90 (300)\nBusca 2 km · 5 min\nViagem 10 km · 20 min\nEsta oferta é simulada, sem vínculo com plataformas.");
    setContentView(text);
  }
  @Override protected void onResume(){ super.onResume(); visible = true; }
  @Override protected void onPause(){ visible = false; super.onPause(); }
  /**
   * Removes the pending "sequence" swap so that it cannot redraw after the screen is gone.
   */
  @Override public void onDestroy(){ visible = false; timer.removeCallbacksAndMessages(null); super.onDestroy(); }
}
