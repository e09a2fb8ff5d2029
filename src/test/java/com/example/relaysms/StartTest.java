/*
 * Launches the manifest's launcher activity and checks that it is the privacy screen, titled
 * Политика конфиденциальности, with its OK button disabled.
 */
package com.example.relaysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.elektroautomatika.relaysms.R;

/** The app's start: the manifest's launcher activity shows the privacy screen, OK disabled. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsPrivacyScreen() throws Exception {
        Activity start = Phone.launch();

        assertEquals(PrivacyPolice.class, start.getClass());
        assertEquals("Политика конфиденциальности", start.getTitle().toString());
        assertFalse(((Button) start.findViewById(R.id.button_police_ok)).isEnabled());
        // Nothing moves on from the privacy screen by itself at launch, since no next activity has
        // been started.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
