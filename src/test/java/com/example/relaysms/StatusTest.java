/*
 * Checks how the main screen asks a device for its status and applies the SMS reply. The status
 * button places a call to the device, then waits with the progress bar shown and the input buttons
 * disabled. An SMS from that number fills the input texts, the relay switch or relay boxes, the
 * status time and the device's preferences. Replies come in through Phone.sms, either whole or in
 * parts. A reply from another number is ignored, and one in a wrong format warns and falls back to
 * the saved state.
 */
package com.example.relaysms;

import static com.example.relaysms.Phone.DEVICE;
import static com.example.relaysms.Phone.DEVICE_2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.elektroautomatika.relaysms.R;

/** The device's status, asked by a call and answered by SMS. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    /**
     * These are the four input buttons that stay locked while a status is awaited and are unlocked
     * by a valid reply.
     */
    private static final int[] INPUT_BUTTONS = {R.id.button3, R.id.button4, R.id.button5, R.id.button6};

    @Test
    public void aSingleRelayDevicesReplyIsShownSavedAndUnlocksTheInputs() throws Exception {
        Phone.grantAll();
        Phone.saveDevices("Дача", DEVICE);
        MainActivity main = Phone.start();

        // Pressing the status button starts an ACTION_CALL to tel: plus the device number, not an
        // SMS.
        Phone.click(main, R.id.button2);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + DEVICE, call.getDataString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.circularProgressbar).getVisibility());
        for (int button : INPUT_BUTTONS) {
            assertFalse(main.findViewById(button).isEnabled());
        }

        // The reply fills the four inputs in the order textView3, 6, 10, 14 and switches the
        // single relay on.
        Phone.sms(DEVICE, Phone.SINGLE_RELAY_STATUS);

        assertEquals("Дискретный Замкнуто", Phone.text(main, R.id.textView3));
        assertEquals("Термодатчик: 23.5", Phone.text(main, R.id.textView6));
        assertEquals("Дискретный Разомкнуто", Phone.text(main, R.id.textView10));
        assertEquals("Дискретный Замкнуто", Phone.text(main, R.id.textView14));
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayout_relay_one).getVisibility());
        assertTrue(((Switch) main.findViewById(R.id.switch_relay_on_off)).isChecked());
        assertTrue(Phone.text(main, R.id.textView_date_time).startsWith("Статус на: "));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.circularProgressbar).getVisibility());
        for (int button : INPUT_BUTTONS) {
            assertTrue(main.findViewById(button).isEnabled());
        }
        // The same values are saved for the device: InputType1 to 4 hold the inputs, OutputType1
        // holds on, and OutputType2_33_True holds false for a single relay device. The saved time
        // equals the shown one.
        SharedPreferences device = Phone.prefs(DEVICE);
        assertEquals("Дискретный Замкнуто", device.getString("InputType1", null));
        assertEquals("Термодатчик: 23.5", device.getString("InputType2", null));
        assertEquals("Дискретный Разомкнуто", device.getString("InputType3", null));
        assertEquals("Дискретный Замкнуто", device.getString("InputType4", null));
        assertEquals("on", device.getString("OutputType1", null));
        assertEquals("false", device.getString("OutputType2_33_True", null));
        assertEquals(Phone.text(main, R.id.textView_date_time), device.getString("ObyektStatusTime", null));
    }

    @Test
    public void aMultiRelayDevicesReplyInTwoPartsSetsTheRelayBoxesFromItsMask() throws Exception {
        MainActivity main = Phone.afterStatus("00:00:00:05\nВх.2: ___\n", "Вх.3: ___\nВх.4: ___\nРеле: _/_");

        assertEquals("Интерфейсный вход", Phone.text(main, R.id.textView3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayout_relay_all).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_relay_one).getVisibility());
        for (int relay = 1; relay <= 33; relay++) {
            int id = main.getResources().getIdentifier("CheckBox_relay_" + relay, "id", main.getPackageName());
            // Of all 33 boxes, only relays 2 and 4 are expected to be checked for the mask ending
            // in 05.
            assertEquals("relay " + relay, relay == 2 || relay == 4, ((CheckBox) main.findViewById(id)).isChecked());
        }
        SharedPreferences device = Phone.prefs(DEVICE);
        // Colons are dropped when the mask is saved. OutputType2_33_True is true for this multi
        // relay device, and OutputType1 is off.
        assertEquals("00000005", device.getString("OutputType2_33", null));
        assertEquals("true", device.getString("OutputType2_33_True", null));
        assertEquals("off", device.getString("OutputType1", null));
    }

    @Test
    public void malformedRepliesWarnAndShowTheSavedStateAndOtherNumbersAreIgnored() throws Exception {
        Phone.grantAll();
        Phone.saveDevices("Дача", DEVICE);
        // A saved input is set before start so the screen has something to fall back to when a
        // reply is bad.
        Phone.prefs(DEVICE).edit().putString("InputType1", "Дискретный Разомкнуто").commit();
        MainActivity main = Phone.start();

        Phone.click(main, R.id.button2);
        // A valid reply from the second number changes nothing: the saved input is not shown yet
        // and the progress bar keeps waiting.
        Phone.sms(DEVICE_2, Phone.SINGLE_RELAY_STATUS);
        assertEquals("", Phone.text(main, R.id.textView3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.circularProgressbar).getVisibility());

        // A wrong-format reply from the device warns by toast and then shows the saved input.
        Phone.sms(DEVICE, "Ошибка");
        assertEquals("Неправильный формат СМС ответа!", ShadowToast.getTextOfLatestToast());
        assertEquals("Дискретный Разомкнуто", Phone.text(main, R.id.textView3));

        Phone.click(main, R.id.button2);
        // Toasts are reset so the second warning can only come from this reply, not from the first
        // one.
        ShadowToast.reset();
        // A text of capital letters only is also refused, and button3 stays disabled because no
        // valid reply has arrived.
        Phone.sms(DEVICE, "ABCDEFGHIJKLMN");
        assertEquals("Неправильный формат СМС ответа!", ShadowToast.getTextOfLatestToast());
        assertEquals("Дискретный Разомкнуто", Phone.text(main, R.id.textView3));
        assertFalse(main.findViewById(R.id.button3).isEnabled());
    }
}
