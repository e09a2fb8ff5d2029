/*
 * Checks the privacy screen that the launcher shows when no matching confirmation is stored. Its
 * OK button is enabled only while both boxes are ticked. A confirmation records the status with
 * the version and build and starts the main screen. Cancel finishes the screen without starting
 * anything, and a confirmation stored for another build brings the screen back.
 */
package com.example.relaysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.elektroautomatika.relaysms.R;

/** The privacy confirmation at the start. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPoliceTest {

    @Test
    public void okNeedsBothBoxesThenStoresTheConfirmationAndOpensMain() throws Exception {
        // No confirmation is stored here, so the launch stays on this screen.
        Activity police = Phone.launch();
        CheckBox policy = police.findViewById(R.id.checkBox_police_ok);
        CheckBox manual = police.findViewById(R.id.checkBox_re_ok);

        Phone.click(police, R.id.checkBox_police_ok);
        assertFalse(police.findViewById(R.id.button_police_ok).isEnabled());
        // Tapping the label's text ticks the manual box, just as tapping the box does.
        Phone.byText(police, "ознакомлен с руководством по эксплуатации").performClick();
        assertTrue(manual.isChecked());
        assertTrue(police.findViewById(R.id.button_police_ok).isEnabled());
        Phone.click(police, R.id.checkBox_re_ok);
        // Unticking either box disables OK again, and re-ticking both enables it.
        assertFalse(police.findViewById(R.id.button_police_ok).isEnabled());
        Phone.click(police, R.id.checkBox_re_ok);
        Phone.click(police, R.id.checkBox_police_ok);
        assertFalse(policy.isChecked());
        assertFalse(police.findViewById(R.id.button_police_ok).isEnabled());
        Phone.click(police, R.id.checkBox_police_ok);
        assertTrue(police.findViewById(R.id.button_police_ok).isEnabled());

        Phone.click(police, R.id.button_police_ok);

        SharedPreferences settings = Phone.prefs("settings");
        assertEquals("confirm", settings.getString("PrivacyPoliceStatus", null));
        assertEquals("1.0", settings.getString("Version", null));
        assertEquals("620", settings.getString("Build", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(police).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelClosesTheScreen() throws Exception {
        Activity police = Phone.launch();

        Phone.byText(police, "Отмена").performClick();

        assertTrue(police.isFinishing());
        assertNull(shadowOf(police).getNextStartedActivity());
    }

    @Test
    public void aConfirmationOfAnotherBuildShowsThePolicyAgain() throws Exception {
        // A confirmation stored with build 619 rather than 620 is not accepted, so the screen
        // shows again with OK disabled and no hand-on.
        Phone.prefs("settings").edit().putString("PrivacyPoliceStatus", "confirm").putString("Version", "1.0")
                .putString("Build", "619").commit();

        Activity police = Phone.launch();

        assertFalse(police.findViewById(R.id.button_police_ok).isEnabled());
        assertNull(shadowOf(police).getNextStartedActivity());
    }
}
