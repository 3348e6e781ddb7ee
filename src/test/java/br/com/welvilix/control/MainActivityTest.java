package br.com.welvilix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensTheBundledPageAndRecordsTheOpen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.HOME, shadowOf(activity.web).getLastLoadedUrl());
        WebResourceResponse page = activity.serve(Uri.parse(MainActivity.HOME));
        assertEquals("text/html", page.getMimeType());
        assertTrue(WebUpdate.validIndex(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)));
        assertEquals(404, activity.serve(Uri.parse("https://" + MainActivity.HOST + "/missing.js")).getStatusCode());
        assertTrue(activity.getSharedPreferences("lembretes", Context.MODE_PRIVATE).getLong("lastOpen", 0) > 0);
    }
}
