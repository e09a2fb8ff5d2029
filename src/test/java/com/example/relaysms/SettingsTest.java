/*
 * Drives the settings screen under Robolectric and checks each change both on screen and in shared
 * preferences. Each test builds its starting state through the Phone helpers: either saved devices
 * with permissions granted, or a status reply already received. It then opens settings from the
 * main activity's menu and acts through the views. Most tests return to the main activity to see
 * the change applied there. Devices are listed by index in the "Obyekt" preferences, and each
 * device's own state sits in preferences fetched by its number.
 */
package com.example.relaysms;

import static com.example.relaysms.Phone.DEVICE;
import static com.example.relaysms.Phone.DEVICE_2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.elektroautomatika.relaysms.R;

/** Settings (rename and delete a device, visible relays, subscribers). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Two devices are saved in order, so the first one, Дача with DEVICE, is the one shown when
     * settings open. The rename and delete tests act on it and check that the second one is left
     * alone.
     */
    private static MainActivity startWithTwoDevices() throws Exception {
        Phone.grantAll();
        Phone.saveDevices("Дача", DEVICE, "Гараж", DEVICE_2);
        return Phone.start();
    }

    /**
     * Settings are opened through the options menu item, as a user would, and the helper hands
     * back the settings activity that the click started.
     */
    private static ActivitySettings openSettings(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Phone.open(main, 2);
    }

    @Test
    public void aRenamedDeviceIsListedAndStoredUnderItsNewName() throws Exception {
        MainActivity main = startWithTwoDevices();
        ActivitySettings settings = openSettings(main);
        assertEquals("Дача", Phone.text(settings, R.id.editText_obyekt_name));

        // Saving the unchanged name is refused with a toast asking for a new name, so only a
        // different name reaches the rename.
        Phone.type(settings, R.id.editText_obyekt_name, "Дача");
        Phone.click(settings, R.id.button_obyekt_set);
        assertEquals("Поменяйте Название", ShadowToast.getTextOfLatestToast());
        Phone.type(settings, R.id.editText_obyekt_name, "Склад");
        Phone.click(settings, R.id.button_obyekt_set);
        assertEquals("Реле Дача переименовано на Склад", ShadowToast.getTextOfLatestToast());
        // Going up returns to the main activity, whose spinner must then show the new name. The
        // phone stored under index 1 is still DEVICE, so the rename keeps the device's slot and
        // number.
        Phone.up(main, settings);

        assertEquals("Склад", ((Spinner) main.findViewById(R.id.obyekt_spinner)).getSelectedItem());
        assertEquals("Склад", Phone.prefs("Obyekt").getString("ObyektName1", null));
        assertEquals(DEVICE, Phone.prefs("Obyekt").getString("ObyektNamePhone1", null));
    }

    @Test
    public void aDeletedDeviceLeavesTheOtherAndTakesItsSavedStateAlong() throws Exception {
        // State is saved for the first device before start, so the test can check that the delete
        // removes it.
        Phone.prefs(DEVICE).edit().putString("InputType1", "Дискретный Замкнуто").commit();
        MainActivity main = startWithTwoDevices();
        ActivitySettings settings = openSettings(main);

        Phone.click(settings, R.id.button_obyekt_del);
        assertEquals("Реле Дача удалено", ShadowToast.getTextOfLatestToast());
        // After the delete the remaining device moves down to index 1 and the counter drops from 2
        // to 1, as the assertions below trace.
        Phone.back(main, settings);

        SharedPreferences obyekt = Phone.prefs("Obyekt");
        assertEquals(1, obyekt.getInt("ObyektCounter", 0));
        assertEquals("Гараж", obyekt.getString("ObyektName1", null));
        assertEquals(DEVICE_2, obyekt.getString("ObyektNamePhone1", null));
        Spinner spinner = main.findViewById(R.id.obyekt_spinner);
        assertEquals(1, spinner.getCount());
        assertEquals("Гараж", spinner.getSelectedItem());
        // The deleted device's own preferences are emptied, not only its entry in the list.
        assertTrue(Phone.prefs(DEVICE).getAll().isEmpty());
    }

    @Test
    public void afterTheLastDeviceIsDeletedNothingIsLeftToActOn() throws Exception {
        // A single device with a status already received is the starting point, so one delete
        // empties the list.
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        ActivitySettings settings = openSettings(main);

        Phone.click(settings, R.id.button_obyekt_del);
        // With no device left, the rename button and both subscriber buttons are disabled.
        assertFalse(settings.findViewById(R.id.button_obyekt_set).isEnabled());
        assertFalse(settings.findViewById(R.id.button_abonent_count_set).isEnabled());
        assertFalse(settings.findViewById(R.id.button_abonent_count_del).isEnabled());
        // An SMS from the deleted number arrives after the delete, and the test goes on only if
        // handling it throws nothing.
        Phone.sms(DEVICE, "Абонент 1 записан");
        // Robolectric's spinner reports a selection even in an empty list; the platform reports
        // none, and the app's listener has nothing to do for that.
        ((Spinner) main.findViewById(R.id.obyekt_spinner)).setOnItemSelectedListener(null);
        Phone.back(main, settings);

        // Back on the main screen, the status and input buttons are disabled and the single relay
        // panel is hidden.
        assertFalse(main.findViewById(R.id.button2).isEnabled());
        assertFalse(main.findViewById(R.id.button3).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_relay_one).getVisibility());
    }

    @Test
    public void theNumberOfVisibleRelaysIsCheckedSavedAndApplied() throws Exception {
        // A multi relay status reply makes the relay count card visible, with 33 shown as the
        // current count.
        MainActivity main = Phone.afterStatus(Phone.MULTI_RELAY_STATUS);
        ActivitySettings settings = openSettings(main);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cv_number_relay).getVisibility());
        assertEquals("33", Phone.text(settings, R.id.editText_numberRelay));

        // Each pair holds an input and its expected toast: above 33, below 1, equal to the current
        // count, and empty. The empty input is refused like a count under 1.
        String[][] refused = {
            {"34", "Максимальное количество реле 33 !"},
            {"0", "Минимальное количество реле 1 !"},
            {"33", "Такое количество выходов уже установленно!"},
            {"", "Минимальное количество реле 1 !"},
        };
        for (String[] count : refused) {
            Phone.type(settings, R.id.editText_numberRelay, count[0]);
            // The save button is found by its caption rather than by an id.
            Phone.byText(settings, "Сохранить").performClick();
            assertEquals(count[1], ShadowToast.getTextOfLatestToast());
            // The stored count must still be 33 after each refusal. The default of 33 lets this
            // check pass whether the key is absent or holds 33.
            assertEquals("33", Phone.prefs(DEVICE).getString("OutputType2_33_NumberVisible", "33"));
        }
        Phone.type(settings, R.id.editText_numberRelay, "10");
        Phone.byText(settings, "Сохранить").performClick();
        assertEquals("Количество выходов 10 сохранено", ShadowToast.getTextOfLatestToast());
        assertEquals("10", Phone.prefs(DEVICE).getString("OutputType2_33_NumberVisible", null));
        Phone.back(main, settings);

        // Relays 2 to 10 must stay visible and 11 to 33 must be gone, matching the saved count of
        // 10. Relay 1 is not part of this check.
        for (int relay = 2; relay <= 33; relay++) {
            // Checkbox ids are looked up by name because they follow the CheckBox_relay_N pattern.
            int id = main.getResources().getIdentifier("CheckBox_relay_" + relay, "id", main.getPackageName());
            assertEquals("relay " + relay, relay <= 10 ? View.VISIBLE : View.GONE,
                    main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aSubscriberIsWrittenAndClearedBySmsAndShowsTheDevicesAnswer() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        ActivitySettings settings = openSettings(main);
        ((Spinner) settings.findViewById(R.id.spinner_abonent)).setSelection(1);
        // Selecting the second spinner entry makes the subscriber index 2, as the SMS text and the
        // ObyektPhoneSettingsAbonent2 key below show. Idling lets the selection be handled before
        // typing.
        Phone.idle();

        // The SMS log is cleared so the test can show that a too-short number sends nothing at
        // all.
        Phone.clearSms();
        Phone.type(settings, R.id.editText_abonent_count, "+7999111");
        Phone.click(settings, R.id.button_abonent_count_set);
        assertEquals("Введите телефон!", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.lastSms());

        Phone.type(settings, R.id.editText_abonent_count, "+79991112233");
        Phone.click(settings, R.id.button_abonent_count_set);
        // A full number goes to the device as Абонент:2 followed by the number, and it is stored
        // under the index-2 key at once, before any reply.
        assertEquals(DEVICE + ": Абонент:2,+79991112233", Phone.lastSms());
        assertEquals("+79991112233", Phone.prefs(DEVICE).getString("ObyektPhoneSettingsAbonent2", null));
        // Delete stays disabled until the device confirms. The line break in the reply shows as a
        // space in the answer text, and both buttons are enabled after that.
        assertFalse(settings.findViewById(R.id.button_abonent_count_del).isEnabled());
        Phone.sms(DEVICE, "Абонент 2\nзаписан");
        assertEquals("Абонент 2 записан", Phone.text(settings, R.id.TextView_abonent_count_set_sms));
        assertTrue(settings.findViewById(R.id.button_abonent_count_del).isEnabled());
        assertTrue(settings.findViewById(R.id.button_abonent_count_set).isEnabled());

        Phone.click(settings, R.id.button_abonent_count_del);
        // Clearing sends index 2 with +0, and resets both the stored and the shown number to the
        // +7 prefix.
        assertEquals(DEVICE + ": Абонент:2+0", Phone.lastSms());
        assertEquals("+7", Phone.prefs(DEVICE).getString("ObyektPhoneSettingsAbonent2", null));
        assertEquals("+7", Phone.text(settings, R.id.editText_abonent_count));
    }
}
