/*
 * Tests the main screen's start-up and device handling under Robolectric. Each test starts through
 * Phone.start, which stores a privacy confirmation so that the launcher hands straight on to the
 * main screen. Phone.answer then feeds permission results the way the platform delivers them, and
 * each denial or grant changes which buttons are enabled. Other tests cover the add-device
 * screen's checks and its storage in the "Obyekt" preferences, switching between saved devices
 * with their stored states, and the About screen's links and ways out.
 */
package com.example.relaysms;

import static com.example.relaysms.Phone.DEVICE;
import static com.example.relaysms.Phone.DEVICE_2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.elektroautomatika.relaysms.R;

/** Permissions, adding and choosing a device, About. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Buttons checked together after the device switch, each expected to be disabled there.
     */
    private static final int[] INPUT_BUTTONS = {R.id.button3, R.id.button4, R.id.button5, R.id.button6};

    @Test
    public void refusedPermissionsDisableTheirButtonsWithWarnings() throws Exception {
        // With no permission granted, the start asks first for RECEIVE_SMS.
        Phone.saveDevices("Дача", DEVICE);
        MainActivity main = Phone.start();
        assertArrayEquals(new String[] {Manifest.permission.RECEIVE_SMS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // The SEND_SMS answer goes in under request code 100; a denial is expected to warn,
        // disable the relay button and move on to asking for CALL_PHONE.
        Phone.answer(main, 100, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_DENIED);
        assertEquals("Нет разрешения на работу с СМС!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.button_relay_On).isEnabled());
        // The CALL_PHONE request follows the SEND_SMS answer, so its request code is read from the
        // request itself rather than fixed.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, asked.requestedPermissions);

        Phone.answer(main, asked.requestCode, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_DENIED);
        // Denying calls disables the status button, with its own warning.
        assertFalse(main.findViewById(R.id.button2).isEnabled());
        assertEquals("Нет разрешения на телефонные звонки!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedPermissionsEnableTheStatusButtonAndAskForIncomingSms() throws Exception {
        Phone.saveDevices("Дача", DEVICE);
        MainActivity main = Phone.start();
        // Before any answer the status button is disabled.
        assertFalse(main.findViewById(R.id.button2).isEnabled());

        // The grant is recorded in the shadow application as well as in the answer, so later
        // permission checks agree with the reply.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.SEND_SMS);
        Phone.answer(main, 100, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        Phone.answer(main, asked.requestCode, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);

        // With both granted the status button enables, and RECEIVE_SMS is the last request made.
        assertTrue(main.findViewById(R.id.button2).isEnabled());
        assertArrayEquals(new String[] {Manifest.permission.RECEIVE_SMS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void withEverythingGrantedAndNoDeviceTheUserIsAskedToAddOne() throws Exception {
        // Everything is granted but no device is saved: the start warns that a relay must be
        // added, keeps status disabled and asks for no permission.
        Phone.grantAll();

        MainActivity main = Phone.start();

        assertEquals("Реле нет, надо добавить", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.button2).isEnabled());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void addedDevicesAreStoredListedAndKeptAfterARestart() throws Exception {
        Phone.grantAll();
        MainActivity main = Phone.start();

        // The add screen prefills the phone field with the "+7" prefix.
        MainActivityAddObyekt add = openAdd(main);
        assertEquals("+7", Phone.text(add, R.id.editText_obyekt_phone));
        // An empty name is refused first.
        Phone.byText(add, "Добавить").performClick();
        assertTrue(ShadowToast.showedToast("Введите название объекта!"));
        Phone.type(add, R.id.nameBox, "Дача");
        // "+7999" is refused as a phone, and the screen stays open.
        Phone.type(add, R.id.editText_obyekt_phone, "+7999");
        Phone.byText(add, "Добавить").performClick();
        assertEquals("Введите телефон!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        Phone.type(add, R.id.editText_obyekt_phone, DEVICE);
        Phone.byText(add, "Добавить").performClick();
        assertTrue(add.isFinishing());
        // The add screen finished itself through its button, so only the result hand-off is
        // needed, not Back.
        Phone.handBack(main, add);

        // Devices are numbered from 1: ObyektCounter counts them and ObyektName<n> and
        // ObyektNamePhone<n> hold each one, the same layout that Phone.saveDevices writes.
        SharedPreferences obyekt = Phone.prefs("Obyekt");
        assertEquals(1, obyekt.getInt("ObyektCounter", 0));
        assertEquals("Дача", obyekt.getString("ObyektName1", null));
        assertEquals(DEVICE, obyekt.getString("ObyektNamePhone1", null));
        // The added device becomes the selection, and its phone enables the status button.
        assertEquals("Дача", ((Spinner) main.findViewById(R.id.obyekt_spinner)).getSelectedItem());
        assertEquals(DEVICE, Phone.text(main, R.id.editText_obyekt_phone_m));
        assertTrue(main.findViewById(R.id.button2).isEnabled());

        // A second device must differ in both name and phone: a repeated name is refused first,
        // then a repeated phone, and each refusal leaves the screen open.
        add = openAdd(main);
        Phone.type(add, R.id.nameBox, "Дача");
        Phone.type(add, R.id.editText_obyekt_phone, DEVICE_2);
        Phone.byText(add, "Добавить").performClick();
        assertEquals("Такое Название Реле уже есть! \n Введите другое Название", ShadowToast.getTextOfLatestToast());
        Phone.type(add, R.id.nameBox, "Гараж");
        Phone.type(add, R.id.editText_obyekt_phone, DEVICE);
        Phone.byText(add, "Добавить").performClick();
        assertEquals("Такой Телефон Реле уже есть! \n Введите другой Телефон Реле", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        Phone.type(add, R.id.editText_obyekt_phone, DEVICE_2);
        Phone.byText(add, "Добавить").performClick();
        Phone.handBack(main, add);
        assertEquals(2, obyekt.getInt("ObyektCounter", 0));

        // A fresh start reads the spinner back from preferences in numbering order.
        Spinner restarted = Phone.start().findViewById(R.id.obyekt_spinner);
        assertEquals(2, restarted.getCount());
        assertEquals("Дача", restarted.getItemAtPosition(0));
        assertEquals("Гараж", restarted.getItemAtPosition(1));
    }

    /**
     * Opens the add screen from the menu, expecting request code 1.
     */
    private static MainActivityAddObyekt openAdd(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_add_obyekt);
        return Phone.open(main, 1);
    }

    @Test
    public void choosingADeviceShowsItsSavedStateAndBackKeepsTheChoice() throws Exception {
        Phone.grantAll();
        // Only the second device gets a stored state, kept in a preferences file named after its
        // phone, so each value shown after the switch must come from it.
        Phone.saveDevices("Дача", DEVICE, "Гараж", DEVICE_2);
        Phone.prefs(DEVICE_2).edit().putString("InputType1", "Дискретный Замкнуто")
                .putString("InputType2", "Термодатчик: 23.5").putString("Input2TempHight", "Верхний порог:02:+45")
                .putString("OutputType2_33_True", "false").putString("OutputType1", "on")
                .putString("ObyektStatusTime", "Статус на: 01.12.2026 10:00").commit();
        MainActivity main = Phone.start();
        assertEquals(DEVICE, Phone.text(main, R.id.editText_obyekt_phone_m));

        ((Spinner) main.findViewById(R.id.obyekt_spinner)).setSelection(1);
        // The spinner's selection listener runs through the main looper, so the looper is drained
        // before checking.
        Phone.idle();

        assertEquals(DEVICE_2, Phone.text(main, R.id.editText_obyekt_phone_m));
        assertEquals("Дискретный Замкнуто", Phone.text(main, R.id.textView3));
        assertEquals("Термодатчик: 23.5", Phone.text(main, R.id.textView6));
        assertEquals("Верхний порог: +45°C", Phone.text(main, R.id.textView5));
        assertEquals("Статус на: 01.12.2026 10:00", Phone.text(main, R.id.textView_date_time));
        // OutputType2_33_True "false" is expected to show the single-relay block and hide the
        // multi-relay one, and OutputType1 "on" ticks the relay switch.
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayout_relay_one).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_relay_all).getVisibility());
        assertTrue(((Switch) main.findViewById(R.id.switch_relay_on_off)).isChecked());
        for (int button : INPUT_BUTTONS) {
            assertFalse(main.findViewById(button).isEnabled());
        }

        // Back saves the selected index, 1, under ObyektSelectedSave, and the next start comes up
        // on that device.
        main.onBackPressed();
        assertEquals(1, Phone.prefs("Obyekt").getInt("ObyektSelectedSave", 0));
        assertEquals(DEVICE_2, Phone.text(Phone.start(), R.id.editText_obyekt_phone_m));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheMakersPages() throws Exception {
        MainActivity main = Phone.start();
        shadowOf(main).clickMenuItem(R.id.about);
        ActivityAbout about = Phone.open(main, -1);

        // Version and build match the values that Phone.start stores in the settings preferences.
        assertEquals("Версия 1.0 (сборка 620)", Phone.text(about, R.id.textView_version));
        // Each link is expected to start an ACTION_VIEW for a page.
        Phone.byText(about, "relay-maker.example").performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://relay-maker.example/", page.getDataString());
        // These views have no id and no matching text, so they are reached by position among the
        // children of the layout's root view, 0 and 3.
        ViewGroup screen = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(0).performClick();
        assertEquals("http://relay-maker.example/", shadowOf(about).getNextStartedActivity().getDataString());
        screen.getChildAt(3).performClick();
        assertEquals("http://relay-maker.example/catalog/smart-home/gsm-relay",
                shadowOf(about).getNextStartedActivity().getDataString());

        // OK and the Up arrow each finish the screen.
        Phone.byText(about, "OK").performClick();
        assertTrue(about.isFinishing());
        shadowOf(main).clickMenuItem(R.id.about);
        ActivityAbout again = Phone.open(main, -1);
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }
}
