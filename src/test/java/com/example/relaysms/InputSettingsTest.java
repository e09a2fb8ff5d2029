/*
 * Drives the settings screen of input 2, a temperature sensor, end to end under Robolectric. Each
 * test starts from the main screen after a single-relay status reply and opens the settings screen
 * through the input-2 button under request code 4. It then acts on the screen's fields and feeds
 * the device's SMS replies through Phone.sms. Last it checks the SMS sent, the device's own
 * preferences and, after the result is handed back, what the main screen shows. Thresholds, input
 * type and SMS template are each tried with a confirming reply, with refused input and with an
 * unexpected answer.
 */
package com.example.relaysms;

import static com.example.relaysms.Phone.DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.elektroautomatika.relaysms.R;

/** Input settings (type, temperature thresholds, SMS template) of input 2, a temperature sensor. */
@RunWith(RobolectricTestRunner.class)
public class InputSettingsTest {

    /**
     * The click only queues the start request and Phone.open then builds the screen from it,
     * asserting request code 4, so the click has to come first.
     */
    private static ActivitySettingsInput openInput2(MainActivity main) throws Exception {
        Phone.click(main, R.id.button4);
        return Phone.open(main, 4);
    }

    @Test
    public void confirmedThresholdsAreSavedAndShownInRedOnTheMainScreen() throws Exception {
        // SINGLE_RELAY_STATUS reports 23.5 on input 2, which is why the main screen later reads
        // "Термодатчик: 23.5" and passes the sensor type as an extra.
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        Phone.click(main, R.id.button4);
        // peek leaves the start request queued, so Phone.open below can still consume it once the
        // extras have been checked.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("2", started.getStringExtra("NUMBER_INPUT"));
        assertEquals(DEVICE, started.getStringExtra("PHONE_OBYEKT"));
        assertEquals("Термодатчик", started.getStringExtra("INPUT_TYPE"));
        ActivitySettingsInput input = Phone.open(main, 4);
        assertEquals("Настройки входа 2", input.getTitle().toString());
        assertEquals(View.VISIBLE, input.findViewById(R.id.cv4).getVisibility());

        Phone.type(input, R.id.editText_hi_temp_set, "45");
        Phone.click(input, R.id.button_hi_temp_set);
        // The command carries the input number padded to two digits and the temperature with an
        // explicit plus sign: input 2 and 45 give ":02:+45".
        assertEquals(DEVICE + ": Верхний порог:02:+45", Phone.lastSms());
        // The device echoing the command text is what counts as confirmation; this echo arrives as
        // a single PDU.
        Phone.sms(DEVICE, "Верхний порог:02:+45");
        Phone.type(input, R.id.editText_low_temp_set, "20");
        Phone.click(input, R.id.button_low_temp_set);
        assertEquals(DEVICE + ": Нижний порог:02:+20", Phone.lastSms());
        // This echo arrives as two PDUs of one concatenated SMS, so the match also depends on the
        // parts being joined first.
        Phone.sms(DEVICE, "Нижний порог:02:", "+20");
        // Back hands the screen's result to the main screen, and the saved thresholds and red text
        // are only checked after that.
        Phone.back(main, input);

        // The value stored is the whole confirmed command, not the bare number, under the key as
        // spelled here.
        assertEquals("Верхний порог:02:+45", Phone.prefs(DEVICE).getString("Input2TempHight", null));
        assertEquals("Нижний порог:02:+20", Phone.prefs(DEVICE).getString("Input2TempLow", null));
        TextView high = main.findViewById(R.id.textView5);
        assertEquals("Верхний порог: +45°C", high.getText().toString());
        // The changed high threshold is expected in red, together with a toast saying that it
        // changed.
        assertEquals(Color.RED, high.getCurrentTextColor());
        assertEquals("Нижний порог: +20°C", Phone.text(main, R.id.textView7));
        assertTrue(ShadowToast.showedToast("Верхний порог 2 поменялся!"));
    }

    @Test
    public void thresholdsOutOfRangeOrUnchangedAreNotSentAndAnotherAnswerSavesNothing() throws Exception {
        // A stored high threshold of 45 makes the screen prefill the field and gives the third
        // refused case a value to repeat.
        Phone.prefs(DEVICE).edit().putString("Input2TempHight", "Верхний порог:02:+45").commit();
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        ActivitySettingsInput input = openInput2(main);
        assertEquals("45", Phone.text(input, R.id.editText_hi_temp_set));

        // Each row holds the typed temperature and the toast expected: an empty field, 99 just
        // above the 0...98 range, and 45, equal to the stored value.
        String[][] refused = {
            {"", "Введите температуру!"},
            {"99", "Верхний порог температур: 0...98!"},
            {"45", "Эта температура уже установлена, введите другую!"},
        };
        for (String[] temperature : refused) {
            // Clearing before each try lets assertNull prove that this particular try sent
            // nothing.
            Phone.clearSms();
            Phone.type(input, R.id.editText_hi_temp_set, temperature[0]);
            Phone.click(input, R.id.button_hi_temp_set);
            assertEquals(temperature[1], ShadowToast.getTextOfLatestToast());
            assertNull(Phone.lastSms());
        }

        // 50 passes every check and is sent, but the reply is not the echo of the command, so
        // nothing should be saved.
        Phone.type(input, R.id.editText_hi_temp_set, "50");
        Phone.click(input, R.id.button_hi_temp_set);
        Phone.sms(DEVICE, "Ошибка");
        input.onBackPressed();
        // With no confirmed change the screen finishes with RESULT_CANCELED and the seeded 45
        // stays in place.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
        assertEquals("Верхний порог:02:+45", Phone.prefs(DEVICE).getString("Input2TempHight", null));
    }

    @Test
    public void aConfirmedTypeChangeIsShownInRedAndClearsTheThresholds() throws Exception {
        // The seeded threshold is shown on the main screen first, so that its clearing after the
        // type change can be seen.
        Phone.prefs(DEVICE).edit().putString("Input2TempHight", "Верхний порог:02:+45").commit();
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        assertEquals("Верхний порог: +45°C", Phone.text(main, R.id.textView5));
        ActivitySettingsInput input = openInput2(main);
        // The set button starts disabled and is expected to enable once another spinner entry is
        // chosen.
        assertFalse(input.findViewById(R.id.button_input_type_set).isEnabled());

        ((Spinner) input.findViewById(R.id.spinner_input_type)).setSelection(1);
        // Spinner selection listeners run through the main looper, so it is drained before the
        // button is checked.
        Phone.idle();
        assertTrue(input.findViewById(R.id.button_input_type_set).isEnabled());
        Phone.click(input, R.id.button_input_type_set);
        // Entry 1 is sent as "вход" after the padded input number and a comma.
        assertEquals(DEVICE + ": Тип входа:02,вход", Phone.lastSms());
        // A reply reporting success is the confirmation here; the next test sends a different
        // reply and expects nothing returned.
        Phone.sms(DEVICE, "Тип входа 2 изменен успешно");
        Phone.back(main, input);

        TextView type = main.findViewById(R.id.textView6);
        assertEquals("Дискретный", type.getText().toString());
        assertEquals(Color.RED, type.getCurrentTextColor());
        // A confirmed type change is expected to blank both threshold lines on the main screen.
        assertEquals("", Phone.text(main, R.id.textView5));
        assertEquals("", Phone.text(main, R.id.textView7));
        assertEquals("Вход 2 поменялся тип. Получите новый статус реле", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTypeChangeWithoutSuccessIsNotReturned() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        ActivitySettingsInput input = openInput2(main);

        ((Spinner) input.findViewById(R.id.spinner_input_type)).setSelection(1);
        Phone.idle();
        Phone.click(input, R.id.button_input_type_set);
        Phone.sms(DEVICE, "Ошибка записи");
        // Up rather than Back covers the other way out; an unconfirmed change still leaves
        // RESULT_CANCELED and the old sensor reading.
        Phone.up(main, input);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
        assertEquals("Термодатчик: 23.5", Phone.text(main, R.id.textView6));
    }

    @Test
    public void aTemplateIsSentWhenTheDeviceAsksAndItsAnswerIsStored() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        ActivitySettingsInput input = openInput2(main);

        // Ticking the box reveals the template section, whose label starts on the high side.
        Phone.click(input, R.id.CheckBox_template_name);
        assertEquals(View.VISIBLE, input.findViewById(R.id.LinearLayout_template_name).getVisibility());
        assertEquals("Верхний", Phone.text(input, R.id.TextView_hight_template));
        // Toggling the switch changes the command letter: "З" here, against "Р" in the next test,
        // which leaves the switch alone.
        Phone.click(input, R.id.Switch_template);
        Phone.type(input, R.id.editText_template, "Дверь закрыта");
        Phone.click(input, R.id.button_template_set);
        // The first SMS only announces the template write; the text itself is held back.
        assertEquals(DEVICE + ": Запись шаблона смс:02,З", Phone.lastSms());
        // The device asking for the template is what triggers the second SMS, which carries the
        // typed text.
        Phone.sms(DEVICE, "Пришлите смс с шаблоном");
        assertEquals(DEVICE + ": Дверь закрыта", Phone.lastSms());
        // The device echoing the text is what stores it, under Input2TemplateHight.
        Phone.sms(DEVICE, "Дверь закрыта");
        assertEquals("Дверь закрыта", Phone.prefs(DEVICE).getString("Input2TemplateHight", null));

        // Hiding the section, clearing the field and showing the section again checks that the
        // stored template is loaded back into the field.
        Phone.click(input, R.id.CheckBox_template_name);
        Phone.type(input, R.id.editText_template, "");
        Phone.click(input, R.id.CheckBox_template_name);
        assertEquals("Дверь закрыта", Phone.text(input, R.id.editText_template));
    }

    @Test
    public void aShortTemplateIsRefusedAndAnUnexpectedAnswerStopsTheTemplate() throws Exception {
        MainActivity main = Phone.afterStatus(Phone.SINGLE_RELAY_STATUS);
        ActivitySettingsInput input = openInput2(main);
        Phone.click(input, R.id.CheckBox_template_name);

        // Two characters are refused: a toast, and no SMS.
        Phone.type(input, R.id.editText_template, "Дв");
        // Cleared after typing and before the click, so the null below belongs to this click
        // alone.
        Phone.clearSms();
        Phone.click(input, R.id.button_template_set);
        assertEquals("Введите текст шаблона!", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.lastSms());

        Phone.type(input, R.id.editText_template, "Дверь открыта");
        Phone.click(input, R.id.button_template_set);
        assertEquals(DEVICE + ": Запись шаблона смс:02,Р", Phone.lastSms());
        // A reply that neither asks for the text nor echoes it gives the format toast, and the
        // last SMS staying the announcement shows the text was never sent.
        Phone.sms(DEVICE, "Ошибка");
        assertEquals("Неправильный формат ответного СМС!", ShadowToast.getTextOfLatestToast());
        assertEquals(DEVICE + ": Запись шаблона смс:02,Р", Phone.lastSms());
    }
}
