/*
 * Exercises relay commands under Robolectric, both from the main screen and from the per-relay
 * screen. Single-relay tests start from a status reply with one relay, switch it and set timers,
 * then check each command SMS and how the replies update the screen and "OutputType1". Multi-relay
 * tests tick a relay box, which starts the relay screen under request code 3. They check its
 * command, the saved relay mask "OutputType2_33", relay names, the timer of relay 1 and the
 * lifecycle of the SMS status receivers. Phone.sentAndDelivered plays the platform's sent and
 * delivered reports.
 */
package com.example.relaysms;

import static com.example.relaysms.Phone.DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.elektroautomatika.relaysms.R;

/** The single relay on the main screen, and the relays of a multi-relay device. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    @Test
    public void theSingleRelayIsSwitchedOnAndOffAndFollowsTheReplies() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);

        // A command disables the status button until the device replies.
        Phone.click(main, R.id.button_relay_On);
        assertEquals(DEVICE + ": Реле:01:вкл", Phone.lastSms());
        assertFalse(main.findViewById(R.id.button2).isEnabled());
        // The sent and delivered reports fill the two status lines under the button.
        Phone.sentAndDelivered();
        assertEquals("Отправлено", Phone.text(main, R.id.TextView_relay1_set_status1_sms));
        assertEquals("Доставлено", Phone.text(main, R.id.TextView_relay1_set_status2_sms));
        // The reply is shown, hides the progress circle, enables status again and stores "on".
        Phone.sms(DEVICE, "Реле 1 включено");
        assertEquals("Реле 1 включено", Phone.text(main, R.id.TextView_relay_On_Off_get_sms));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.circularProgressbar_relay_on_off).getVisibility());
        assertTrue(main.findViewById(R.id.button2).isEnabled());
        assertEquals("on", Phone.prefs(DEVICE).getString("OutputType1", null));

        // The switch ticked before the press turns the command into "откл"; ticking it again
        // before the reply shows that the reply sets the final switch state.
        Phone.click(main, R.id.switch_relay_on_off);
        Phone.click(main, R.id.button_relay_On);
        assertEquals(DEVICE + ": Реле:01:откл", Phone.lastSms());
        Phone.click(main, R.id.switch_relay_on_off);
        Phone.sms(DEVICE, "Реле 1 отключено");
        assertFalse(((Switch) main.findViewById(R.id.switch_relay_on_off)).isChecked());
        assertEquals("off", Phone.prefs(DEVICE).getString("OutputType1", null));
    }

    @Test
    public void timerCommandsAreSentInSecondsOrRoundedMinutesWithinTheirLimits() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        // The timer box reveals the time fields, and a press with both fields empty is refused.
        Phone.click(main, R.id.CheckBox_relay_tiemer);
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayoutRelay_tiemer_min_s).getVisibility());
        Phone.clearSms();
        Phone.click(main, R.id.button_relay_On);
        assertEquals("Введите время таймера!", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.lastSms());

        // Times are sent in seconds while they fit: 2 min 5 s is 2*60+5 = 125 s. 170 min 40 s is
        // 10240 s, over 10000, so it goes out as minutes, rounded to 171.
        assertEquals(DEVICE + ": Реле:01:сек:125", timer(main, "2", "5"));
        assertEquals(DEVICE + ": Реле:01:мин:171", timer(main, "170", "40"));

        // Rows hold minutes, seconds and the toast: 75 seconds breaks the under-60 rule, 20000
        // seconds passes 10000, and 1001 minutes passes 1000.
        String[][] refused = {
            {"200", "75", "Введите секунды меньше 60 с!"},
            {"0", "20000", "Используйте минтуы для времён более 10000с!"},
            {"1001", "0", "Введите минтуты меньше 1000 м!"},
        };
        for (String[] time : refused) {
            Phone.clearSms();
            // The row's toast text doubles as the assertion message, so a failure names the case.
            assertNull(time[2], timer(main, time[0], time[1]));
            assertEquals(time[2], ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Fills both timer fields and presses the relay button, returning the SMS that the press sent,
     * or null if nothing went out.
     */
    private static String timer(MainActivity main, String minutes, String seconds) {
        Phone.type(main, R.id.editText_relay_tiemer_s, seconds);
        Phone.type(main, R.id.editText_relay_tiemer_min, minutes);
        Phone.click(main, R.id.button_relay_On);
        return Phone.lastSms();
    }

    @Test
    public void aRelaySwitchedOnItsScreenIsTickedAndAddedToTheSavedMask() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.MULTI_RELAY_STATUS);

        // Ticking relay 5 starts its screen with the relay number, its ticked state and the device
        // phone as extras.
        Phone.click(main, R.id.CheckBox_relay_5);
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("5", started.getStringExtra("NUMBER_OUTPUT"));
        assertTrue(started.getBooleanExtra("CHECKED_OUTPUT", false));
        assertEquals(DEVICE, started.getStringExtra("PHONE_OBYEKT"));
        MainActivityRelay relay = Phone.open(main, 3);
        assertEquals("Реле 5", relay.getTitle().toString());

        Phone.click(relay, R.id.button_relay_1_On);
        assertEquals(DEVICE + ": Реле:05:вкл", Phone.lastSms());
        Phone.sms(DEVICE, "Реле 5 вкл");
        assertEquals("Реле 5 вкл", Phone.text(relay, R.id.TextView_relay_1_On_Off_get_sms));
        Phone.back(main, relay);

        assertTrue(((CheckBox) main.findViewById(R.id.CheckBox_relay_5)).isChecked());
        // After a confirmed switch-on the mask changes from "5", which the next test shows kept
        // when no reply comes, to "d".
        assertEquals("d", Phone.prefs(DEVICE).getString("OutputType2_33", null));
    }

    @Test
    public void leavingTheRelayScreenWithoutAReplyPutsTheBoxBack() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.MULTI_RELAY_STATUS);

        Phone.click(main, R.id.CheckBox_relay_4);
        // Leaving by Up without a reply puts the box back as it was and leaves the mask alone.
        Phone.up(main, Phone.open(main, 3));

        assertTrue(((CheckBox) main.findViewById(R.id.CheckBox_relay_4)).isChecked());
        assertEquals("5", Phone.prefs(DEVICE).getString("OutputType2_33", null));
    }

    @Test
    public void theRelayScreenKeepsOnePairOfStatusReceiversAndReleasesItWhenClosed() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.MULTI_RELAY_STATUS);
        Phone.click(main, R.id.CheckBox_relay_5);
        // Built with its own controller so that the test can drive pause, stop and destroy.
        ActivityController<MainActivityRelay> relay = Robolectric.buildActivity(MainActivityRelay.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();

        // Two sends in a row must still leave one receiver for each action, and the delivered
        // report must reach the screen.
        Phone.click(relay.get(), R.id.button_relay_1_On);
        Phone.click(relay.get(), R.id.button_relay_1_On);
        Phone.sentAndDelivered();
        assertEquals("СМС доставлено", Phone.text(relay.get(), R.id.TextView_relay_1_set_status2_sms));
        assertEquals(1, Phone.receivers("SMS_SENT"));
        assertEquals(1, Phone.receivers("SMS_DELIVERED"));
        // Destroying the screen must unregister both receivers.
        relay.pause().stop().destroy();
        assertEquals(0, Phone.receivers("SMS_SENT") + Phone.receivers("SMS_DELIVERED"));
    }

    @Test
    public void aRelayNameIsStoredForTheDeviceAndShownInTheTitle() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.MULTI_RELAY_STATUS);
        Phone.click(main, R.id.CheckBox_relay_5);
        MainActivityRelay relay = Phone.open(main, 3);

        // The name dialog refuses a one-letter name.
        Phone.byText(relay, "Название реле").performClick();
        Phone.type(relay, R.id.editText_relay_name, "Н");
        Phone.byText(relay, "Сохранить").performClick();
        assertEquals("Введите название реле!", ShadowToast.getTextOfLatestToast());
        Phone.type(relay, R.id.editText_relay_name, "Насос");
        Phone.byText(relay, "Сохранить").performClick();
        // The name is stored per device under RelayNameNumber5 and added to the title, and it is
        // still there when the screen opens again.
        assertEquals("Насос", Phone.prefs(DEVICE).getString("RelayNameNumber5", null));
        assertEquals("Реле 5: Насос", relay.getTitle().toString());
        Phone.back(main, relay);

        Phone.click(main, R.id.CheckBox_relay_5);
        assertEquals("Реле 5: Насос", Phone.open(main, 3).getTitle().toString());
    }

    @Test
    public void relayOneOnItsScreenOffersTheTimer() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.MULTI_RELAY_STATUS);
        // Relay 1's screen offers the timer, with the same 125-second encoding as on the main
        // screen.
        Phone.click(main, R.id.CheckBox_relay_1);
        MainActivityRelay relay = Phone.open(main, 3);

        Phone.click(relay, R.id.CheckBox_relay_1_tiemer);
        Phone.type(relay, R.id.editText_relay_tiemer_1_s, "5");
        Phone.type(relay, R.id.editText_relay_tiemer_1_min, "2");
        Phone.click(relay, R.id.button_relay_1_On);

        assertEquals(DEVICE + ": Реле:01:сек:125", Phone.lastSms());
    }

    @Test
    public void withoutSmsPermissionTheRelayScreenCannotSend() throws Exception {
        // Only CALL_PHONE is granted, and a stored mask lets the multi-relay boxes appear from
        // stored state alone, with no status asked.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        Phone.saveDevices("Дача", DEVICE);
        Phone.prefs(DEVICE).edit().putString("OutputType2_33_True", "true").putString("OutputType2_33", "00000005")
                .commit();
        MainActivity main = Phone.start();

        Phone.click(main, R.id.CheckBox_relay_3);
        MainActivityRelay relay = Phone.open(main, 3);

        // Without SMS permission the relay screen disables its button and warns.
        assertFalse(relay.findViewById(R.id.button_relay_1_On).isEnabled());
        assertEquals("Нет разрешения на работу с СМС!", ShadowToast.getTextOfLatestToast());
    }
}
