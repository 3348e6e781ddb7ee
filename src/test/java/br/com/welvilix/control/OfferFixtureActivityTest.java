package br.com.welvilix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferFixtureActivityTest {
    /**
     * The flag is set or cleared on the shared application info before each build. Every call
     * therefore decides debug or not for the activity it starts.
     */
    private OfferFixtureActivity start(boolean debug, Intent extras) {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        if (debug) info.flags |= ApplicationInfo.FLAG_DEBUGGABLE; else info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        return Robolectric.buildActivity(OfferFixtureActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), OfferFixtureActivity.class)).setup().get();
    }

    private View content(OfferFixtureActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void debugBuildShowsTheTestOfferAndOtherBuildsClose() {
        OfferFixtureActivity text = start(true, new Intent());
        assertTrue(((TextView) content(text)).getText().toString().startsWith("OFERTA DE TESTE\nR$ 50,00"));
        assertTrue(OfferFixtureActivity.visible);

        OfferFixtureActivity drawn = start(true, new Intent().putExtra("ocr", true));
        assertEquals("OFERTA DE TESTE OCR", content(drawn).getContentDescription());

        // A name holding ".." or a slash makes the activity finish; only a bare file name keeps it
        // open.
        assertTrue(start(true, new Intent().putExtra("scenario", "file").putExtra("name", "../x.png")).isFinishing());
        assertTrue(start(true, new Intent().putExtra("scenario", "file").putExtra("name", "a/x.png")).isFinishing());
        assertFalse(start(true, new Intent().putExtra("scenario", "file").putExtra("name", "x.png")).isFinishing());

        // With the debuggable flag cleared, the activity finishes at once.
        assertTrue(start(false, new Intent()).isFinishing());
    }
}
