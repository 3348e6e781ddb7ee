package br.com.welvilix.control;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Starts the app (MainActivity) under Robolectric and prints what it loaded; not part of the test suite. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Prints only and asserts nothing. The title slice adds 8 to keep "</title>", and it throws if
     * the page has no title.
     */
    @Test public void start() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(app.web).getLastLoadedUrl();
        String page = new String(app.serve(Uri.parse(url)).getData().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Welvilix: " + app.getClass().getSimpleName() + " loaded " + url
                + " (" + page.length() + " chars, " + page.substring(page.indexOf("<title>"), page.indexOf("</title>") + 8) + ")");
        System.out.println("Lembretes: open recorded at "
                + app.getSharedPreferences("lembretes", Context.MODE_PRIVATE).getLong("lastOpen", 0));
        System.out.println("Copiloto: " + CopilotService.state(app).snapshot(System.currentTimeMillis()));
    }
}
