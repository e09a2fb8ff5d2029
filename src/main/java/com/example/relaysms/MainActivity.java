/*
 * Drives one screen that keeps a list of objects, each a name plus a phone number, and talks to
 * the selected one by phone call and SMS. A status check places a call and sets sms_mode to 1;
 * smsReceiver then parses the reply text line by line into input states, temperatures and relay
 * states, shows them and saves them in a SharedPreferences file named by that phone.
 * loadObyektState later redraws the screen from that file. Relay commands go out through sendSms
 * with sms_mode 2, and the reply flips the switch and stores the relay state. Other activities,
 * started for results with request codes 1 to 4, edit the object list, the relays and the inputs,
 * and onActivityResult writes their answers back into selectedIndex, the parallel lists,
 * inputTypes and the preferences.
 */
package com.example.relaysms;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.elektroautomatika.relaysms.R;

/**
 * All handlers here run on the main thread, including the three BroadcastReceivers registered
 * through this activity without a Handler, so the fields below are read and written without
 * locking. smsReceiver is registered in onResume and again on each status request, and
 * unregistered in onBackPressed. The two status receivers are replaced on each sendSms and
 * unregistered in onDestroy.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Looked up again with findViewById before each use, so it points at the status-request
     * spinner of the current layout; the spinner shown for relay commands is a different view held
     * only in locals.
     */
    private CircularProgressBar progressBar;
    /**
     * Updated by the global layout listener set up in onCreate; the timer and switch handlers read
     * it to decide whether to hide the soft keyboard before hiding the timer fields.
     */
    private boolean keyboardVisible;

    /**
     * Holds the object list itself: ObyektCounter, ObyektName1..n, ObyektNamePhone1..n and
     * ObyektSelectedSave. Per-object data lives in a separate SharedPreferences file whose name is
     * that object's phone number. Assigned in onCreate, so it is null before that.
     */
    SharedPreferences preferences; //хранение настроек программы
    /**
     * Being final with constant initializers, these three fields are constant expressions, which
     * is what lets onRequestPermissionsResult use them as case labels.
     */
    private final int sendSmsRequestCode = 100; //коды при проверке прав СМС
    private final int receiveSmsRequestCode = 110;
    private final int callPhoneRequestCode = 200; // код для прав на звонки

    /**
     * smsPermission turns true once SEND_SMS is granted, callPermission once CALL_PHONE is
     * granted. callPermission gates enabling button2; smsPermission decides in onCreate whether
     * CALL_PHONE is asked for at once, and it is handed to the settings and relay activities.
     */
    private boolean smsPermission = false, callPermission = false; //разрешения
       //на отправку СМС и на звонки

    private int obyektCounter = 0; //количество объектов, созданых через окно
    /**
     * Index shared by obyektNames and obyektPhones. Every phone lookup in this class is
     * obyektPhones.get(selectedIndex), so while the lists are non-empty it has to stay below their
     * size. It is restored from ObyektSelectedSave, changed by the spinner listener and by the
     * settings result, and saved in onPause and onBackPressed.
     */
    private int selectedIndex = 0; //позиция выбранного спинера, по умолчанию 0 - объект1
    private String selectedObyektName; // название помещения

    /**
     * Массивы объектов - название и тел.номер
     */
    private ArrayList<String> obyektNames = new ArrayList<>();
    /**
     * Parallel to obyektNames: entry i of both lists is the same object. The phone string is also
     * the name of that object's SharedPreferences file and is compared with the sender address of
     * each incoming SMS.
     */
    private ArrayList<String> obyektPhones = new ArrayList<>();


    /**
     * Результат настроек: 1 - объекты были отредактированы или удалены
     */
    private int editOrDeleteResult = 0;

    /**
     * Для хранения типа каждого входа - 4 строки тип входов,
     */

    private String[] inputTypes = new String[4];


    /**
     * Last text set by the sent-status receiver; a result code outside its switch leaves the
     * previous text in place.
     */
    private String sentStatus="";
    /**
     * Last text set by the delivery receiver, kept the same way.
     */
    private String deliveredStatus="";

    /**
     * Тег для логов
     */
    private static final String TAG = "MainActivity";


    /**
     * sms_mode -режимы работы приема ответных СМС
     */
    private int sms_mode = 0; //0 не использовать. 1 читать. 2 реле1 работает

    /**
     * Phones that have answered a status request since this activity instance was created; the
     * spinner listener enables button3 to button6 only for these. It is not saved, so it starts
     * empty on each onCreate, and a phone is appended again on every completed reply, so it can
     * hold duplicates.
     */
    private ArrayList<String> activatedPhones = new ArrayList<>();




    /**
     * Кнопка проверки оборудования
     * @param view
     */
    public void clickStatusObyekt(View view) {
        // The spinner stays visible until smsReceiver gets an SMS from the selected phone; with no
        // reply it stays until another object is picked in the spinner, whose listener hides it.
        progressBar = (CircularProgressBar) findViewById(R.id.circularProgressbar);
        progressBar.setVisibility(View.VISIBLE);

        //текст статус обьекта очистить
        ((TextView)  findViewById(R.id.textView_date_time)).setText("");

        ((TextView) findViewById(R.id.textView3)).setText(""); //interface вход 1
        ((TextView) findViewById(R.id.textView5)).setText(""); //температура 2 вход верхнeе значение
        ((TextView) findViewById(R.id.textView6)).setText(""); //измеренная температура 2 вход

        ((TextView) findViewById(R.id.textView7)).setText(""); //температура 2 вход нижнее значение

        ((TextView) findViewById(R.id.textView9)).setText(""); //температура 3 вход верхнеее значение
        ((TextView) findViewById(R.id.textView10)).setText(""); //измеренная температура 3 вход
        ((TextView) findViewById(R.id.textView11)).setText(""); //температура 3 вход нижнее значение

        ((TextView) findViewById(R.id.textView13)).setText(""); //температура 4 вход верхнеее значение
        ((TextView) findViewById(R.id.textView14)).setText(""); //измеренная температура 4 вход
        ((TextView) findViewById(R.id.textView15)).setText(""); //температура 4 вход

        // Both relay panels are hidden here; the status parser shows the single-switch panel for a
        // reply starting with "Вх.1" and the checkbox panel for the colon-separated format.
        LinearLayout LinearLayout_relay_all = (LinearLayout) findViewById(R.id.LinearLayout_relay_all);
        LinearLayout_relay_all.setVisibility(View.GONE);
        LinearLayout LinearLayout_relay_one = (LinearLayout) findViewById(R.id.LinearLayout_relay_one);
        LinearLayout_relay_one.setVisibility(View.GONE);

        //кнопку настроек можно нажать только после нажатия "Получить статус оборудования"
        ((Button)findViewById(R.id.button3)).setEnabled(false);
        ((Button)findViewById(R.id.button4)).setEnabled(false);
        ((Button)findViewById(R.id.button5)).setEnabled(false);
        ((Button)findViewById(R.id.button6)).setEnabled(false);

        ((TextView) findViewById(R.id.textView3)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.textView6)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.textView10)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.textView14)).setTextColor(Color.BLACK);


        // The mode is set before the call, so whatever SMS the object sends back is parsed as a
        // status reply; setStatusMode also clears the old relay reply and send statuses.
        setStatusMode(1);  //ушли в режим ожидания СМС ответов

        //включаю приемник СМС вручную
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        // ACTION_CALL dials at once without a confirmation screen and needs the CALL_PHONE
        // permission. With an empty obyektPhones the get throws IndexOutOfBoundsException.
        String call_phone = "tel:" + obyektPhones.get(selectedIndex);
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(call_phone)));
    }


    /**
     * Устанавливаем режим чтения ответных СМС.
     * @param set_sms_mode режим 0 - не читать СМС, 1 - читать, услышал нажатие кнопки проверки
     * обьекта, 2 - клик на кнопку вкл. реле, пришла долгожданная СМС
     */
    private void setStatusMode(int set_sms_mode) {
        // Mode 0 ignores replies, 1 parses a status reply, 2 shows the reply to a relay command
        // and updates the switch. The three status views are cleared so text from an earlier
        // exchange is not read as the answer to the new request.
        sms_mode = set_sms_mode;

        //удалить старую смс перед повторной отправкой.
        ((TextView)  findViewById(R.id.TextView_relay_On_Off_get_sms)).setText("");

        // Удалить все старые статусы отправки.
        ((TextView)  findViewById(R.id.TextView_relay1_set_status1_sms)).setText("");  // Сообщение  отправке.
        ((TextView)  findViewById(R.id.TextView_relay1_set_status2_sms)).setText("");  // Сообщение о доставке.


    }

    /**
     * Обрабатывает реагирование на чекбокс "ТАЙМЕР"
     * Если галочка нажата - появляется 2 строки ввода значения таймера
     * @param view
     */
    public void CheckBoxRelayTiemer(View view) {

        // Ticking shows the minute and second fields; unticking hides them with INVISIBLE, which
        // keeps their space in the layout, unlike GONE.
        boolean checked = ((CheckBox) view).isChecked();
        if (checked){
            // если галочка "Таймер" установлена
            LinearLayout LinearLayoutRelay_tiemer_min_s = (LinearLayout) findViewById(R.id.LinearLayoutRelay_tiemer_min_s);
            LinearLayoutRelay_tiemer_min_s.setVisibility(View.VISIBLE);

        } else {
            // убрали галочку с таймера
            if (keyboardVisible){
                //если клавиатура была в режиме ввода данных "релейОнОф", то убрать клавиатуру
               InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               // keyboardVisible comes from the layout listener set up in onCreate; the window
               // token of the focused view is used, since the keyboard belongs to whichever field
               // holds the focus.
               imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
               Log.w(TAG, "Keyboard close");
               }

            LinearLayout LinearLayoutRelay_tiemer_min_s = (LinearLayout) findViewById(R.id.LinearLayoutRelay_tiemer_min_s);
            LinearLayoutRelay_tiemer_min_s.setVisibility(View.INVISIBLE);



        }
    }

    /**
     * Кнопка "Вкл/Откл"
     * @param view кнопка "Вкл/Откл"
     */
    public void Click_set_relay1_on_off(View view) {
        //XMLRelay1 диалоговое окно - вкл или откл, и ввод таймера
        Switch switch_relay_on_off = (Switch)findViewById(R.id.switch_relay_on_off);

        CheckBox cheked_box = (CheckBox) findViewById(R.id.CheckBox_relay_tiemer);
        EditText editText_relay_tiemer_min = (EditText) findViewById(R.id.editText_relay_tiemer_min);
        EditText editText_relay_tiemer_s = (EditText) findViewById(R.id.editText_relay_tiemer_s);

        // The switch position picks between the on and off commands, the timer checkbox picks
        // between a timed and a plain on command, and the two fields give the timer length.
        if (switch_relay_on_off.isChecked()){
            //если включаем реле
            if (cheked_box.isChecked()){
                //если включаем реле с таймером
                String sms_text = editText_relay_tiemer_min.getText().toString();
                String sms_text_s = editText_relay_tiemer_s.getText().toString();
                // An empty field counts as zero, so only minutes or only seconds may be entered;
                // text that is not a whole number makes parseInt throw NumberFormatException.
                if (sms_text.equals("")){
                    sms_text = "0";
                }
                if (sms_text_s.equals("")){
                    sms_text_s = "0";
                }

                int int_min = Integer.parseInt(sms_text);
                int int_s = Integer.parseInt(sms_text_s);
                // Total length in seconds, for example 2 min and 15 s gives 2 * 60 + 15 = 135.
                int int_time = int_min * 60 + int_s;
                // A zero total, such as both fields empty or both zero, sends nothing and only
                // asks for a time.
                if (int_time == 0) {
                   Toast toast = a.a.a.b.a(getApplicationContext(),"Введите время таймера!",
                           Toast.LENGTH_SHORT) ;
                    toast.show();
                } else if (int_time <= 10000 ) {
                    //если времени не больше 10000 секунд - таймер в секундах
                    String send_sms_text = "Реле:01:сек:" + String.valueOf(int_time);
                    // Up to 10000 s the seconds go to the object directly, e.g. 2 min 15 s sends
                    // "Реле:01:сек:135". sendSms runs before setStatusMode(2), yet the status
                    // receivers cannot fire before this handler returns because both run on the
                    // main thread, so the views setStatusMode clears still get the new statuses.
                    sendSms(obyektPhones.get(selectedIndex), send_sms_text);
                    setStatusMode(2);
                    CircularProgressBar progressBar = (CircularProgressBar) findViewById(R.id.circularProgressbar_relay_on_off);
                    progressBar.setVisibility(View.VISIBLE);
                } else if (int_s <= 10000) {
                    //если времени больше 10000 секунд - таймер в минутах
                    if (int_s >= 30 && int_s <= 59) {
                        //если секунд от 30 до 59, округляем вверх
                        int_min = int_min + 1;
                        // Past 10000 s the timer goes out in whole minutes. With 30 to 59 leftover
                        // seconds the minutes round up: 170 min 40 s (10240 s) sends
                        // "Реле:01:мин:171". The 1000-minute limit is checked after rounding, so
                        // 1000 min 30 s becomes 1001 and is refused.
                        if(int_min  <= 1000){
                            //если минуты не больше 1000
                            String send_sms_text = "Реле:" + "01" + ":мин:" + String.valueOf(int_min) ;
                            sendSms(obyektPhones.get(selectedIndex), send_sms_text);
                            setStatusMode(2);
                            CircularProgressBar progressBar = (CircularProgressBar) findViewById(R.id.circularProgressbar_relay_on_off);
                            progressBar.setVisibility(View.VISIBLE);

                        }
                        else {
                            //больше 1000 минут для включения реле
                            Toast toast = Toast.makeText(getBaseContext(), "Введите минтуты меньше 1000 м!",
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }


                    }
                    else if (int_s <= 59) {
                        //если 0-29 секунд, то смотрим минуты
                        if (int_min  <= 1000){
                            // With 0 to 29 leftover seconds they are dropped: 170 min 20 s sends
                            // "Реле:01:мин:170".
                            String send_sms_text = "Реле:" + "01" + ":мин:" + String.valueOf(int_min) ;
                            sendSms(obyektPhones.get(selectedIndex), send_sms_text);
                            setStatusMode(2);
                            CircularProgressBar progressBar = (CircularProgressBar) findViewById(R.id.circularProgressbar_relay_on_off);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        else { //если больше 1000 минут при меньше 30 секунд
                            Toast toast =  a.a.a.b.a(getApplicationContext(),"Введите минтуты меньше 1000 м!",
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }

                    }
                    // This test follows the two branches above rather than being their else, and
                    // it is only true when neither of them sent anything: 200 min 90 s is over
                    // 10000 s with 90 leftover seconds, so no command goes out and only this
                    // prompt appears.
                    if (int_s > 59) {
                        //если секунд 60 и больше
                        Toast toast = a.a.a.b.a(getApplicationContext(),"Введите секунды меньше 60 с!",
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    //если секунд больше 10000
                    Toast toast = a.a.a.b.a(getApplicationContext(),"Используйте минтуы для времён более 10000с!",
                            Toast.LENGTH_LONG);
                    // Reached when the seconds field alone is above 10000, e.g. 0 min 12000 s;
                    // nothing is sent and minutes are asked for instead.
                    toast.show();
                }
                // The button's window: with the timer fields left empty no view holds the focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            } else {
                //если без таймера, только вкл.
                String sms_text = "Реле:01:вкл";
                // Plain on command with no timer. button2 is disabled here and enabled again by
                // smsReceiver when the mode 2 reply arrives; the timed branch above leaves button2
                // as it is.
                sendSms(obyektPhones.get(selectedIndex), sms_text);
                setStatusMode(2);
                CircularProgressBar progressBar = (CircularProgressBar) findViewById(R.id.circularProgressbar_relay_on_off);
                progressBar.setVisibility(View.VISIBLE);
                //не даем возможность нажать кнопку до ответа
                ((Button)findViewById(R.id.button2)).setEnabled(false);

            }
        } else{
            //если выключаем реле
            String sms_text = "Реле:01:откл";
            // Off command; the "отключено" reply handled in smsReceiver also unticks the timer,
            // hides its controls and stores OutputType1 as "off".
            sendSms(obyektPhones.get(selectedIndex), sms_text);
            setStatusMode(2);
            CircularProgressBar progressBar = (CircularProgressBar) findViewById(R.id.circularProgressbar_relay_on_off);
            progressBar.setVisibility(View.VISIBLE);
            //не даем возможность нажать кнопку до ответа
            ((Button)findViewById(R.id.button2)).setEnabled(false);
        }
    }



    public void Click_switch_relay_on_off(View view) {
        // Turning the switch on shows the timer checkbox unticked, with the timer fields left as
        // they were, which is hidden after any earlier off. Turning it off hides the keyboard if
        // it is open and hides both the checkbox and the fields.
        boolean checked = ((Switch) view).isChecked();
        CheckBox cheked_box = (CheckBox) findViewById(R.id.CheckBox_relay_tiemer);
        if (checked){
            cheked_box.setVisibility(View.VISIBLE);
            cheked_box.setChecked(false);

        }
        else {
            //делаем кнопки для работы с таймером невидимыми
            if (keyboardVisible) { //если была открыта клавиатура для ввода данных таймера - "закрыть её"
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                Log.w(TAG, "Keyboard close");}
            // setChecked does not fire click handlers, so the timer fields are hidden explicitly
            // on the next lines.
            cheked_box.setChecked(false);
            LinearLayout LinearLayoutRelay_tiemer_min_s = (LinearLayout) findViewById(R.id.LinearLayoutRelay_tiemer_min_s);

            LinearLayoutRelay_tiemer_min_s.setVisibility(View.INVISIBLE);
            cheked_box.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Заполнить состояние всех реле
     */
    public final void setRelayStates(long check_sum) {
        // Bit n of check_sum drives the checkbox of relay n + 2, so bit 0 is relay 2 and bit 31 is
        // relay 33; relay 1 is kept apart as OutputType1. Example: check_sum 0x5 (binary 101)
        // ticks relays 2 and 4 and unticks relays 3 and 5 to 33. Every checkbox is set, so a clear
        // bit always unticks.
        if ((check_sum & 1) == 1){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_2);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_2);
            checkBox.setChecked(false);
        }

        if ((check_sum & 2) == 2){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_3);
            checkBox.setChecked(true);

        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_3);
            checkBox.setChecked(false);
        }

        if ((check_sum & 4) == 4){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_4);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_4);
            checkBox.setChecked(false);
        }

        if ((check_sum & 8) == 8){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_5);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_5);
            checkBox.setChecked(false);
        }

        if ((check_sum & 16) == 16){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_6);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_6);
            checkBox.setChecked(false);
        }

        if ((check_sum & 32) == 32){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_7);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_7);
            checkBox.setChecked(false);
        }

        if ((check_sum & 64) == 64){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_8);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_8);
            checkBox.setChecked(false);
        }

        if ((check_sum & 128) == 128){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_9);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_9);
            checkBox.setChecked(false);
        }
        if ((check_sum & 256) == 256){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_10);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_10);
            checkBox.setChecked(false);
        }
        if ((check_sum & 512) == 512){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_11);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_11);
            checkBox.setChecked(false);
        }
        if ((check_sum & 1024) == 1024){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_12);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_12);
            checkBox.setChecked(false);
        }
        if ((check_sum & 2048) == 2048){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_13);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_13);
            checkBox.setChecked(false);
        }
        if ((check_sum & 4096) == 4096){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_14);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_14);
            checkBox.setChecked(false);
        }
        if ((check_sum & 8192) == 8192){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_15);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_15);
            checkBox.setChecked(false);
        }
        if ((check_sum & 16384) == 16384){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_16);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_16);
            checkBox.setChecked(false);
        }
        if ((check_sum & 32768) == 32768){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_17);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_17);
            checkBox.setChecked(false);
        }
        if ((check_sum & 65536) == 65536){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_18);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_18);
            checkBox.setChecked(false);
        }
        if ((check_sum & 131072) == 131072){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_19);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_19);
            checkBox.setChecked(false);
        }
        if ((check_sum & 262144) == 262144){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_20);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_20);
            checkBox.setChecked(false);
        }
        if ((check_sum & 524288) == 524288){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_21);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_21);
            checkBox.setChecked(false);
        }
        if ((check_sum & 1048576) == 1048576){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_22);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_22);
            checkBox.setChecked(false);
        }
        if ((check_sum & 2097152) == 2097152){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_23);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_23);
            checkBox.setChecked(false);
        }
        if ((check_sum & 4194304) == 4194304){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_24);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_24);
            checkBox.setChecked(false);
        }
        if ((check_sum & 8388608) == 8388608){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_25);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_25);
            checkBox.setChecked(false);
        }
        if ((check_sum & 16777216) == 16777216){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_26);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_26);
            checkBox.setChecked(false);
        }
        if ((check_sum & 33554432) == 33554432){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_27);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_27);
            checkBox.setChecked(false);
        }
        if ((check_sum & 67108864) == 67108864){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_28);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_28);
            checkBox.setChecked(false);
        }
        if ((check_sum & 134217728) == 134217728){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_29);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_29);
            checkBox.setChecked(false);
        }
        if ((check_sum & 268435456) == 268435456){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_30);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_30);
            checkBox.setChecked(false);
        }
        if ((check_sum & 536870912) == 536870912){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_31);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_31);
            checkBox.setChecked(false);
        }
        if ((check_sum & 1073741824) == 1073741824){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_32);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_32);
            checkBox.setChecked(false);
        }
        // 2147483648 is beyond int range, so the top bit needs a long literal; bits above bit 31
        // are never looked at.
        if ((check_sum & 2147483648L) == 2147483648L){
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_33);
            checkBox.setChecked(true);
        } else {
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_33);
            checkBox.setChecked(false);
        }
        // With no objects there is no per-object file to read the visible count from, so only the
        // ticks above are updated.
        if (obyektPhones.size() != 0) {
            SharedPreferences phone_pref = getSharedPreferences(obyektPhones.get(selectedIndex), MODE_PRIVATE);
            // OutputType2_33_NumberVisible is the highest relay number to show, defaulting to "33"
            // when unset, which shows all 32 checkboxes.
            String output_number_visiable = phone_pref.getString("OutputType2_33_NumberVisible", "33");
            int output_number_visiable_int = Integer.parseInt(output_number_visiable);

            //сделать видимыми флажки все до output_number_visiable_int -1, остальные скрыть

            final int CheckBoxID[] = {R.id.CheckBox_relay_2,R.id.CheckBox_relay_3,R.id.CheckBox_relay_4,R.id.CheckBox_relay_5,
                    R.id.CheckBox_relay_6,R.id.CheckBox_relay_7, R.id.CheckBox_relay_8,
                    R.id.CheckBox_relay_9,R.id.CheckBox_relay_10,R.id.CheckBox_relay_11,R.id.CheckBox_relay_12,
                    R.id.CheckBox_relay_13,R.id.CheckBox_relay_14,R.id.CheckBox_relay_15,R.id.CheckBox_relay_16,
                    R.id.CheckBox_relay_17,R.id.CheckBox_relay_18,R.id.CheckBox_relay_19,R.id.CheckBox_relay_20,
                    R.id.CheckBox_relay_21,R.id.CheckBox_relay_22,R.id.CheckBox_relay_23,R.id.CheckBox_relay_24,
                    R.id.CheckBox_relay_25,R.id.CheckBox_relay_26,R.id.CheckBox_relay_27,R.id.CheckBox_relay_28,
                    R.id.CheckBox_relay_29,R.id.CheckBox_relay_30,R.id.CheckBox_relay_31,R.id.CheckBox_relay_32,
                    R.id.CheckBox_relay_33
                    };
            int k=0;

            // Relays 2 to N stay visible and N + 1 to 33 go: for N = 10, indices 0 to 8 (relays 2
            // to 10) are shown and 9 to 31 hidden. N has to lie between 1 and 33 for both loops to
            // stay inside the 32-entry array; N = 1 hides all of them.
            for (k=0;k<(output_number_visiable_int-1);k++){
                CheckBox cbox = (CheckBox)findViewById(CheckBoxID[k]);
                cbox.setVisibility(View.VISIBLE);

            }
            for (k=(output_number_visiable_int-1);k<32;k++){
                CheckBox cbox = (CheckBox)findViewById(CheckBoxID[k]);
                cbox.setVisibility(View.GONE);

            }
        }
    }






    //загрузить сохранённое состояние объекта
    public final void loadObyektState(String obyekt_phones_item){
        // Redraws what is shown for one object from its own SharedPreferences file, named by its
        // phone number. The "-" default marks a key never written and becomes empty text, so
        // switching to an object with no saved status clears the text views the previous object
        // filled.
        final SharedPreferences obyekt_phone_pref = getSharedPreferences(obyekt_phones_item, MODE_PRIVATE);
        /////////////отобразить историю данных объекта ObyektStatusTime
        String status_time = obyekt_phone_pref.getString("ObyektStatusTime", "-");
        if (status_time.equals("-")) {
            ((TextView)  findViewById(R.id.textView_date_time)).setText("");
        } else {
            ((TextView)  findViewById(R.id.textView_date_time)).setText(status_time);
        }

        ////////////
        String input_type1 = obyekt_phone_pref.getString("InputType1", "-");
        TextView textView3 = (TextView) findViewById(R.id.textView3);
        if (input_type1.equals("-")) {
            textView3.setText("");
        } else {
            textView3.setText(input_type1);
        }

        ////////////
        String input_type2 = obyekt_phone_pref.getString("InputType2", "-");
        TextView textView6 = (TextView) findViewById(R.id.textView6);
        if (input_type2.equals("-")) {
            textView6.setText("");
        } else {
            textView6.setText(input_type2);
        }


        ////////////
        String input_type3 = obyekt_phone_pref.getString("InputType3", "-");
        TextView textView10 = (TextView) findViewById(R.id.textView10);
        if (input_type3.equals("-")) {
            textView10.setText("");
        } else {
            textView10.setText(input_type3);
        }

        ///////////
        String input_type4 = obyekt_phone_pref.getString("InputType4", "-");
        TextView textView14 = (TextView) findViewById(R.id.textView14);
        if (input_type4.equals("-")) {
            textView14.setText("");
        } else {
            textView14.setText(input_type4);
        }


        //Вх 1 строка(тип 1 входа) interface
        if (input_type1.contains("Интерфейсный")) {
            // inputTypes is derived from the saved display text by keyword: "Дискретный Замкнуто"
            // gives "Дискретный" and "Интерфейсный вход" gives "Интерфейсный". The "Дискретный"
            // test runs second and wins if both words appear; if neither appears, the entry keeps
            // whatever it held before.
            inputTypes[0] = "Интерфейсный";
        }
        if (input_type1.contains("Дискретный")) {
            inputTypes[0] = "Дискретный";
        }


        //Вх 2 строка
        if (input_type2.contains("Термодатчик")) {
            // Inputs 2 to 4 look for "Термодатчик" instead of "Интерфейсный"; saved thermometer
            // text such as "Термодатчик: 23.5" matches it.
            inputTypes[1] = "Термодатчик";
        }
        if (input_type2.contains("Дискретный")) {
            inputTypes[1] = "Дискретный";
        }


        //Вх 3 строка
        if (input_type3.contains("Термодатчик")) {
            inputTypes[2] = "Термодатчик";
        }
        if (input_type3.contains("Дискретный")) {
            inputTypes[2] = "Дискретный";
        }


        //Вх 4 строка
        if (input_type4.contains("Термодатчик")) {
            inputTypes[3] = "Термодатчик";
        }
        if (input_type4.contains("Дискретный")) {
            inputTypes[3] = "Дискретный";
        }






        // Three cases: "-" (no status saved yet) hides both relay panels, "true" shows the
        // checkbox panel for relays 1 to 33, and any other value, which the parser writes as
        // "false", shows the single switch.
        String OutputType2_33_True = obyekt_phone_pref.getString("OutputType2_33_True", "-");
        if (OutputType2_33_True.equals("-")) {
            //если настроек реле в данном объекте нет
            LinearLayout LinearLayout_relay_all = (LinearLayout) findViewById(R.id.LinearLayout_relay_all);
            LinearLayout_relay_all.setVisibility(View.GONE);
            LinearLayout LinearLayout_relay_one = (LinearLayout) findViewById(R.id.LinearLayout_relay_one);
            LinearLayout_relay_one.setVisibility(View.GONE);
        } else if (OutputType2_33_True.equals("true")) {
            //показать многоячеечное реле.
            LinearLayout LinearLayout_relay_all = (LinearLayout) findViewById(R.id.LinearLayout_relay_all);
            LinearLayout_relay_all.setVisibility(View.VISIBLE);
            LinearLayout LinearLayout_relay_one = (LinearLayout) findViewById(R.id.LinearLayout_relay_one);
            LinearLayout_relay_one.setVisibility(View.GONE);

            //взять состояние реле1 для общего. CheckBox_relay_1
            String output_type1 = obyekt_phone_pref.getString("OutputType1", "-");
            CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_1);
            // OutputType1 holds "on" or "off"; the "-" default leaves the checkbox as the
            // previously shown object left it.
            if (output_type1.equals("on")) {
                checkBox.setChecked(true);
            }
            if (output_type1.equals("off")) {
                checkBox.setChecked(false);
            }
            ////////////взять состояние реле 2-33 для расширенного
            String output_type2_33 = obyekt_phone_pref.getString("OutputType2_33", "-");
            // The reply parser writes OutputType2_33 together with the "true" flag, so a hex mask
            // is expected here: "0000000A" parses to 10 and ticks relays 3 and 5. Radix 16 accepts
            // both upper and lower case digits, covering both the parser's text and
            // Long.toHexString output.
            long check_sum = Long.parseLong(output_type2_33, 16); // парсим сохранённое число на основе 16

            setRelayStates(check_sum);

        } else  {
            //показать одноячеечное реле.
            LinearLayout LinearLayout_relay_all = (LinearLayout) findViewById(R.id.LinearLayout_relay_all);
            LinearLayout_relay_all.setVisibility(View.GONE);
            LinearLayout LinearLayout_relay_one = (LinearLayout) findViewById(R.id.LinearLayout_relay_one);
            LinearLayout_relay_one.setVisibility(View.VISIBLE);

            CheckBox cheked_box = (CheckBox) findViewById(R.id.CheckBox_relay_tiemer);
        LinearLayout LinearLayoutRelay_tiemer_min_s =
                (LinearLayout) findViewById(R.id.LinearLayoutRelay_tiemer_min_s);
            // The timer fields follow the timer checkbox, whose tick carries over from object to
            // object.
            if (cheked_box.isChecked()){
                // если галочка "Таймер" установлена
                LinearLayoutRelay_tiemer_min_s.setVisibility(View.VISIBLE);
            } else {
                LinearLayoutRelay_tiemer_min_s.setVisibility(View.INVISIBLE);
            }

            //СТАВИМ ПЕРЕКЛЮЧАТЕЛЬ РЕЛЕ ВО ВКЛЮЧЕННОЕ ИЛИ ВЫКЛЮЧЕННОЕ ПОЛОЖЕНИЕ
            String output_type1 = obyekt_phone_pref.getString("OutputType1", "-");
            final Switch  switch_relay_on_off = (Switch)findViewById(R.id.switch_relay_on_off);
            // Same "on"/"off" rule as for the checkbox; "-" leaves the switch where it was.
            if (output_type1.equals("on")) {
                switch_relay_on_off.setChecked(true);
            }
            if (output_type1.equals("off")) {
                switch_relay_on_off.setChecked(false);
            }
        }

        //пределы температуры Входа2
            if (input_type2.contains("Термодатчик")) {
                // Limits are stored with an input prefix such as "02:"; replace turns it into a
                // space and "°C" is appended, so "02:25" shows as " 25°C". Gray marks limits read
                // from storage, while onActivityResult paints freshly changed limits red.
                String InputType2TempHight = obyekt_phone_pref.getString("Input2TempHight", "-");
                if (InputType2TempHight.equals("-")) {
                    ((TextView)  findViewById(R.id.textView5)).setText("");
                } else {
                    ((TextView)  findViewById(R.id.textView5)).setTextColor(Color.GRAY);
                    ((TextView)  findViewById(R.id.textView5)).setText(InputType2TempHight.replace("02:"," ") + "°C");
                }
                String InputType2TempLow = obyekt_phone_pref.getString("Input2TempLow", "-");
                if (InputType2TempLow.equals("-")) {
                    ((TextView)  findViewById(R.id.textView7)).setText("");
                } else {
                    ((TextView)  findViewById(R.id.textView7)).setTextColor(Color.GRAY);
                    ((TextView)  findViewById(R.id.textView7)).setText(InputType2TempLow.replace("02:"," ") + "°C");
                }
            } else {
                ((TextView)  findViewById(R.id.textView5)).setText("");
                ((TextView)  findViewById(R.id.textView7)).setText("");
            }


        //пределы температуры Входа3
        if (input_type3.contains("Термодатчик")) {
            // Input 3 works the same way with the prefix "03:" and the textView9 and textView11
            // pair.
            String InputType3TempHight = obyekt_phone_pref.getString("Input3TempHight", "-");
            if (InputType3TempHight.equals("-")) {
                ((TextView)  findViewById(R.id.textView9)).setText("");
            } else {
                ((TextView)  findViewById(R.id.textView9)).setTextColor(Color.GRAY);
                ((TextView)  findViewById(R.id.textView9)).setText(InputType3TempHight.replace("03:"," ") + "°C");
            }
            String InputType3TempLow = obyekt_phone_pref.getString("Input3TempLow", "-");
            if (InputType3TempLow.equals("-")) {
                ((TextView)  findViewById(R.id.textView11)).setText("");
            } else {
                ((TextView)  findViewById(R.id.textView11)).setTextColor(Color.GRAY);
                ((TextView)  findViewById(R.id.textView11)).setText(InputType3TempLow.replace("03:"," ") + "°C");
            }
        } else {
            ((TextView)  findViewById(R.id.textView9)).setText("");
            ((TextView)  findViewById(R.id.textView11)).setText("");
        }

        //пределы температуры Входа4
        if (input_type4.contains("Термодатчик")) {
            // Input 4 uses the prefix "04:", with textView13 above the reading and textView15
            // below it.
            String InputType4TempHight = obyekt_phone_pref.getString("Input4TempHight", "-");
            if (InputType4TempHight.equals("-")) {
                ((TextView)  findViewById(R.id.textView13)).setText("");
            } else {
                ((TextView)  findViewById(R.id.textView13)).setTextColor(Color.GRAY);
                ((TextView)  findViewById(R.id.textView13)).setText(InputType4TempHight.replace("04:"," ") + "°C");
            }
            String InputType4TempLow = obyekt_phone_pref.getString("Input4TempLow", "-");
            if (InputType4TempLow.equals("-")) {
                ((TextView)  findViewById(R.id.textView15)).setText("");
            } else {
                ((TextView)  findViewById(R.id.textView15)).setTextColor(Color.GRAY);
                ((TextView)  findViewById(R.id.textView15)).setText(InputType4TempLow.replace("04:"," ") + "°C");
            }
        } else {
            ((TextView)  findViewById(R.id.textView13)).setText("");
            ((TextView)  findViewById(R.id.textView15)).setText("");
        }

    }

    /**
     * Открыть настройки входов
     */
    public void inputSettings1(View v){
        // Opens the input options for input 1 with request code 4. The phone names the per-object
        // file, and INPUT_TYPE is the inputTypes entry, which stays null until a saved or received
        // type sets it. All four input buttons share code 4; onActivityResult tells them apart by
        // MESSAGE_INPUT_NUMBER.
        Intent intent1 = new Intent(MainActivity.this, ActivitySettingsInput.class);
        intent1.putExtra("NUMBER_INPUT", "1");  //номер входа
        intent1.putExtra("PHONE_OBYEKT", obyektPhones.get(selectedIndex));

        intent1.putExtra("INPUT_TYPE", inputTypes[0]);
        startActivityForResult(intent1, 4);

    }
    public void inputSettings2(View v){
        // Same as inputSettings1 for input 2, passing inputTypes[1].
        Intent intent2 = new Intent(MainActivity.this, ActivitySettingsInput.class);

        intent2.putExtra("NUMBER_INPUT", "2");  //номер входа
        intent2.putExtra("PHONE_OBYEKT", obyektPhones.get(selectedIndex));

        intent2.putExtra("INPUT_TYPE", inputTypes[1]);
        startActivityForResult(intent2, 4);

    }
    /**
     * Same for input 3, passing inputTypes[2].
     */
    public void inputSettings3(View v){
        Intent intent3 = new Intent(MainActivity.this, ActivitySettingsInput.class);
        intent3.putExtra("NUMBER_INPUT", "3");  //номер входа
        intent3.putExtra("PHONE_OBYEKT", obyektPhones.get(selectedIndex));


        intent3.putExtra("INPUT_TYPE", inputTypes[2]);
        startActivityForResult(intent3, 4);
    }
    /**
     * Same for input 4, passing inputTypes[3].
     */
    public void inputSettings4(View v){
        Intent intent4 = new Intent(MainActivity.this, ActivitySettingsInput.class);
        intent4.putExtra("NUMBER_INPUT", "4");  //номер входа
        intent4.putExtra("PHONE_OBYEKT", obyektPhones.get(selectedIndex));

        intent4.putExtra("INPUT_TYPE", inputTypes[3]);
        startActivityForResult(intent4, 4);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //activity для создания объекта
        if (requestCode == 1) {
            // Request codes: 1 adds an object, 2 returns from settings, 3 from one relay, 4 from
            // one input. Only RESULT_OK changes anything. A new object gets number obyektCounter +
            // 1; the counter is raised before the keys are built, so the first object is stored as
            // ObyektName1 and ObyektNamePhone1, matching the 1-based loops in onCreate.
            if (resultCode == Activity.RESULT_OK) {
                String message_obyekt_name = data.getStringExtra("MESSAGE_OBYEKT_NAME");
                String message_obyekt_name_phone = data.getStringExtra("MESSAGE_OBYEKT_PHONE");
                obyektCounter += 1; //увеличиваем номер объекта

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("ObyektCounter", obyektCounter); //количество помещение в свитч
         editor.putString("ObyektName" + obyektCounter, message_obyekt_name); // название помещения
         editor.putString("ObyektNamePhone" + obyektCounter, message_obyekt_name_phone); // тел.ном помещения
         editor.apply();  //применяем изменения
                // Both lists grow together so index i stays the same object in each.
                obyektNames.add(message_obyekt_name);   //добавляем название объекта в список массив
                obyektPhones.add(message_obyekt_name_phone); // добавляем тел ном. объекта.
                Spinner spinner = (Spinner) findViewById(R.id.obyekt_spinner); //ищем спинер
                // The plain adapter is replaced right away by adapter2, which colours the
                // drop-down row at selectedIndex; only adapter2 remains on the spinner.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item, obyektNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, obyektNames) {
                    @Override
                    public View getDropDownView
                            (int position, View convertView, ViewGroup parent) {    //переопределим цвет
                        // convertView is passed as null so every drop-down row is inflated anew,
                        // and its background is set from selectedIndex as it is when the list
                        // opens.
                        View view = super.getDropDownView(position, null, parent);
                        //цвет бекграунд дроп дайн вью
                        view.setBackgroundColor(position == selectedIndex ?
                                ContextCompat.getColor
                                        (getApplicationContext(), R.color.backgroundName)
                                : Color.WHITE);

                        return view;
                    }
                };
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter2);
                // button2 is enabled only with CALL_PHONE granted; otherwise it keeps the disabled
                // state it got in onCreate.
                if (callPermission) {
                    // Включаем кнопку.
                    Button  button2 = (Button)findViewById(R.id.button2);
                    button2.setEnabled(true);
                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // 1 means the settings screen edited or deleted objects and sent back the whole
                // list; 0, also the default, keeps the current lists.
                editOrDeleteResult = data.getIntExtra("MESSAGE_EDIT_OR_DELETE_OBYEKT", 0);


                //принял значение, и по нему проверяю, не было ли изменено
                // количество видимых реле
                boolean reles_all_visiable_true = data.getBooleanExtra("MESSAGE_OUTPUT_TYPE2_33_NUMBER_VISIBLE_CHEKED", false);
                if (reles_all_visiable_true){
                    SharedPreferences obyekt_phone_pref = getSharedPreferences(obyektPhones.get(selectedIndex), MODE_PRIVATE);
                    String OutputType2_33_hex = obyekt_phone_pref.getString("OutputType2_33", "-");
                    long OutputType2_33_mask = 0;

                    if (OutputType2_33_hex.equals("-")) {
                       //если не присвоено еще никакое значение
                    } else {
                        OutputType2_33_mask = Long.parseLong(OutputType2_33_hex, 16);
                    }
                    setRelayStates(OutputType2_33_mask);
                }
                //когда вернулись из настроек, проверим не был ли подтвержден выбор редактирования/удаления
               if (editOrDeleteResult == 1) {
                   //если да - то считываем 1.массивы названий и телефонов объектов 2.значение позиции подсветки спинера 3. значение счетчика объектов
                   obyektNames = data.getStringArrayListExtra("MESSAGE_OBYEKT_NAMES");
                   // The returned copies replace the lists, counter and selection wholesale. They
                   // have to agree, with the counter equal to both list sizes and selectedIndex
                   // below it, because the rewrite loops here and every later phone lookup rely on
                   // that.
                   obyektPhones = data.getStringArrayListExtra("MESSAGE_OBYEKT_NAMES_PHONE");
                   obyektCounter = data.getIntExtra("MESSAGE_COUNTER_OBYEKT_NAMES", 0);
                   selectedIndex =data.getIntExtra("MESSAGE_OBYEKT_SELECTEDSAVE", 0);

                    Spinner spinner = (Spinner) findViewById(R.id.obyekt_spinner);
                   ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                           this, android.R.layout.simple_spinner_item, obyektNames);
                   adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                   spinner.setAdapter(adapter);
                   spinner.setSelection(selectedIndex);

                   //подсветка выбранной позиции
                   ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                           android.R.layout.simple_spinner_item, obyektNames) {
                       @Override
                       public View getDropDownView
                               (int position, View convertView, ViewGroup parent) {    //переопределим цвет
                           View view = super.getDropDownView(position, null, parent);
                           //цвет бекграунд дроп дайн вью
                           view.setBackgroundColor(position == selectedIndex ?
                                   ContextCompat.getColor
                                           (getApplicationContext(), R.color.backgroundName)
                                   : Color.WHITE);

                           return view;
                       }
                   };
                   adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                   spinner.setAdapter(adapter2);

                    // With every object deleted, as at a start without objects, nothing is left
                    // to call, set up or switch.
                    if (obyektCounter == 0) {
                        ((Button) findViewById(R.id.button2)).setEnabled(false);
                        ((Button) findViewById(R.id.button3)).setEnabled(false);
                        ((Button) findViewById(R.id.button4)).setEnabled(false);
                        ((Button) findViewById(R.id.button5)).setEnabled(false);
                        ((Button) findViewById(R.id.button6)).setEnabled(false);
                        findViewById(R.id.LinearLayout_relay_one).setVisibility(View.GONE);
                        findViewById(R.id.LinearLayout_relay_all).setVisibility(View.GONE);
                    }

                    //удаляю все

                   SharedPreferences.Editor editor = preferences.edit();
                   // clear wipes the whole object list file before it is rewritten, so keys of
                   // deleted objects vanish and the rest are renumbered from 1: deleting the
                   // second of three objects leaves ObyektName1 and ObyektName2, with no leftover
                   // ObyektName3. Per-object files named by phone are separate files and are not
                   // touched here.
                   editor.clear();
                   //вносим все значения

                   editor.putInt("ObyektCounter", obyektCounter); //количество помещение в свитч

                   int i = 0;
                   // Keys are 1-based, the same as those written when an object is added.
                   for (i=0;i<obyektCounter;i++){
                       editor.putString("ObyektName" + (i+1), obyektNames.get(i)); // название помещения
                   }

                   for (i=0;i<obyektCounter;i++){
                       editor.putString("ObyektNamePhone" + (i+1), obyektPhones.get(i)); // тел ном помещ
                   }

                   // Saved here as well, because clear removed the earlier ObyektSelectedSave.
                   editor.putInt("ObyektSelectedSave", selectedIndex);  //позиция выбранного спинера по умолчанию
                   editor.apply();  //применяем изменения
               }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 3) {
            //если requestCode 3 - настройки включения реле
            if (resultCode == Activity.RESULT_OK) {
                // The relay number arrives as text, and the switch below maps "1" to "33" onto
                // checkboxes; the boolean is the relay's new state.
                String message_relay_update_number = data.getStringExtra("MESSAGE_RELAY_UPDATE_NUMBER");
                boolean message_output_update_true_false = data.getBooleanExtra("MESSAGE_RELAY_UPDATE_CHEKED", false);

                int checkBox_relay_id;
                // A number outside 1 to 33 leaves every checkbox alone but still reaches the
                // preference update below; text that is not a number makes parseInt throw.
                switch (Integer.parseInt(message_relay_update_number)) {
                    case 1 : checkBox_relay_id = R.id.CheckBox_relay_1; break;
                    case 2 : checkBox_relay_id = R.id.CheckBox_relay_2; break;
                    case 3 : checkBox_relay_id = R.id.CheckBox_relay_3; break;
                    case 4 : checkBox_relay_id = R.id.CheckBox_relay_4; break;
                    case 5 : checkBox_relay_id = R.id.CheckBox_relay_5; break;
                    case 6 : checkBox_relay_id = R.id.CheckBox_relay_6; break;
                    case 7 : checkBox_relay_id = R.id.CheckBox_relay_7; break;
                    case 8 : checkBox_relay_id = R.id.CheckBox_relay_8; break;
                    case 9 : checkBox_relay_id = R.id.CheckBox_relay_9; break;
                    case 10 : checkBox_relay_id = R.id.CheckBox_relay_10; break;
                    case 11 : checkBox_relay_id = R.id.CheckBox_relay_11; break;
                    case 12 : checkBox_relay_id = R.id.CheckBox_relay_12; break;
                    case 13 : checkBox_relay_id = R.id.CheckBox_relay_13; break;
                    case 14 : checkBox_relay_id = R.id.CheckBox_relay_14; break;
                    case 15 : checkBox_relay_id = R.id.CheckBox_relay_15; break;
                    case 16 : checkBox_relay_id = R.id.CheckBox_relay_16; break;
                    case 17 : checkBox_relay_id = R.id.CheckBox_relay_17; break;
                    case 18 : checkBox_relay_id = R.id.CheckBox_relay_18; break;
                    case 19 : checkBox_relay_id = R.id.CheckBox_relay_19; break;
                    case 20 : checkBox_relay_id = R.id.CheckBox_relay_20; break;
                    case 21 : checkBox_relay_id = R.id.CheckBox_relay_21; break;
                    case 22 : checkBox_relay_id = R.id.CheckBox_relay_22; break;
                    case 23 : checkBox_relay_id = R.id.CheckBox_relay_23; break;
                    case 24 : checkBox_relay_id = R.id.CheckBox_relay_24; break;
                    case 25 : checkBox_relay_id = R.id.CheckBox_relay_25; break;
                    case 26 : checkBox_relay_id = R.id.CheckBox_relay_26; break;
                    case 27 : checkBox_relay_id = R.id.CheckBox_relay_27; break;
                    case 28 : checkBox_relay_id = R.id.CheckBox_relay_28; break;
                    case 29 : checkBox_relay_id = R.id.CheckBox_relay_29; break;
                    case 30 : checkBox_relay_id = R.id.CheckBox_relay_30; break;
                    case 31 : checkBox_relay_id = R.id.CheckBox_relay_31; break;
                    case 32 : checkBox_relay_id = R.id.CheckBox_relay_32; break;
                    case 33 : checkBox_relay_id = R.id.CheckBox_relay_33; break;
                    default : checkBox_relay_id = 0; break; //неизвестный номер - флажок не трогаем
                }

                if (checkBox_relay_id != 0) {
                    final CheckBox checkBox_relay =
                            (CheckBox) findViewById(checkBox_relay_id);

                    checkBox_relay.setChecked(message_output_update_true_false);
                }

              // The change is also stored in the selected object's file, so loadObyektState shows
              // it again after switching objects.
              SharedPreferences phone_pref = getSharedPreferences(obyektPhones.get(selectedIndex), MODE_PRIVATE);
              SharedPreferences.Editor editor = phone_pref.edit();
              // Relay 1 is stored as the text "on" or "off"; relays 2 to 33 share one hex bit mask
              // under OutputType2_33.
              if (message_relay_update_number.equals("1")){
                  //если это реле 1
                  if (message_output_update_true_false){
                      editor.putString("OutputType1", "on");
                  } else {
                      editor.putString("OutputType1", "off");
                  }
              } else {
                  //реле 2-33 хранятся битами шестнадцатеричного числа
                  String OutputType2_33_hex = phone_pref.getString("OutputType2_33", "-");
                    // The mask has to be stored already; the "-" default is not a hex number, and
                    // parseLong throws NumberFormatException on it.
                    long OutputType2_33_mask = Long.parseLong(OutputType2_33_hex, 16);

                    // Relay n owns bit n - 2; shift binds more loosely than minus, so 1L << n - 2
                    // means 1L << (n - 2). Turning relay 5 on sets bit 3 (value 8), so a stored
                    // mask 0x2 becomes 0xA; turning it off again computes ~8 & 0xA, giving 0x2.
                    if (message_output_update_true_false) {
                        //если реле включено, ставим его бит
                        OutputType2_33_mask = (1L << Integer.parseInt(message_relay_update_number) - 2)
                                | OutputType2_33_mask;
                    } else {
                        //если реле выключено, сбрасываем его бит
                        OutputType2_33_mask = ~(1 << Integer.parseInt(message_relay_update_number) - 2)
                                & OutputType2_33_mask;

                    }
                    // Long.toHexString writes lower case without leading zeros, e.g. 0xA as "a"
                    // rather than the eight digits the parser stores; parseLong with radix 16
                    // reads both forms.
                    editor.putString("OutputType2_33", Long.toHexString(OutputType2_33_mask));
                }
              // One apply covers both the relay 1 text and the mask branch.
              editor.apply();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 4) {
            // ответ о настройке входа
            if (resultCode == Activity.RESULT_OK) {

                // The input number is "1" to "4", the change word is matched below against
                // "интерфейс", "вход" and "термодатчик", the boolean tells whether the type
                // changed, and the two temperature strings are tested against empty text further
                // down.
                String message_input_number = data.getStringExtra("MESSAGE_INPUT_NUMBER");
                String message_input_change = data.getStringExtra("MESSAGE_INPUT_CHANGE");
                boolean message_input_update_true_false = data.getBooleanExtra("MESSAGE_INPUT_UPDATE_CHEKED", false);

                String message_temp_hight = data.getStringExtra("MESSAGE_TEMP_HIGHT");
                String message_temp_low = data.getStringExtra("MESSAGE_TEMP_LOW");

                // A changed type is shown in red and copied into inputTypes at once, before the
                // object has sent a new status; clickStatusObyekt sets these views back to black.
                if (message_input_update_true_false) {
                    a.a.a.b.a(getApplicationContext(), "Вход " + message_input_number + " поменялся тип. Получите новый статус реле",
                            Toast.LENGTH_LONG).show();

                    String set_input_type = "";
                    // A word not in this list leaves an empty type, and the label is then set to
                    // empty text.
                    if (message_input_change.equals("интерфейс") ) {
                        set_input_type = "Интерфейсный";
                    }
                    if (message_input_change.equals("вход") ) {
                        set_input_type = "Дискретный";
                    }
                    if (message_input_change.equals("термодатчик") ) {
                        set_input_type = "Термодатчик";
                    }

                    if (message_input_number.equals("1")) {
                        TextView textView3 = (TextView) findViewById(R.id.textView3);
                        textView3.setTextColor(Color.RED);
                        textView3.setText(set_input_type);
                        inputTypes[0] = set_input_type;
                    }
                    if (message_input_number.equals("2")) {

                        TextView textView6 = (TextView) findViewById(R.id.textView6);
                        textView6.setTextColor(Color.RED);
                        textView6.setText(set_input_type);
                        inputTypes[1] = set_input_type;


                        // Turning input 2 into a discrete input clears its two limit labels on
                        // screen.
                        if (message_input_change.equals("вход"))  {
                            //сбрасываем настройки термодатчика Входа2
                            ((TextView)  findViewById(R.id.textView5)).setText("");
                            ((TextView)  findViewById(R.id.textView7)).setText("");

                        }
                    }

                    if (message_input_number.equals("3")) {
                        TextView textView10 = (TextView) findViewById(R.id.textView10);
                        textView10.setTextColor(Color.RED);
                        textView10.setText(set_input_type);
                        inputTypes[2] = set_input_type;
                        if (message_input_change.equals("вход"))  {
                            //сбрасываем настройки термодатчика Входа3
                            ((TextView)  findViewById(R.id.textView9)).setText("");
                            ((TextView)  findViewById(R.id.textView11)).setText("");

                        }
                    }

                    if (message_input_number.equals("4")) {
                        TextView textView14 = (TextView) findViewById(R.id.textView14);
                        textView14.setTextColor(Color.RED);
                        textView14.setText(set_input_type);
                        inputTypes[3] = set_input_type;
                        if (message_input_change.equals("вход"))  {
                            //сбрасываем настройки термодатчика Входа4
                            ((TextView)  findViewById(R.id.textView13)).setText("");
                            ((TextView)  findViewById(R.id.textView15)).setText("");
                        }
                    }
                }
                //сеттер верхней температуры
                if ((!message_temp_hight.equals("")) && ((message_input_change.equals("термодатчик"))
                        || (inputTypes[(Integer.parseInt(message_input_number)) - 1].equals("Термодатчик") ))){
                    // Reached when a high limit came back and the input either just became a
                    // thermometer or already was one; input "2" looks at inputTypes[1]. Input 1
                    // has no limit labels, so for it only this message appears.
                    a.a.a.b.a(getApplicationContext(), "Верхний порог " + message_input_number + " поменялся!",
                            Toast.LENGTH_LONG).show();

                    if  (message_input_number.equals("2")){
                        TextView textView5_temp = (TextView) findViewById(R.id.textView5);
                        textView5_temp.setTextColor(Color.RED);
                        // Red marks a limit changed in this session, against the gray of stored
                        // limits; "02:30" shows as " 30°C".
                        textView5_temp.setText(message_temp_hight.replace("02:"," ") + "°C");
                    }
                    if  (message_input_number.equals("3")){
                        TextView textView9_temp = (TextView) findViewById(R.id.textView9);
                        textView9_temp.setTextColor(Color.RED);
                        textView9_temp.setText(message_temp_hight.replace("03:"," ") + "°C");
                    }
                    if  (message_input_number.equals("4")){
                        TextView textView13_temp = (TextView) findViewById(R.id.textView13);
                        textView13_temp.setTextColor(Color.RED);
                        textView13_temp.setText(message_temp_hight.replace("04:"," ") + "°C");
                    }
                }

                //сеттер нижней температуры: значение задано и вход является термодатчиком
                if ((!message_temp_low.equals("")) && ((message_input_change.equals("термодатчик"))
                        || (inputTypes[(Integer.parseInt(message_input_number)) - 1].equals("Термодатчик") ))){
                    // Same rule as for the high limit, painting textView7, textView11 or
                    // textView15 below the reading.
                    a.a.a.b.a(getApplicationContext(), "Нижний порог " + message_input_number + " поменялся!",
                            Toast.LENGTH_LONG).show();

                    if  (message_input_number.equals("2")){
                        //нижнее значение
                        TextView textView7_temp = (TextView) findViewById(R.id.textView7);
                        textView7_temp.setTextColor(Color.RED);
                        textView7_temp.setText(message_temp_low.replace("02:"," ")  + "°C");
                    }
                    if  (message_input_number.equals("3")){
                        //нижнее значение
                        TextView textView11_temp = (TextView) findViewById(R.id.textView11);
                        textView11_temp.setTextColor(Color.RED);
                        textView11_temp.setText(message_temp_low.replace("03:"," ") + "°C");
                    }
                    if  (message_input_number.equals("4")){
                        //нижнее значение
                        TextView textView15_temp = (TextView) findViewById(R.id.textView15);
                        textView15_temp.setTextColor(Color.RED);
                        textView15_temp.setText(message_temp_low.replace("04:"," ") + "°C");
                    }

                }



            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Receivers for the sent and delivery results of the latest SMS; sendSms unregisters the old
     * pair before making a new one, so at most one pair is registered at a time.
     */
    private BroadcastReceiver smsStatusSentReceiver;
    private BroadcastReceiver smsStatusDeliveredReceiver;

    /** Unregisters the status receivers of the last SMS sent, if there was one. */
    private void unregisterStatusReceivers() {
        // Both are assigned in the same sendSms call, so testing one covers the pair; before the
        // first SMS both are null and nothing happens.
        if (smsStatusSentReceiver != null) {
            unregisterReceiver(smsStatusSentReceiver);
            unregisterReceiver(smsStatusDeliveredReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers still registered when an activity is destroyed are reported by Android as
        // leaked, so the status pair is removed first.
        unregisterStatusReceivers();
        super.onDestroy();
    }

    /**
     * Отправка и отслеживание отправки СМС
     * Перехватываем статусы отправки и доставки, что бы записать и показать на экране
     * @param obyekt_phone - тел.ном.объекта
     * @param sms_text текст смс
     */
    private void sendSms(String obyekt_phone, String sms_text) {
        // The action strings have to match the IntentFilters registered below. With request code 0
        // and no flags, getBroadcast returns the existing PendingIntent for the same action if one
        // is still alive, so every SMS reports through the same two intents.
        Intent sms_sent_intent = new Intent("SMS_SENT");
        PendingIntent pending_intent_sms_sent = PendingIntent.getBroadcast(this, 0, sms_sent_intent, 0);

        Intent sms_delivered_intent = new Intent("SMS_DELIVERED");
        PendingIntent pending_intent_sms_delivered = PendingIntent.getBroadcast(this, 0, sms_delivered_intent, 0);

        // Each SMS replaces the status receivers of the one before.
        unregisterStatusReceivers();
        // Runs on the main thread when the radio reports the send result; the text is always
        // stored but shown only in mode 2, that is, for relay commands.
        smsStatusSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // getResultCode holds the result the SMS system set on this broadcast; any code
                // not listed keeps the previous sentStatus.
                switch (getResultCode()){
                    case Activity.RESULT_OK:
                        sentStatus = "Отправлено";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        sentStatus = "Радиомодуль выключен";
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        sentStatus = "Сбой отправки";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        sentStatus = "Нет обслуживания";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        sentStatus = "Null PDU";

                }
                if (sms_mode == 2) {
                    final TextView TextView_relay1_set_status1_sms = (TextView)
                            findViewById(R.id.TextView_relay1_set_status1_sms);
                    TextView_relay1_set_status1_sms.setText(sentStatus);

                }
            }
        };

            //регистрация для получения статуса отправки
            registerReceiver(smsStatusSentReceiver, new IntentFilter("SMS_SENT")); smsStatusDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only RESULT_OK and RESULT_CANCELED change the text; any other code keeps the
                // previous deliveredStatus.
                switch (getResultCode()){
                    case Activity.RESULT_OK:
                        deliveredStatus = "Доставлено";
                        break;
                    case Activity.RESULT_CANCELED:
                        deliveredStatus = "СМС не доставлено";
                        break;
                }
                if (sms_mode == 2) {
                    final TextView TextView_relay1_set_status2_sms = (TextView)
                            findViewById(R.id.TextView_relay1_set_status2_sms);
                    TextView_relay1_set_status2_sms.setText(deliveredStatus);
                }
            }
        };
        // Both status receivers are registered before sendTextMessage, so neither broadcast can
        // arrive before its receiver exists.
        registerReceiver(smsStatusDeliveredReceiver, new IntentFilter("SMS_DELIVERED"));

        // The text goes out as one message, and the two pending intents carry back the send and
        // delivery results to the receivers above.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(obyekt_phone, null, sms_text,
                pending_intent_sms_sent, pending_intent_sms_delivered); //отправляем смс
        }

    /**
     * Handles SMS_RECEIVED broadcasts; registered in onResume with priority 1000 and again in
     * clickStatusObyekt. It reacts only to texts from the selected object's phone, and what it
     * does depends on sms_mode.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle bundle = intent.getExtras();
            String res = "";
            String sms_phone = "";
            String sms_text = "";
            if (bundle != null) {
                // Each entry of the "pdus" extra is one part of the incoming message as raw bytes.
                final Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdus.length];

                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    res += "SMS from " + msgs[i].getOriginatingAddress();
                    res += " :";
                    res += msgs[i].getMessageBody();
                    // The address of the last PDU survives the loop, and the bodies of a reply
                    // split into several parts are joined, so it is parsed whole.
                    sms_phone = msgs[i].getOriginatingAddress();
                    sms_text += msgs[i].getMessageBody();

                }
                // The sender is compared to the stored phone with String.equals, so a stored
                // number written with another prefix or spacing than the sender address never
                // matches and the text is ignored. The isEmpty test keeps get from throwing while
                // no objects exist.
                if (!obyektPhones.isEmpty() && sms_phone.equals(obyektPhones.get(selectedIndex))){
                    //если пришло смс с номера текущего объекта
                    progressBar = (CircularProgressBar) findViewById(R.id.circularProgressbar);
                    // Any text from that phone hides the status spinner, whatever the mode.
                    progressBar.setVisibility(View.INVISIBLE);

                    // Mode 1 parses the status reply. Its first line is either "Вх.1" plus a
                    // switch state, meaning a single-switch object, or a line whose first eleven
                    // characters "hh:hh:hh:hh" hold relays 2 to 33 in hex, meaning the checkbox
                    // panel. Lines starting "Вх.2", "Вх.3", "Вх.4" and "Реле" follow, each with
                    // its value six characters after the line start.
                    if (sms_mode == 1) {
                        //разбор ответа на запрос статуса объекта
                        res = "";
                        int input_index = 0;

                        // Twelve characters cover the first-line checks, which read up to index
                        // 10. A shorter reply redraws the saved state with loadObyektState and
                        // returns with sms_mode still 1, so the next text from that phone is
                        // parsed again.
                        if (sms_text.length() < 12) {
                            Toast toast = a.a.a.b.c(getApplicationContext(), "Неправильный формат СМС ответа!", Toast.LENGTH_SHORT);
                            toast.show();
                            loadObyektState(obyektPhones.get(selectedIndex));
                            return;
                        }

                        ////////////////СОХРАНЕНИЕ ТИПОВ ВХОДОВ ДЛЯ ВЫБРАННОГО ОБЪЕКТА/////////////////////////

                        SharedPreferences obyekt_phone_pref = getSharedPreferences(obyektPhones.get(selectedIndex), MODE_PRIVATE);
                        SharedPreferences.Editor editor = obyekt_phone_pref.edit();

                        // Single-switch format: "___" at indices 6 to 8 means closed and "_/_"
                        // open; any other value is saved as "Дискретный " with nothing after it.
                        if (sms_text.substring(0, 4).equals("Вх.1")) { //вход1 дискретный

                            res = "Дискретный ";
                            String temp_text = sms_text.substring(6, 9);//состояние входа
                            if (temp_text.equals("___")) //если замкнуто
                            {
                                res = res + "Замкнуто";
                            }
                            if (temp_text.equals("_/_")) //если разомкнуто
                            {
                                res = res + "Разомкнуто";
                            }

                            ((TextView) findViewById(R.id.textView3)).setText(res); //interface 1
                            // This format has one relay, so the switch panel is shown and the
                            // checkbox panel hidden.
                            LinearLayout LinearLayout_relay_all = (LinearLayout) findViewById(R.id.LinearLayout_relay_all);
                            LinearLayout_relay_all.setVisibility(View.GONE);
                            LinearLayout LinearLayout_relay_one = (LinearLayout) findViewById(R.id.LinearLayout_relay_one);
                            LinearLayout_relay_one.setVisibility(View.VISIBLE);

                            CheckBox cheked_box = (CheckBox) findViewById(R.id.CheckBox_relay_tiemer);
                            LinearLayout LinearLayoutRelay_tiemer_min_s =
                                    (LinearLayout) findViewById(R.id.LinearLayoutRelay_tiemer_min_s);
                            if (cheked_box.isChecked()){
                                // если галочка "Таймер" установлена
                                LinearLayoutRelay_tiemer_min_s.setVisibility(View.VISIBLE);
                            } else {
                                LinearLayoutRelay_tiemer_min_s.setVisibility(View.INVISIBLE);
                            }

                            ((Button) findViewById(R.id.button3)).setEnabled(true);
                            // inputTypes[0] is what inputSettings1 sends; button3 was just enabled
                            // for input 1, and button4 to button6 follow as their own lines are
                            // found.
                            inputTypes[0] = "Дискретный";


                            editor.putString("InputType1", res);
                        } else {
                            // & evaluates all three tests, and the length check above keeps every
                            // index in range. "00:00:00:05" passes; text without colons at 2, 5
                            // and 8 is refused and the saved state is shown again.
                            if (!(sms_text.substring(2, 3).equals(":") & sms_text.substring(5, 6).equals(":") & sms_text.substring(8, 9).equals(":"))) {
                                Toast toast = a.a.a.b.c(getApplicationContext(), "Неправильный формат СМС ответа!", Toast.LENGTH_SHORT);
                                toast.show();
                                loadObyektState(obyektPhones.get(selectedIndex));
                                return;
                            }
                            // Colon format: input 1 is shown as an interface input and the
                            // checkbox panel replaces the switch.
                            res = "Интерфейсный вход";
                            ((TextView) findViewById(R.id.textView3)).setText(res); //interface 1
                            LinearLayout LinearLayout_relay_all = (LinearLayout) findViewById(R.id.LinearLayout_relay_all);
                            LinearLayout_relay_all.setVisibility(View.VISIBLE);
                            LinearLayout LinearLayout_relay_one = (LinearLayout) findViewById(R.id.LinearLayout_relay_one);
                            LinearLayout_relay_one.setVisibility(View.GONE);
                            ((Button) findViewById(R.id.button3)).setEnabled(true);
                            inputTypes[0] = "Интерфейсный";

                            editor.putString("InputType1", res);
                        }
                        // Input 1's type is written before the remaining lines are parsed.
                        editor.apply();  //применяем изменения, сохраняем тип 1 входа

                        //Вх.2 1 строка
                        input_index = sms_text.indexOf('\n');
                        // indexOf finds the end of the first line, and the four characters after
                        // it are the next line's label. Every later line is read at fixed offsets
                        // from its start, so a line shorter than those offsets makes substring
                        // throw StringIndexOutOfBoundsException.
                        String stroka_next = sms_text.substring(input_index + 1, input_index + 5);
                        if (stroka_next.equals("Вх.2")) {

                            // The state sits at offsets 6 to 8 of the line, the same column as in
                            // the first line.
                            String temp_text = sms_text.substring(input_index + 7, input_index + 10);//состояние входа
                            if (temp_text.equals("___")) { //если замкнуто
                                ((TextView)  findViewById(R.id.textView5)).setText("");
                                ((TextView)  findViewById(R.id.textView6)).setText("Дискретный Замкнуто");
                                ((TextView)  findViewById(R.id.textView7)).setText("");
                                res = "Дискретный Замкнуто";
                            }
                            if (temp_text.equals("_/_")) { //если разомкнуто
                                ((TextView)  findViewById(R.id.textView5)).setText("");
                                ((TextView)  findViewById(R.id.textView6)).setText("Дискретный Разомкнуто");
                                ((TextView)  findViewById(R.id.textView7)).setText("");
                                res = "Дискретный Разомкнуто";
                            }
                            // Any value other than the two switch states is taken as a temperature
                            // reading, and input 2 becomes a thermometer.
                            if (temp_text.equals("___")||temp_text.equals("_/_")) {
                                inputTypes[1] = "Дискретный";

                            } else {
                                //иначе это термодатчик

                                final TextView textView6 = (TextView) findViewById(R.id.textView6);

                                // Five characters from the value column are taken and any line
                                // break among them removed: "23.5" followed by its newline gives
                                // "23.5".
                                String set_temp = sms_text.substring(input_index + 7, input_index + 12).replace("\n", "");


                                textView6.setText("Термодатчик: " + set_temp);
                                inputTypes[1] = "Термодатчик";
                                res = "Термодатчик: " + set_temp;

                             //верхнее значение
                                String InputType2TempHight =  obyekt_phone_pref.getString("Input2TempHight", "-");
                                // Saved limits for input 2 are shown gray beside the new reading;
                                // a missing limit leaves the label as clickStatusObyekt emptied
                                // it.
                                if (InputType2TempHight.equals("-")) {
                                    //если значение пусто
                                } else {
                                    // если термометр, и значение не пусто

                                    TextView textView5_temp = (TextView) findViewById(R.id.textView5);
                                    textView5_temp.setTextColor(Color.GRAY);
                                    textView5_temp.setText(InputType2TempHight.replace("02:"," ") + "°C");
                                }
                                //нижнее значение
                                String InputType2TempLow = obyekt_phone_pref.getString("Input2TempLow", "-");
                                if (InputType2TempLow.equals("-")) {
                                    //если значение пусто
                                } else {
                                    // если термометр, и значение не пусто

                                    TextView textView7_temp = (TextView) findViewById(R.id.textView7);
                                    textView7_temp.setTextColor(Color.GRAY);
                                    textView7_temp.setText(InputType2TempLow.replace("02:"," ") + "°C");
                                }
                            }

                            ((Button) findViewById(R.id.button4)).setEnabled(true);
                            // Saved text such as "Термодатчик: 23.5" or "Дискретный Замкнуто";
                            // loadObyektState recovers the type from it by keyword.
                            editor.putString("InputType2", res);
                            editor.apply();  //сохраняем тип 2 входа
                        }

                        //Вх.3 2 строка
                        input_index = sms_text.indexOf('\n', input_index + 1);
                        // The search starts after the previous line break, so lines are taken
                        // strictly in order; when the previous label did not match, the index has
                        // still moved past that line.
                        stroka_next = sms_text.substring(input_index + 1, input_index + 5);

                        if (stroka_next.equals("Вх.3")) {

                            // Input 3 uses the same offsets as input 2 and fills textView9 to
                            // textView11.
                            String temp_text = sms_text.substring(input_index + 7, input_index + 10); //состояние входа
                            if (temp_text.equals("___")) {
                                ( (TextView) findViewById(R.id.textView9)).setText("");
                                ((TextView) findViewById(R.id.textView10)).setText("Дискретный Замкнуто");
                                ( (TextView) findViewById(R.id.textView11)).setText("");
                                res = "Дискретный Замкнуто";
                            }
                            if (temp_text.equals("_/_")) {
                                ( (TextView) findViewById(R.id.textView9)).setText("");
                                ((TextView) findViewById(R.id.textView10)).setText("Дискретный Разомкнуто");
                                ( (TextView) findViewById(R.id.textView11)).setText("");
                                res = "Дискретный Разомкнуто";
                            }
                            if (temp_text.equals("___")||temp_text.equals("_/_")) {
                                inputTypes[2] = "Дискретный";

                            } else {

                                final TextView textView10 = (TextView) findViewById(R.id.textView10);

                                String set_temp = sms_text.substring(input_index + 7, input_index + 12).replace("\n", "");

                                textView10.setText("Термодатчик: " + set_temp);
                                inputTypes[2] = "Термодатчик";
                                res = "Термодатчик: " + set_temp;
                                //верхнее значение
                                String InputType3TempHight =  obyekt_phone_pref.getString("Input3TempHight", "-");
                                if (InputType3TempHight.equals("-")) {
                                    //если значение пусто
                                } else {
                                    TextView textView9_temp = (TextView) findViewById(R.id.textView9);
                                    textView9_temp.setTextColor(Color.GRAY);
                                    textView9_temp.setText(InputType3TempHight.replace("03:"," ") + "°C");
                                }
                                //нижнее значение
                                String InputType3TempLow = obyekt_phone_pref.getString("Input3TempLow", "-");
                                if (InputType3TempLow.equals("-")) {
                                    //если значение пусто
                                } else {
                                    TextView textView11_temp = (TextView) findViewById(R.id.textView11);
                                    textView11_temp.setTextColor(Color.GRAY);
                                    textView11_temp.setText(InputType3TempLow.replace("03:"," ") + "°C");
                                }

                            }
                            ((Button) findViewById(R.id.button5)).setEnabled(true);
                            editor.putString("InputType3", res);
                            editor.apply();  //сохраняем тип 3 входа
                        }

                        //Вх.4 3 строка
                        input_index = sms_text.indexOf('\n', input_index + 1);
                        // Input 4 the same way, with textView13 to textView15 and button6.
                        stroka_next = sms_text.substring(input_index + 1, input_index + 5);
                        if (stroka_next.equals("Вх.4")) {

                            String temp_text = sms_text.substring(input_index + 7, input_index + 10); //состояние входа
                            if (temp_text.equals("___")) {
                                ((TextView)  findViewById(R.id.textView13)).setText("");
                                ((TextView) findViewById(R.id.textView14)).setText("Дискретный Замкнуто");
                                ( (TextView) findViewById(R.id.textView15)).setText("");
                                res = "Дискретный Замкнуто";
                            }
                            if (temp_text.equals("_/_")) {
                                ((TextView)  findViewById(R.id.textView13)).setText("");
                                ((TextView) findViewById(R.id.textView14)).setText("Дискретный Разомкнуто");
                                ( (TextView) findViewById(R.id.textView15)).setText("");
                                res = "Дискретный Разомкнуто";
                            }
                            if (temp_text.equals("___")||temp_text.equals("_/_")) {
                                inputTypes[3] = "Дискретный";

                            } else {
                                final TextView textView14 = (TextView) findViewById(R.id.textView14);

                                String set_temp = sms_text.substring(input_index + 7, input_index + 12).replace("\n", "");

                                textView14.setText("Термодатчик: " + set_temp);
                                inputTypes[3] = "Термодатчик";
                                res = "Термодатчик: " + set_temp;


                                //верхнее значение
                                String InputType4TempHight =  obyekt_phone_pref.getString("Input4TempHight", "-");
                                if (InputType4TempHight.equals("-")) {
                                    //если значение пусто
                                } else {
                                    TextView textView13_temp = (TextView) findViewById(R.id.textView13);
                                    textView13_temp.setTextColor(Color.GRAY);
                                    textView13_temp.setText(InputType4TempHight.replace("04:"," ") + "°C");
                                }
                                //нижнее значение
                                String InputType4TempLow = obyekt_phone_pref.getString("Input4TempLow", "-");
                                if (InputType4TempLow.equals("-")) {
                                    //если значение пусто
                                } else {
                                    TextView textView15_temp = (TextView) findViewById(R.id.textView15);
                                    textView15_temp.setTextColor(Color.GRAY);
                                    textView15_temp.setText(InputType4TempLow.replace("04:"," ") + "°C");
                                }

                            }
                            ((Button) findViewById(R.id.button6)).setEnabled(true);
                            editor.putString("InputType4", res);
                            editor.apply();  //сохраняем тип 4 входа
                        }

                        //Реле 4 строка
                        if ((sms_text.substring(2,3).equals(":"))||(sms_text.substring(0, 4).equals("Вх.1"))) {
                            //если значение вх.1 или тип - интерфейс,
                            input_index = sms_text.indexOf('\n', input_index + 1);
                            // Every reply that got this far passed one of these two first-line
                            // tests; the relay line is read as the line after the one tried for
                            // input 4.
                            stroka_next = sms_text.substring(input_index + 1, input_index + 5);

                        // The relay line's state decides relay 1: "___" on, "_/_" off; the first
                        // line decides again whether the single switch or the checkbox panel
                        // receives it.
                        if (stroka_next.equals("Реле")) {

                            String temp_text = sms_text.substring(input_index + 7, input_index + 10);
                            if (temp_text.equals("___")) {
                                if (sms_text.substring(0, 4).equals("Вх.1")) {

                                    Switch switch_relay_on_off = (Switch) findViewById(R.id.switch_relay_on_off);
                                    switch_relay_on_off.setChecked(true);

                                    //делаем кнопки для работы с таймером видимыми
                                    CheckBox cheked_box = (CheckBox) findViewById(R.id.CheckBox_relay_tiemer);
                                    cheked_box.setVisibility(View.VISIBLE);

                                    editor.putString("OutputType1", "on");

                                    // "false" makes loadObyektState show the single switch for
                                    // this object later on.
                                    editor.putString("OutputType2_33_True", "false"); //флаг одноячеечного реле
                                    editor.apply();

                                } else {
                                    //состояние реле 2-33 в первых четырёх парах символов ответа
                                    String hex_string = sms_text.substring(0, 2)
                                            + sms_text.substring(3, 5)
                                            + sms_text.substring(6, 8)
                                            + sms_text.substring(9, 11);

                                  final CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_1);
                                  checkBox.setChecked(true);

                                  editor.putString("OutputType1", "on");
                                    // The four two-digit groups around the colons make eight hex
                                    // digits: "00:00:00:05" gives "00000005", which is 5, ticking
                                    // relays 2 and 4. Eight hex digits reach up to 0xFFFFFFFF,
                                    // which is beyond int range, so the value is parsed as a long.
                                    long check_sum = Long.parseLong(hex_string, 16); // на основе 16 парсим полученное число

                                setRelayStates(check_sum);
                                 // The hex text is saved as received, without colons, and parsed
                                 // again by loadObyektState.
                                 editor.putString("OutputType2_33", hex_string);
                                editor.putString("OutputType2_33_True", "true"); //флаг многоячеечного реле
                                editor.apply();
                                }
                            }
                            // Tested apart from the on case; the two values differ, so at most one
                            // branch runs, and any other state leaves relay 1 and the saved flag
                            // untouched.
                            String relay_state = sms_text.substring(input_index + 7, input_index + 10);
                            if (relay_state.equals("_/_")) {
                                if (sms_text.substring(0, 4).equals("Вх.1")) {

                                    Switch switch_relay_on_off = (Switch) findViewById(R.id.switch_relay_on_off);
                                    switch_relay_on_off.setChecked(false);

                                    //делаем кнопки для работы с таймером не видимыми
                                    CheckBox cheked_box = (CheckBox) findViewById(R.id.CheckBox_relay_tiemer);
                                    // Relay 1 being off hides the timer checkbox and its fields,
                                    // as turning the switch off by hand does.
                                    cheked_box.setVisibility(View.INVISIBLE);

                                    LinearLayout LinearLayoutRelay_tiemer_min_s = (LinearLayout)
                                            findViewById(R.id.LinearLayoutRelay_tiemer_min_s);
                                    LinearLayoutRelay_tiemer_min_s.setVisibility(View.INVISIBLE);

                                    editor.putString("OutputType1", "off");

                                    editor.putString("OutputType2_33_True", "false"); //флаг одноячеечного реле
                                    editor.apply();

                                } else { //многоячеечное реле
                                    String hex_string = sms_text.substring(0, 2)
                                            + sms_text.substring(3, 5)
                                            + sms_text.substring(6, 8)
                                            + sms_text.substring(9, 11);

                                    final CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_relay_1);
                                    checkBox.setChecked(false);

                                    editor.putString("OutputType1", "off");

                                    long check_sum = Long.parseLong(hex_string, 16); // на основе 16 парсим полученное число

                                    setRelayStates(check_sum);
                                    editor.putString("OutputType2_33", hex_string);
                                    editor.putString("OutputType2_33_True", "true"); //флаг многоячеечного реле
                                    editor.apply();
                                }
                            }
                            // The time stamp is taken when the reply is parsed, in the device's
                            // default time zone, and saved with the rest; it is only written when
                            // a "Реле" line was found.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            Date resultdate = new Date(); ///дата и время
                            String date_Str_template = "Статус на: ";
                            String date_text = date_Str_template + sdf.format(resultdate);
                            TextView textView_date_time = (TextView)  findViewById(R.id.textView_date_time);
                            textView_date_time.setText(date_text);

                            editor.putString("ObyektStatusTime", date_text);
                            editor.apply();

                        }
                        }

                        // A completed parse marks the phone as answered, which lets the spinner
                        // listener enable button3 to button6 for it, and returns to mode 0 so a
                        // later text from the same phone is not parsed as status.
                        activatedPhones.add(obyektPhones.get(selectedIndex));
                        sms_mode = 0;
                    }


                    // Mode 2 shows the raw reply and enables button2 again. Mode 1 ends by setting
                    // 0, so one text is never handled by both branches.
                    if (sms_mode == 2) {
                        final TextView TextView_relay_On_Off_get_sms = (TextView)
                                findViewById(R.id.TextView_relay_On_Off_get_sms);
                        TextView_relay_On_Off_get_sms.setText(sms_text);
                        CircularProgressBar progressbar_update_relay1_sms_on_off = (CircularProgressBar)
                                findViewById(R.id.circularProgressbar_relay_on_off);
                        progressbar_update_relay1_sms_on_off.setVisibility(View.INVISIBLE);
                        //включаем кнопку обратно
                        Button  button2 = (Button)findViewById(R.id.button2);
                        button2.setEnabled(true);
                        // "включено" does not occur inside "отключено", so the two tests here
                        // never both match one text. An off reply unticks the timer, hides its
                        // controls, stores "off" and ends mode 2.
                        if ((sms_text.contains("отключено"))) {
                            Switch switch_relay_on_off = (Switch) findViewById(R.id.switch_relay_on_off);
                            switch_relay_on_off.setChecked(false);

                            //делаем кнопки для работы с таймером не видимыми
                            CheckBox cheked_box = (CheckBox) findViewById(R.id.CheckBox_relay_tiemer);
                            cheked_box.setVisibility(View.INVISIBLE);
                            cheked_box.setChecked(false);
                            LinearLayout LinearLayoutRelay_tiemer_min_s = (LinearLayout)
                                    findViewById(R.id.LinearLayoutRelay_tiemer_min_s);
                            LinearLayoutRelay_tiemer_min_s.setVisibility(View.INVISIBLE);

                            SharedPreferences obyekt_phone_pref = getSharedPreferences(obyektPhones.get(selectedIndex), MODE_PRIVATE);
                            SharedPreferences.Editor editor = obyekt_phone_pref.edit();
                            editor.putString("OutputType1", "off");
                            editor.apply();
                            sms_mode = 0;
                        }
                        // An on reply only stores "on"; whether mode 2 ends is decided next.
                        if ((sms_text.contains("включено"))) {
                            SharedPreferences obyekt_phone_pref = getSharedPreferences(obyektPhones.get(selectedIndex), MODE_PRIVATE);
                            SharedPreferences.Editor editor = obyekt_phone_pref.edit();
                            editor.putString("OutputType1", "on");
                            editor.apply();
                        }

                        //с таймером ждём ещё СМС об отключении
                        if (!((CheckBox) findViewById(R.id.CheckBox_relay_tiemer)).isChecked()){
                            // Without a ticked timer the exchange is over: a plain on command ends
                            // here at mode 0.
                            sms_mode = 0;
                        }
                    }
                }
            }
        }
    };

    /**
     * При выходе из приложения все сохранится
     */
    @Override
    public void onBackPressed() {
        // The selection is saved before leaving, as onPause also does.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ObyektSelectedSave", selectedIndex);
        editor.apply();

        // Undoes the registration made in onResume before the activity finishes.
        unregisterReceiver(smsReceiver);
        Log.v(TAG, "unregisterReceiver");
        super.onBackPressed();
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Permissions are asked in a chain: SEND_SMS and RECEIVE_SMS here, CALL_PHONE here only if
        // SEND_SMS is already granted, otherwise from onRequestPermissionsResult once the SEND_SMS
        // answer is in.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.SEND_SMS}, sendSmsRequestCode);
        } else {
            smsPermission = true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECEIVE_SMS}, receiveSmsRequestCode);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (smsPermission) {  //делаем здесь, что б не было запросов звонков если нет смс
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CALL_PHONE}, callPhoneRequestCode);
            }
        } else {
            callPermission = true;
        }


        //список объектов
        preferences = getSharedPreferences("Obyekt", MODE_PRIVATE); //создаём переменную для prefs
        // Number of saved objects, 0 on a first start.
        obyektCounter = preferences.getInt("ObyektCounter", 0);
        final Spinner spinner = (Spinner) findViewById(R.id.obyekt_spinner);//ссылка на спинер

        // Without objects the lists stay empty and button2 stays off; the hint appears only when
        // both permissions are already granted.
        if (obyektCounter == 0) {
            //если объектов нет
            if (callPermission && smsPermission) {
                Toast toast = a.a.a.b.a(getApplicationContext(), "Реле нет, надо добавить",
                        Toast.LENGTH_SHORT);
                toast.show();
            }
            ((Button)  findViewById(R.id.button2)).setEnabled(false);
        } else {
            //формируем массивы названий и телефонов объектов
            int i = 0;
            for (i=0;i<obyektCounter;i++){
                // Keys are 1-based; a missing key gives "not" in place of a name or phone.
                obyektNames.add(i, preferences.getString("ObyektName" + (i+1), "not"));
            }

           for (i=0;i<obyektCounter;i++){
                obyektPhones.add(i, preferences.getString("ObyektNamePhone" + (i+1), "not"));
            }
            // Has to be below obyektCounter; onPause, onBackPressed and the settings result write
            // it.
            selectedIndex = preferences.getInt("ObyektSelectedSave", 0);  //позиция выбранного спинера по умолчанию

            ArrayAdapter<String> adapter =  // заполняем данными spinner
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, obyektNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            //подсветка выбранной позиции
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, obyektNames) {
                @Override
                public View getDropDownView
                        (int position, View convertView, ViewGroup parent) {    //переопределим цвет
                    View view = super.getDropDownView(position, null, parent);
                    //цвет бекграунд дроп дайн вью
                    view.setBackgroundColor(position == selectedIndex ?
                             ContextCompat.getColor
                                    (getApplicationContext(), R.color.backgroundName)
                            : Color.WHITE);


                    return view;
                }
            };
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // adapter2 replaces the plain adapter and colours the row at selectedIndex in the
            // drop-down.
            spinner.setAdapter(adapter2);
            if (callPermission) {
                // Включаем кнопку.
                Button  button2 = (Button)findViewById(R.id.button2);
                button2.setEnabled(true);
            }
        }
        // Each selection makes the chosen object current: its phone is shown, loadObyektState
        // draws its saved state, the status spinner is hidden, and button3 to button6 are enabled
        // only if this phone answered a status request in this session.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { //обрабатываем клики
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedIndex = position;// номер объекта на спинере
                selectedObyektName = (String) parent.getItemAtPosition(position);
                TextView editText_obyekt_phone_m = (TextView) findViewById(R.id.editText_obyekt_phone_m);
                // Reads obyektPhones at the spinner position, so the spinner's list and
                // obyektPhones must have the same length.
                editText_obyekt_phone_m.setText(obyektPhones.get(selectedIndex));

                loadObyektState(obyektPhones.get(selectedIndex));

                progressBar = (CircularProgressBar) findViewById(R.id.circularProgressbar);
                progressBar.setVisibility(View.INVISIBLE);
                if (activatedPhones.contains(obyektPhones.get(selectedIndex))){
                    //если данный номер уже был проверен системой ранее
                    ((Button)findViewById(R.id.button3)).setEnabled(true);
                    ((Button)findViewById(R.id.button4)).setEnabled(true);
                    ((Button)findViewById(R.id.button5)).setEnabled(true);
                    ((Button)findViewById(R.id.button6)).setEnabled(true);
                } else {
                    //иначе блокируем
                    ((Button)findViewById(R.id.button3)).setEnabled(false);
                    ((Button)findViewById(R.id.button4)).setEnabled(false);
                    ((Button)findViewById(R.id.button5)).setEnabled(false);
                    ((Button)findViewById(R.id.button6)).setEnabled(false);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        //кнопку настроек можно нажать только после нажатия "Получить статус оборудования"
        ((Button)  findViewById(R.id.button3)).setEnabled(false);
        ((Button)  findViewById(R.id.button4)).setEnabled(false);
        ((Button)  findViewById(R.id.button5)).setEnabled(false);
        ((Button)  findViewById(R.id.button6)).setEnabled(false);

        // Restores the saved object as the spinner's selection.
        spinner.setSelection(selectedIndex);

        //отслеживаем, открыта ли клавиатура
                final View rootView = this.getWindow().getDecorView().getRootView();
        // Keyboard detection by window size: the visible frame shrinks while the soft keyboard is
        // open. With a 1920-pixel root and a visible height of 1100, the difference of 820 is at
        // least a quarter (480), so the keyboard counts as visible; a difference of 70 from the
        // status bar alone does not.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                        if (heightDiff < rootView.getRootView().getHeight() / 4){
                            keyboardVisible = false;
                            Log.i(TAG, "Keyboard_visible = false");
                        } else {
                            keyboardVisible = true;
                            Log.e(TAG, "Keyboard_visible = true");
                        }
                    }
                });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Settings open with request code 2 and adding an object with code 1, each receiving the
     * current lists; the about screen is started without a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id1 = item.getItemId();
        //при нажатии на 3 точки перейти сюда


        if (id1 == R.id.action_settings) {
            // передать значения текущих объектов в настройки
            Intent intent = new Intent(this, ActivitySettings.class);
            // An ArrayList goes in as a Serializable extra; the settings result sends lists back
            // under different keys.
            intent.putExtra("OBYEKT_NAMES", obyektNames);
            intent.putExtra("COUNTER_OBYEKT_NAMES", obyektCounter);
            intent.putExtra("OBYEKT_NAMES_PHONE", obyektPhones);
            intent.putExtra("OBYEKT_SELECTEDSAVE", selectedIndex);
            intent.putExtra("PERMISSIONS_SMS", smsPermission);
            startActivityForResult(intent, 2);
            return true;
        } else if (id1 == R.id.about){
            Intent intent_about = new Intent(this, ActivityAbout.class);
            startActivity(intent_about);
            return true;
        } else if (id1 == R.id.action_add_obyekt) {
            Intent intent = new Intent(this, MainActivityAddObyekt.class);
            intent.putExtra("OBYEKT_NAMES", obyektNames);
            intent.putExtra("OBYEKT_NAMES_PHONE", obyektPhones);
            startActivityForResult(intent, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // selectedIndex is saved every time the activity leaves the foreground, so it survives the
        // process being killed.
        super.onPause();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ObyektSelectedSave", selectedIndex);
        editor.apply();

    }

    /**
     * Обработка ответов на запросы разрешений на СМС и звонки
     * @param permissions разрешения
     * @param grantResults результаты
     */

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Each answer may start the next request: a SEND_SMS answer, granted or not, asks for
        // CALL_PHONE if it is missing, and a CALL_PHONE answer asks for RECEIVE_SMS if that is
        // missing. The RECEIVE_SMS answer itself changes nothing.
        switch (requestCode) {
            // An empty grantResults, as on a cancelled request, counts as denied.
            case sendSmsRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    smsPermission = true;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        callPermission = true;
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.CALL_PHONE}, callPhoneRequestCode);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.CALL_PHONE}, callPhoneRequestCode);}else {
                        callPermission = true;
                    }
                    // Without SEND_SMS button_relay_On is disabled and a message shown;
                    // callPermission may still be granted.
                    smsPermission = false;
                    Toast toast = a.a.a.b.c(getApplicationContext(), "Нет разрешения на работу с СМС!", Toast.LENGTH_LONG);
                    toast.show();
                    Button  button_relay_On = (Button)findViewById(R.id.button_relay_On);
                    button_relay_On.setEnabled(false);
                }
                return;
            }
            case receiveSmsRequestCode:
                break;
            case callPhoneRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPermission = true;
                    // button2 is enabled only if there is an object to call.
                    if (obyektCounter != 0) {
                        // Включаем кнопку.
                        Button  button2 = (Button)findViewById(R.id.button2);
                        button2.setEnabled(true);
                    } else {
                        Toast toast = a.a.a.b.a(getApplicationContext(), "Реле нет, надо добавить", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // A denied call permission disables button2 whatever objects exist.
                    callPermission = false;
                    Button  call_button = (Button)findViewById(R.id.button2);
                    call_button.setEnabled(false);
                    Toast toast = a.a.a.b.c(getApplicationContext(), "Нет разрешения на телефонные звонки!", Toast.LENGTH_LONG);
                    toast.show();
                }
                // RECEIVE_SMS is requested last, after the CALL_PHONE answer, whichever way it
                // went.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.RECEIVE_SMS}, receiveSmsRequestCode);}
            }
        }
    }

    /**
     * Регистрация приемника СМС при возобновлении
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Priority 1000 puts this receiver ahead of lower-priority receivers of the ordered
        // SMS_RECEIVED broadcast.
        filter.setPriority(1000);

        // Registered on every resume; onBackPressed is where it is unregistered.
        registerReceiver(smsReceiver, filter);
        Log.v(TAG, "registerReceiver");
    }

    /**
     * Обработчик при клике по чекбоксу номера реле
     * @param view - обьект реле
     */
    public void relaySettingsCheckBoxClicked(View view){

        // The click has already toggled the box, so checked is the state being asked for; the box
        // is set again from the result in onActivityResult with code 3.
        boolean checked = ((CheckBox) view).isChecked(); //включен/выключен

        // посмотрю, какое это сейчас конкретно реле.
        String OutputType2_33_number =
        view.getId() == R.id.CheckBox_relay_1 ? "1" : "0";
        // Each line overwrites the number only when the id matches, so the matching relay's number
        // wins and an unknown id leaves "0".
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_2 ? "2" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_3 ? "3" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_4 ? "4" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_5 ? "5" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_6 ? "6" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_7 ? "7" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_8 ? "8" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_9 ? "9" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_10 ? "10" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_11 ? "11" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_12 ? "12" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_13 ? "13" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_14 ? "14" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_15 ? "15" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_16 ? "16" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_17 ? "17" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_18 ? "18" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_19 ? "19" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_20 ? "20" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_21 ? "21" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_22 ? "22" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_23 ? "23" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_24 ? "24" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_25 ? "25" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_26 ? "26" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_27 ? "27" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_28 ? "28" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_29 ? "29" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_30 ? "30" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_31 ? "31" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_32 ? "32" : OutputType2_33_number;
        OutputType2_33_number = view.getId() == R.id.CheckBox_relay_33 ? "33" : OutputType2_33_number;



        // Opens MainActivityRelay with request code 3, passing the relay number, the wanted state,
        // the phone that names the per-object file and whether SMS may be sent.
        Intent intent = new Intent(this, MainActivityRelay.class);
        intent.putExtra("NUMBER_OUTPUT", OutputType2_33_number);
        intent.putExtra("CHECKED_OUTPUT", checked);
        intent.putExtra("PHONE_OBYEKT", obyektPhones.get(selectedIndex));

        intent.putExtra("PERMISSIONS_SMS", smsPermission);
        startActivityForResult(intent, 3);

        }



}
