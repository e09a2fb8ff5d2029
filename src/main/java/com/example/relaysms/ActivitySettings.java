/*
 * Lets the user rename or delete entries from the lists of names and phones passed in the
 * launching Intent, set the relay output count, and send configuration SMS that set or clear a
 * subscriber slot on the selected entry's phone. Settings for each entry live in a
 * SharedPreferences file named by that entry's phone string; subscriber phones and the relay count
 * are read from and written there. smsReceiver, registered from onResume to onPause, shows the
 * reply that arrives from the selected phone and ends the wait that SMSinWork = 1 marks. sendSms
 * registers sent and delivered receivers, whose results appear only during that wait.
 * onBackPressed and the home button hand the edited lists and flags back through setResult.
 */
package com.example.relaysms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import a.a.a.b;
import ru.elektroautomatika.relaysms.R;

/**
 * The fields are filled from the launching Intent in onCreate, then changed by the button
 * handlers, the spinner listeners and the SMS receivers, all of which run on the main thread.
 */
public class ActivitySettings extends AppCompatActivity {

    /**
     * Written by the global layout listener in onCreate; read before hiding the soft keyboard in
     * ButtonNumberRelaySet and onOptionsItemSelected.
     */
    private boolean keyboardVisible;

    /**
     * Entry count as passed in, lowered by button_obyekt_del; 0 makes onCreate and the delete
     * handler disable the controls that need an entry.
     */
    private int ObyektCount = 0;
    /**
     * Shared index into Obyekt_name and ObyektPhone; ObyektPhone.get(ObyektSelected) is also the
     * name of the SharedPreferences file that every handler opens.
     */
    private int ObyektSelected = 0;
    /**
     * Parallel to ObyektPhone: position i of both lists describes the same entry. onCreate
     * replaces both empty lists with the ones from the Intent.
     */
    private ArrayList<String> Obyekt_name = new ArrayList<>();
    private ArrayList<String> ObyektPhone = new ArrayList<>();
    /**
     * Set by the entry spinner listener; button_obyekt_edit compares the edited text against it,
     * and the rename and delete toasts show it.
     */
    private String ObyektSelectedName;

    /**
     * Stays 0 until a rename or delete sets it to 1; only at 1 do the returned Intents carry the
     * lists, the count and the selected index.
     */
    private int ObyektEditOrDelete = 0;
    /**
     * Index k holds the stored value of key ObyektPhoneSettingsAbonent(k+1), so indices 0 to 5
     * cover keys 1 to 6.
     */
    private String[] ObyektPhoneSetting = new String[6];
    /**
     * Zero-based position in the subscriber spinner; adding 1 gives the slot number used in the
     * preference key and the SMS text, e.g. position 2 is slot 3.
     */
    private int ObyektPhoneSettingsSelected = 0;
    /**
     * Set to 1 after a subscriber command is sent and back to 0 when the reply arrives; the sent
     * and delivered receivers update their status views only while it is 1.
     */
    private int SMSinWork = 0;

    /**
     * Hold the last text chosen by the sent and delivered receivers; a result code without a case
     * leaves the previous text in place.
     */
    private String SentResultStatus = "";
    private String DeliveryResultStatus = "";

    /**
     * Read from the PERMISSIONS_SMS extra; decides whether the two subscriber buttons start
     * enabled.
     */
    private boolean Permissions_SMS = false;

    /**
     * Becomes true once a relay count is saved and is returned to the caller under
     * MESSAGE_OUTPUT_TYPE2_33_NUMBER_VISIBLE_CHEKED.
     */
    private boolean OutputTypeSettingsChecked2_True = false;

    /**
     * Unregisters the receiver that onResume registers, so incoming SMS are watched only while the
     * activity is resumed.
     */
    @Override
    public void onPause() {

        super.onPause();

        this.unregisterReceiver(smsReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // SMS_RECEIVED is an ordered broadcast; priority 999 places this receiver early in the
        // order, and it never aborts the broadcast, so later receivers still get the message.
        filter.setPriority(999);
        this.registerReceiver(smsReceiver, filter);
    }

    /**
     * Rebuilds the incoming message from its PDUs, then, if it came from the selected entry's
     * phone, unlocks the subscriber buttons and, during a wait, shows the reply text and hides the
     * progress indicator.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String address = "";
            String str = "";
            String str_sms_body = "";

            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;

            if (bundle != null) {
                // The extra "pdus" holds one byte[] per message part; createFromPdu decodes each
                // into an SmsMessage.
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                // The parts of a multi-part reply are joined in str_sms_body; address is the
                // sender of the last part.
                for (int i=0; i<msgs.length; i++){
                    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    str += "SMS from " + msgs[i].getOriginatingAddress();
                    str += " :";
                    str += msgs[i].getMessageBody();
                    address = msgs[i].getOriginatingAddress();
                    str_sms_body += msgs[i].getMessageBody();
                }

                // The sender must equal the stored phone string exactly, so the same number
                // written in another format does not match. Any reply from the selected phone
                // re-enables both buttons, even when SMSinWork is 0. With no entries left, no reply
                // is awaited.
                if (!ObyektPhone.isEmpty() && address.equals(ObyektPhone.get(ObyektSelected))) {

                    ((Button) findViewById(R.id.button_abonent_count_set)).setEnabled(true);
                    ((Button) findViewById(R.id.button_abonent_count_del)).setEnabled(true);

                    if (SMSinWork == 1) {

                        // Line breaks become spaces so the reply shows as one line, e.g. "OK\nslot
                        // 3" becomes "OK slot 3".
                        str_sms_body = str_sms_body.replace("\n", " ");

                        ((TextView) findViewById(R.id.TextView_abonent_count_set_sms)).setText(str_sms_body);
                        ((CircularProgressBar) findViewById(R.id.circularProgressbar_abonent_count_set)).setVisibility(View.INVISIBLE);
                        // Ends the wait, so later sent or delivered results no longer overwrite
                        // the status views.
                        SMSinWork = 0;
                    }
                }
            }
        }
    };

    /**
     * Parses the count, hides the keyboard, then checks the number against the stored count and
     * the range 1 to 33 before saving it. Traced with a stored count of 33: entering 33 gives the
     * already-set toast, 40 the maximum toast, 0 or empty text the minimum toast, and 12 saves
     * "12" and sets OutputTypeSettingsChecked2_True.
     */
    public void ButtonNumberRelaySet(View view){

        EditText editTextNumberRelay = (EditText) findViewById(R.id.editText_numberRelay);
        String editTextNumberRelay_String = editTextNumberRelay.getText().toString();
        int mMaxNumberRelayRead = 0;
        try {
            mMaxNumberRelayRead = Integer.parseInt(editTextNumberRelay_String);
        } catch (NumberFormatException e) {
            // Empty text, or a number too long for int, stays 0, which the checks below refuse.
        }

        if (keyboardVisible) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Log.w("ActivitySettings", "Keyboard close");
        }

        // The count sits in the selected entry's own preference file; when the key is absent the
        // stored count is taken as "33".
        SharedPreferences sPref = getSharedPreferences(ObyektPhone.get(ObyektSelected), MODE_PRIVATE);
        String OutputType2_33_NumberVisible = sPref.getString("OutputType2_33_NumberVisible", "33");
        int mMaxNumberRelaySentPreferences = Integer.parseInt(OutputType2_33_NumberVisible);

        // Numbers are compared, not text, so entering "05" with "5" stored counts as already set.
        if (mMaxNumberRelaySentPreferences == mMaxNumberRelayRead) {
            Toast toast = b.a(getApplicationContext(),
                    "Такое количество выходов уже установленно!",
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            if (mMaxNumberRelayRead > 33) {
                Toast toast = b.a(getApplicationContext(),
                        "Максимальное количество реле 33 !",
                        Toast.LENGTH_SHORT);
                toast.show();
            } else if (mMaxNumberRelayRead <= 0) {
                Toast toast = b.a(getApplicationContext(),
                        "Минимальное количество реле 1 !",
                        Toast.LENGTH_SHORT);
                toast.show();
            } else {
                SharedPreferences.Editor ed_spref = sPref.edit();
                // The raw text is saved, so "012" is stored as "012"; later parseInt calls read it
                // as 12.
                ed_spref.putString("OutputType2_33_NumberVisible", editTextNumberRelay_String);
                ed_spref.apply();
                Toast toast = b.b(getApplicationContext(),
                        "Количество выходов " + editTextNumberRelay_String + " сохранено",
                        Toast.LENGTH_SHORT);
                toast.show();

                // Both exit paths, back and home, return this flag to the caller.
                OutputTypeSettingsChecked2_True = true;
            }
        }
    }

    /**
     * Clears the slot picked in the subscriber spinner: empties the status views, resets the
     * stored value, sends "Абонент:<slot>+0" to the selected entry's phone and starts the wait.
     * With position 2 selected, key ObyektPhoneSettingsAbonent3 is set to "+7" and the SMS text is
     * "Абонент:3+0".
     */
    public void buttonAbonentCountDel(View view) {

        ((TextView) findViewById(R.id.TextView_abonent_count_set_status1_sms)).setText("");
        ((TextView) findViewById(R.id.TextView_abonent_count_set_status2_sms)).setText("");
        ((TextView) findViewById(R.id.TextView_abonent_count_set_sms)).setText("");

        String ObyektPhoneSettingsAbonentString = "Абонент:" + (ObyektPhoneSettingsSelected + 1) + "+0";
        String ObyektPhoneToSms = ObyektPhone.get(ObyektSelected);

        SharedPreferences sPref = getSharedPreferences(ObyektPhone.get(ObyektSelected), MODE_PRIVATE);
        SharedPreferences.Editor ed_spref = sPref.edit();

        // "+7" is also the default the subscriber spinner listener uses for an absent key, and the
        // edit field is reset to the same text below.
        ed_spref.putString("ObyektPhoneSettingsAbonent" + (ObyektPhoneSettingsSelected + 1), "+7");
        ed_spref.apply();

        // Send sms
        sendSms(ObyektPhoneToSms, ObyektPhoneSettingsAbonentString);

        // Setting the flag after sendSms still comes before the sent receiver runs, because that
        // receiver is invoked on the main thread only after this click handler returns.
        SMSinWork = 1;

        ((EditText) findViewById(R.id.editText_abonent_count)).setText("+7");
        ((CircularProgressBar) findViewById(R.id.circularProgressbar_abonent_count_set)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button_abonent_count_set)).setEnabled(false);

    }

    /**
     * Stores the typed phone for the selected slot and sends "Абонент:<slot>,<phone>" to the
     * selected entry's phone, then waits for the reply. For position 0 and a 12-character phone of
     * "+7" and ten digits, the key is ObyektPhoneSettingsAbonent1 and the SMS starts with
     * "Абонент:1,".
     */
    public void buttonAbonentCountSet(View view) {

        String ObyektPhoneSettingsAbonentPhoneString = ((EditText) findViewById(R.id.editText_abonent_count)).getText().toString();
        String ObyektPhoneSettingsAbonentString = "";
        String ObyektPhoneToSms = "";

        // Only the length is checked: any text of 10 or more characters passes, while the default
        // "+7" (2 characters) is refused and nothing is stored or sent.
        if (ObyektPhoneSettingsAbonentPhoneString.length() < 10) {

            Toast toast = b.a(getApplicationContext(),
                    "Введите телефон!",
                    Toast.LENGTH_SHORT);
            toast.show();

        } else {

            ((TextView) findViewById(R.id.TextView_abonent_count_set_status1_sms)).setText("");
            ((TextView) findViewById(R.id.TextView_abonent_count_set_status2_sms)).setText("");
            ((TextView) findViewById(R.id.TextView_abonent_count_set_sms)).setText("");

            ObyektPhoneSettingsAbonentString = "Абонент:" + (ObyektPhoneSettingsSelected + 1) + "," +
                    ObyektPhoneSettingsAbonentPhoneString;
            ObyektPhoneToSms = ObyektPhone.get(ObyektSelected);

            SharedPreferences sPref = getSharedPreferences(ObyektPhone.get(ObyektSelected), MODE_PRIVATE);
            SharedPreferences.Editor ed_spref = sPref.edit();
            // The phone is saved before the SMS goes out, so it stays stored whatever the sent or
            // delivered result turns out to be.
            ed_spref.putString("ObyektPhoneSettingsAbonent" + (ObyektPhoneSettingsSelected + 1), ObyektPhoneSettingsAbonentPhoneString);
            ed_spref.apply();

            // Send sms
            sendSms(ObyektPhoneToSms, ObyektPhoneSettingsAbonentString);

            SMSinWork = 1;

            ((CircularProgressBar) findViewById(R.id.circularProgressbar_abonent_count_set)).setVisibility(View.VISIBLE);

            // Скрываем с экрна клавиатру после нажатия на кнопку"
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The button's window: a stored phone is filled in, so no field need hold the focus.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            ((Button) findViewById(R.id.button_abonent_count_del)).setEnabled(false);

        }

    }

    /**
     * Receivers of the most recent sendSms call; both are null until the first send and are then
     * assigned together.
     */
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;

    /** Unregisters the status receivers of the last SMS sent, if there was one. */
    private void unregisterStatusReceivers() {
        // sendSms assigns both fields in the same call, so checking sentReceiver covers the pair.
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
            unregisterReceiver(deliveredReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // onPause only removes smsReceiver, so the status receivers registered by sendSms are
        // released here.
        unregisterStatusReceivers();
        super.onDestroy();
    }

    /**
     * Both PendingIntents use request code 0 and flags 0, so every call gets the same
     * PendingIntent for each action. Each call replaces the pair of status receivers.
     */
    private void sendSms(String phonenumber, String message){

        // These action strings appear both in the PendingIntents and in the IntentFilters below;
        // they must match for the receivers to see the results.
        final String SENT = "SMS_SENT";
        final String DELIVERED = "SMS_DELIVERED";

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);

        // Dropping the previous pair first keeps a single pair registered; without it, each send
        // would add another pair and one status broadcast would reach all of them.
        unregisterStatusReceivers();
        //---when the SMS has been sent---
        registerReceiver(sentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // Maps the send result code to the status text; codes without a case keep the
                // previous text.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        SentResultStatus = "СМС отправлено";
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        SentResultStatus ="Сбой отправки";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        SentResultStatus ="Нет обслуживания";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        SentResultStatus ="Null PDU";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        SentResultStatus ="Радиомодуль выключен";
                        break;
                }

                // Outside a wait the text is still recorded but not shown.
                if (SMSinWork == 1) {
                    ((TextView) findViewById(R.id.TextView_abonent_count_set_status1_sms)).
                            setText(SentResultStatus);
                }

            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        registerReceiver(deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only RESULT_OK and RESULT_CANCELED change the delivery text; any other code
                // keeps the previous one.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        DeliveryResultStatus ="СМС доставлено";
                        break;
                    case Activity.RESULT_CANCELED:
                        DeliveryResultStatus ="СМС не доставлено";
                        break;
                }
                if (SMSinWork == 1) {
                    ((TextView) findViewById(R.id.TextView_abonent_count_set_status2_sms)).
                            setText(DeliveryResultStatus);
                }
            }
        }, new IntentFilter(DELIVERED));

        SmsManager sms = SmsManager.getDefault();
        // The message is sent as a single text; the two PendingIntents fire the SENT and DELIVERED
        // broadcasts handled by the receivers above.
        sms.sendTextMessage(phonenumber, null, message, sentPI, deliveredPI);
    }

    /**
     * Does not call super; it builds the same result as the home button and ends the activity with
     * finish().
     */
    @Override
    public void onBackPressed() {
        Intent data_return = null;

        if (ObyektEditOrDelete == 1) {

            data_return = new Intent();
            data_return.putExtra("MESSAGE_OBYEKT_NAMES", Obyekt_name);
            data_return.putExtra("MESSAGE_OBYEKT_NAMES_PHONE", ObyektPhone);
            data_return.putExtra("MESSAGE_COUNTER_OBYEKT_NAMES", ObyektCount);
            data_return.putExtra("MESSAGE_OBYEKT_SELECTEDSAVE", ObyektSelected);

        } else {
            data_return = new Intent();
        }

        // The edit flag and the relay count flag go into the result whether or not the lists do.
        data_return.putExtra("MESSAGE_EDIT_OR_DELETE_OBYEKT", ObyektEditOrDelete);
        data_return.putExtra("MESSAGE_OUTPUT_TYPE2_33_NUMBER_VISIBLE_CHEKED", OutputTypeSettingsChecked2_True);
        setResult(RESULT_OK, data_return);

        finish();
    }

    /**
     * Reads the entries and the SMS permission flag from the Intent, builds the two spinners with
     * highlighted drop-down rows, wires their listeners, starts keyboard detection and shows the
     * relay count card only when the selected entry's preferences allow it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent data = getIntent();

        ObyektCount = data.getIntExtra("COUNTER_OBYEKT_NAMES", 0);
        ObyektSelected = data.getIntExtra("OBYEKT_SELECTEDSAVE", 0);
        Obyekt_name = data.getStringArrayListExtra("OBYEKT_NAMES");
        ObyektPhone = data.getStringArrayListExtra("OBYEKT_NAMES_PHONE");
        Permissions_SMS = data.getBooleanExtra("PERMISSIONS_SMS", false);

        ObyektEditOrDelete = 0;

        final Spinner spinnerObyekt = (Spinner) findViewById(R.id.spinner);
        final Spinner spinnerAbonentCount = (Spinner) findViewById(R.id.spinner_abonent);

        // With no entries the spinners get no adapters and every button that needs an entry is
        // disabled.
        if (ObyektCount == 0) {

            Toast toast = b.a(getApplicationContext(),
                    "Реле нет, надо добавить",
                    Toast.LENGTH_SHORT);
            toast.show();

            ((Button) findViewById(R.id.button_obyekt_set)).setEnabled(false);
            ((Button) findViewById(R.id.button_obyekt_del)).setEnabled(false);
            ((Button) findViewById(R.id.button_abonent_count_set)).setEnabled(false);
            ((Button) findViewById(R.id.button_abonent_count_del)).setEnabled(false);

        } else {

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, Obyekt_name);

            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerObyekt.setAdapter(spinnerAdapter);

            // Reads ObyektSelected each time a drop-down row is drawn, so the highlight follows
            // later selections. Passing null instead of convertView builds a new row every time,
            // so a reused row can never keep an earlier background color.
            ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, Obyekt_name) {

                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                    final View view = super.getDropDownView(position, null, parent);

                    int color;

                    if (position == ObyektSelected) {
                        color = ContextCompat.getColor(getApplicationContext(), R.color.backgroundName); //Выделение выбранного элемента
                    } else {
                        color = Color.WHITE; //Цвет для остальных элементов списка
                    }
                    view.setBackgroundColor(color);

                    return view;
                }

            };

            spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerObyekt.setAdapter(spinnerAdapter2);


            // Five slot labels; position 0 stands for slot 1.
            String[] mAbonentlist = {"1", "2", "3", "4", "5"};

            ArrayAdapter<String> spinnerAdapter3 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, mAbonentlist);

            spinnerAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerAbonentCount.setAdapter(spinnerAdapter3);


            // Same highlighting as the entry spinner, keyed on ObyektPhoneSettingsSelected.
            ArrayAdapter<String> spinnerAdapter4 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, mAbonentlist) {

                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                    final View view = super.getDropDownView(position, null, parent);


                    int color;

                    if (position == ObyektPhoneSettingsSelected) {
                        color = ContextCompat.getColor(getApplicationContext(), R.color.backgroundName); //Выделение выбранного элемента
                    } else {
                        color = Color.WHITE; //Цвет для остальных элементов списка
                    }
                    view.setBackgroundColor(color);

                    return view;
                }

            };

            spinnerAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerAbonentCount.setAdapter(spinnerAdapter4);

            ((EditText) findViewById(R.id.editText_obyekt_name)).setText(Obyekt_name.get(ObyektSelected));
            ((TextView) findViewById(R.id.editText_obyekt_phone)).setText(ObyektPhone.get(ObyektSelected));


            Button buttonAbonentCountSet = (Button) findViewById(R.id.button_abonent_count_set);
            Button buttonAbonentCountDel = (Button) findViewById(R.id.button_abonent_count_del);

            // The subscriber buttons start enabled only with SMS permission; without it they stay
            // off and a long toast explains why.
            if (Permissions_SMS){
                buttonAbonentCountSet.setEnabled(true);
                buttonAbonentCountDel.setEnabled(true);
            } else {
                buttonAbonentCountSet.setEnabled(false);
                buttonAbonentCountDel.setEnabled(false);
                Toast toast = b.c(getApplicationContext(),
                        "Нет разрешения на работу с СМС!",
                        Toast.LENGTH_LONG);
                toast.show();
            }

            // Android also calls this for the initial selection once the spinner is laid out,
            // which fills ObyektSelectedName and the fields before any button is used. Each pick
            // reloads all six slots from the new entry's preference file and shows the one at
            // ObyektPhoneSettingsSelected.
            spinnerObyekt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(
                        AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

                    ObyektSelected = selectedItemPosition;
                        ObyektSelectedName = (String) parent.getItemAtPosition(selectedItemPosition);
                            ((TextView) findViewById(R.id.editText_obyekt_name)).setText(Obyekt_name.get(ObyektSelected));
                            ((TextView) findViewById(R.id.editText_obyekt_phone)).setText(ObyektPhone.get(ObyektSelected));

                            SharedPreferences sPref = getSharedPreferences(ObyektPhone.get(ObyektSelected), MODE_PRIVATE);

                            ObyektPhoneSetting[0] = sPref.getString("ObyektPhoneSettingsAbonent1", "+1");
                            ObyektPhoneSetting[1] = sPref.getString("ObyektPhoneSettingsAbonent2", "+2");
                            ObyektPhoneSetting[2] = sPref.getString("ObyektPhoneSettingsAbonent3", "+3");
                            ObyektPhoneSetting[3] = sPref.getString("ObyektPhoneSettingsAbonent4", "+4");
                            ObyektPhoneSetting[4] = sPref.getString("ObyektPhoneSettingsAbonent5", "+5");
                            ObyektPhoneSetting[5] = sPref.getString("ObyektPhoneSettingsAbonent6", "+6");

                            ((EditText) findViewById(R.id.editText_abonent_count)).setText(ObyektPhoneSetting[ObyektPhoneSettingsSelected]);

                    }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Reloads the slots from preferences on every pick, so a phone saved a moment ago by
            // buttonAbonentCountSet shows up. Picking "3" gives position 2 and shows key
            // ObyektPhoneSettingsAbonent3, or "+7" if it is absent.
            spinnerAbonentCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(
                        AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

                    SharedPreferences sPref = getSharedPreferences(ObyektPhone.get(ObyektSelected), MODE_PRIVATE);

                    ObyektPhoneSetting[0] = sPref.getString("ObyektPhoneSettingsAbonent1", "+7");
                    ObyektPhoneSetting[1] = sPref.getString("ObyektPhoneSettingsAbonent2", "+7");
                    ObyektPhoneSetting[2] = sPref.getString("ObyektPhoneSettingsAbonent3", "+7");
                    ObyektPhoneSetting[3] = sPref.getString("ObyektPhoneSettingsAbonent4", "+7");
                    ObyektPhoneSetting[4] = sPref.getString("ObyektPhoneSettingsAbonent5", "+7");
                    ObyektPhoneSetting[5] = sPref.getString("ObyektPhoneSettingsAbonent6", "+7");

                    ((EditText) findViewById(R.id.editText_abonent_count)).setText(ObyektPhoneSetting[selectedItemPosition]);
                    // Stored after the field is filled; both subscriber buttons read it to build
                    // the slot number.
                    ObyektPhoneSettingsSelected = selectedItemPosition;

                    ((TextView) findViewById(R.id.TextView_abonent_count_set_status1_sms)).setText("");
                    ((TextView) findViewById(R.id.TextView_abonent_count_set_status2_sms)).setText("");
                    ((TextView) findViewById(R.id.TextView_abonent_count_set_sms)).setText("");

                }
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }



        // Restores the entry index from the Intent; with an adapter set, this selection triggers
        // the entry listener.
        spinnerObyekt.setSelection(ObyektSelected);

        // Treats the keyboard as open when more than a quarter of the root view is hidden. Root
        // height 1920 and visible frame 1100 give a difference of 820, which is at least 480, so
        // the keyboard counts as visible; a frame of 1850 gives 70, so it does not.
        final View rootView = this.getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff < rootView.getRootView().getHeight()/4){
                    keyboardVisible = false;
                    Log.i("ActivitySettings", "Keyboard_visible = false");
                } else {
                    keyboardVisible = true;
                    Log.d("ActivitySettings", "Keyboard_visible = true");
                }
            }
        });


        CardView cv_number_relay = (CardView) findViewById(R.id.cv_number_relay);

        // An empty phone list gives no preference file to read, so the card is hidden.
        if (ObyektPhone.size() == 0) {
            cv_number_relay.setVisibility(View.GONE);
        } else {

            SharedPreferences sPref = getSharedPreferences(ObyektPhone.get(ObyektSelected), MODE_PRIVATE);
            String OutputType2_33_True = sPref.getString("OutputType2_33_True", "false");
            String OutputType2_33_NumberVisible = sPref.getString("OutputType2_33_NumberVisible", "33");

            EditText editTextNumberRelay = (EditText) findViewById(R.id.editText_numberRelay);

            // "true" shows the card with the stored count, "false" hides it, and any other stored
            // text leaves the visibility set by the layout.
            if (OutputType2_33_True.equals("true")) {
                cv_number_relay.setVisibility(View.VISIBLE);
                editTextNumberRelay.setText(OutputType2_33_NumberVisible);
            }

            if (OutputType2_33_True.equals("false")) {
                cv_number_relay.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The result is set before the item is checked, so it is ready when home calls finish(); other
     * items fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent data_return = null;

        if (ObyektEditOrDelete == 1) {

            data_return = new Intent();
            data_return.putExtra("MESSAGE_OBYEKT_NAMES", Obyekt_name);
            data_return.putExtra("MESSAGE_OBYEKT_NAMES_PHONE", ObyektPhone);
            data_return.putExtra("MESSAGE_COUNTER_OBYEKT_NAMES", ObyektCount);
            data_return.putExtra("MESSAGE_OBYEKT_SELECTEDSAVE", ObyektSelected);

        } else {
            data_return = new Intent();
        }

        data_return.putExtra("MESSAGE_EDIT_OR_DELETE_OBYEKT", ObyektEditOrDelete);
        data_return.putExtra("MESSAGE_OUTPUT_TYPE2_33_NUMBER_VISIBLE_CHEKED", OutputTypeSettingsChecked2_True);
        setResult(RESULT_OK, data_return);

        if (keyboardVisible) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Log.w("ActivitySettings", "Keyboard close");
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Renames the selected entry when the text differs from ObyektSelectedName, then rebuilds the
     * spinner so the new name appears. The phone, and with it the entry's preference file, stays
     * the same.
     */
    public void button_obyekt_edit (View view) {

        String newName = ((EditText) findViewById(R.id.editText_obyekt_name)).getText().toString();

        if (newName.equals(ObyektSelectedName)) {

            Toast toast = b.a(getApplicationContext(),
                    "Поменяйте Название",
                    Toast.LENGTH_SHORT);
            toast.show();

        } else {

            // Changes the list in place; it is the same list returned as MESSAGE_OBYEKT_NAMES.
            Obyekt_name.set(ObyektSelected, newName);

            Toast toast = b.b(getApplicationContext(),
                    "Реле " + ObyektSelectedName + " переименовано на " + newName,
                    Toast.LENGTH_SHORT);
            toast.show();


            final Spinner spinnerObyekt = (Spinner) findViewById(R.id.spinner);
            // A new adapter clears the spinner's selection, so setSelection puts back the current
            // index.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, Obyekt_name);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerObyekt.setAdapter(spinnerAdapter);
            spinnerObyekt.setSelection(ObyektSelected);

            ObyektEditOrDelete = 1;

            // Скрываем с экрна клавиатру после нажатия на кнопку"
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }


    }

    /**
     * Deletes the selected entry: wipes its preference file, removes it from both lists at the
     * same index and rebuilds the highlighted spinner. Removing index 1 from [A, B, C] leaves [A,
     * C] and a count of 2, while ObyektSelected keeps the value 1.
     */
    public void button_obyekt_del (View view) {
        if (ObyektCount != 0) {

            SharedPreferences sPref = getSharedPreferences(ObyektPhone.get(ObyektSelected), MODE_PRIVATE);
            SharedPreferences.Editor ed_spref = sPref.edit();
            // clear() erases every key in the file, including the subscriber slots and the relay
            // count settings.
            ed_spref.clear();
            ed_spref.apply();

            Obyekt_name.remove(ObyektSelected);
            ObyektPhone.remove(ObyektSelected);

            ObyektCount = ObyektCount - 1;

            final Spinner spinnerObyekt = (Spinner) findViewById(R.id.spinner);

            // name to spinnerObyek
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, Obyekt_name);

            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerObyekt.setAdapter(spinnerAdapter);


            //Выделение текущего элемента в выпадающем списке
            ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Obyekt_name) {
                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                    final View view = super.getDropDownView(position, null, parent);

                    int color;

                    if (position == ObyektSelected) {
                        color = ContextCompat.getColor(getApplicationContext(), R.color.backgroundName); //Выделение выбранного элемента
                    } else {
                        color = Color.WHITE; //Цвет для остальных элементов списка
                    }
                    view.setBackgroundColor(color);
                    return view;
                }
            };
            spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerObyekt.setAdapter(spinnerAdapter2);


            // ObyektSelectedName still holds the name that was selected before the removal.
            Toast toast = b.b(getApplicationContext(),
                    "Реле " + ObyektSelectedName + " удалено",
                    Toast.LENGTH_SHORT);
            toast.show();

            // When the last entry is gone, the name and phone fields are cleared and, as in
            // onCreate, the buttons and the relay count that need an entry are turned off.
            if (ObyektCount == 0) {
                ((EditText) findViewById(R.id.editText_obyekt_name)).setText("");
                ((TextView) findViewById(R.id.editText_obyekt_phone)).setText("");
                ((Button) findViewById(R.id.button_obyekt_set)).setEnabled(false);
                ((Button) findViewById(R.id.button_obyekt_del)).setEnabled(false);
                ((Button) findViewById(R.id.button_abonent_count_set)).setEnabled(false);
                ((Button) findViewById(R.id.button_abonent_count_del)).setEnabled(false);
                findViewById(R.id.cv_number_relay).setVisibility(View.GONE);
            }

            // Makes both exit paths return the shortened lists and the new count.
            ObyektEditOrDelete = 1;

        }

    }

}
