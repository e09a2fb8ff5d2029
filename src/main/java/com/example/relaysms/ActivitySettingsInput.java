/*
 * Configures one input of a remote device by SMS from a phone screen. The user can set the input's
 * type, the upper and lower temperature thresholds, and a template for the device's replies. Each
 * action sends a command to objectPhone and sets pendingRequest. The sent and delivered status
 * receivers and the incoming-SMS receiver use that code to pick which rows of the screen a status
 * or reply updates. A template write takes two round trips, state 4 then state 5. When the user
 * leaves, confirmed thresholds are saved to SharedPreferences named after the phone, and the
 * changes are returned as result extras.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import ru.elektroautomatika.relaysms.R;

/**
 * <h3>Класс ActivitySettingsInput</h3>
 * <p> Класс активити настройки входа </p>
 */
public class ActivitySettingsInput extends AppCompatActivity {
    /**
     * Display names for the type spinner, filled in onCreate by input number: input 1 offers
     * Интерфейсный/Дискретный, every other input offers Термодатчик/Дискретный.
     */
    private String[] inputTypeNames = new String[2];
    /**
     * Command keywords matching inputTypeNames by index; the selected one is put into the type
     * command and compared with the current type to decide whether the Set button is needed.
     */
    private String[] inputTypeKeys = new String[2];

    /**
     * Progress indicators for the three request rows; the SMS receiver hides all three on any
     * reply from objectPhone, whichever request was open.
     */
    private CircularProgressBar progressInputType;
    private CircularProgressBar progressHighTemp;
    private CircularProgressBar progressLowTemp;

    /**
     * Replaced in onCreate by the NUMBER_INPUT extra; the code handles "1" to "4", and every
     * command puts a 0 in front of it, so input 2 becomes "02".
     */
    private String inputNumber = "1";
    /**
     * Spinner position from onItemSelected, used as the index into inputTypeKeys and to highlight
     * the matching dropdown row.
     */
    private int selectedIndex = 0;

    /**
     * The device's number: every command goes to it, only replies whose sender string equals it
     * are handled, and it names the SharedPreferences file used for templates and thresholds.
     */
    private String objectPhone = "";
    /**
     * Which reply is awaited: 0 none, 1 input type, 2 upper threshold, 3 lower threshold, 4
     * template write command, 5 template text. The status receivers and the SMS receiver both
     * branch on it.
     */
    private int pendingRequest = 0;
    /**
     * Last status texts; an unknown result code leaves the previous text on screen, because each
     * receiver starts from these values.
     */
    private String sentStatus = "";
    private String deliveryStatus = "";

    /**
     * Current type of the input as a display name; it starts from the INPUT_TYPE extra and is
     * replaced when a type change is confirmed by SMS.
     */
    private String inputType = "";
    /**
     * Key of the type the device confirmed; empty until a success reply arrives, and a non-empty
     * value makes leaving the screen return RESULT_OK.
     */
    private String changedInputType = "";
    /**
     * True only when the confirmed type differs from the type the screen opened with; it is sent
     * back as MESSAGE_INPUT_UPDATE_CHEKED.
     */
    private boolean updateChecked = false;

    /**
     * Kept current by the global layout listener from onCreate; the keyboard is hidden only when
     * this says it is shown.
     */
    private boolean keyboardVisible;

    /**
     * Text of the last threshold command; a reply counts as confirmation only if it equals this
     * text exactly.
     */
    private String pendingThresholdSms = "";

    /**
     * Confirmed threshold commands in their full form, for example "Верхний порог:02:+25"; empty
     * means unconfirmed. They are saved and returned when the user leaves.
     */
    private String highTemp = "";
    private String lowTemp = "";

    /**
     * Threshold now on the device, read from preferences in onItemSelected; the default of 100
     * lies outside 0..98, so any valid entry differs until a stored value has been loaded.
     */
    private int currentHighTemp = 100;
    private int currentLowTemp = 100;

    /**
     * <h3>Ресивер смс</h3>
     * <p> </p>
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver(){
        // Collects the message parts from the "pdus" extra, and acts only if the sender is
        // objectPhone. It re-enables the controls, then handles the reply according to
        // pendingRequest. Every branch except 4 ends by setting pendingRequest to 0, so the later
        // branches skip the same message.
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String smsLog = "";
            if (extras != null) {
                // The "pdus" extra holds one raw PDU per part of a message; each is decoded with
                // SmsMessage.createFromPdu.
                Object[] pdus = (Object[])extras.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdus.length];
                String textMsg = "";
                String sendNumber = "";

                for(int i = 0; i < messages.length; ++i) {
                    messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    smsLog = smsLog + "SMS from " + messages[i].getOriginatingAddress();
                    smsLog = smsLog + " :";
                    smsLog = smsLog + messages[i].getMessageBody();
                    sendNumber = messages[i].getOriginatingAddress();
                    textMsg += messages[i].getMessageBody();
                }
                // The parts of a multi-part reply are joined in textMsg; sendNumber is the sender
                // of the last part. A reply counts only when that sender string equals objectPhone
                // exactly, so a number stored in another format will not match.
                if (sendNumber.equals(objectPhone)){
                    progressInputType = (CircularProgressBar) findViewById(R.id.circularProgressbar1);
                    progressInputType.setVisibility(View.INVISIBLE);
                    progressHighTemp = (CircularProgressBar) findViewById(R.id.circularProgressbar2);
                    progressHighTemp.setVisibility(View.INVISIBLE);
                    progressLowTemp = (CircularProgressBar) findViewById(R.id.circularProgressbar3);
                    progressLowTemp.setVisibility(View.INVISIBLE);
                    Button buttonHighTemp = (Button) findViewById(R.id.button_hi_temp_set);
                    buttonHighTemp.setEnabled(true);
                    Button buttonLowTemp = (Button) findViewById(R.id.button_low_temp_set);
                    buttonLowTemp.setEnabled(true);
                    Button buttonTemplate = (Button) findViewById(R.id.button_template_set);
                    buttonTemplate.setEnabled(true);
                    Switch switchTemplate = (Switch) findViewById(R.id.Switch_template);
                    switchTemplate.setEnabled(true);
                    String receiptSms;
                    // Type reply: the text is shown with newlines turned into spaces, and only a
                    // text that contains "успешно" counts as success.
                    if(pendingRequest == 1){
                        textMsg = textMsg.replace("\n"," ");
                        TextView smsText = (TextView) findViewById(R.id.TextView_input_type_get_sms);
                        smsText.setText(textMsg);
                        if (textMsg.contains("успешно")){
                            // On success the chosen key is recorded, then the current type is
                            // mapped to its key to tell a real change from re-sending the same
                            // type.
                            changedInputType = inputTypeKeys[selectedIndex];
                            receiptSms = "";
                            if (inputType.equals("Интерфейсный"))
                                receiptSms = "интерфейс";
                            if (inputType.equals("Дискретный"))
                                receiptSms = "вход";
                            if (inputType.equals("Термодатчик"))
                                receiptSms = "термодатчик";
                            if (receiptSms.equals(changedInputType)){
                                updateChecked = false;
                            } else {
                                // The type really changed. For inputs 2 to 4, choosing
                                // "термодатчик" brings back the threshold card that onItemSelected
                                // hid.
                                updateChecked = true;
                                if (changedInputType.equals("термодатчик")){
                                    CardView cardView = (CardView) findViewById(R.id.cv4);
                                    cardView.setVisibility(View.VISIBLE);
                                }
                                // inputType is moved to the display name of the new key, so later
                                // choices on the spinner are compared with the type the device now
                                // has.
                                if (changedInputType.equals("интерфейс")) inputType = "Интерфейсный";
                                if (changedInputType.equals("вход")) inputType = "Дискретный";
                                if (changedInputType.equals("термодатчик")) inputType = "Термодатчик";

                                receiptSms = "";
                                if (inputType.equals("Интерфейсный")) receiptSms = "интерфейс";
                                if (inputType.equals("Дискретный")) receiptSms = "вход";
                                if (inputType.equals("Термодатчик")) receiptSms = "термодатчик";
                                // inputType was just derived from the selected key, so this check
                                // passes for the three known keys: the Set button is disabled, and
                                // the template card appears for any type but the interface one.
                                if(receiptSms.equals(inputTypeKeys[selectedIndex])){
                                    Button buttonInputTypeSet = (Button) findViewById(R.id.button_input_type_set);
                                    buttonInputTypeSet.setEnabled(false);
                                    if(!receiptSms.equals("интерфейс")){
                                        CardView cardTemplate = (CardView) findViewById(R.id.cv5);
                                        cardTemplate.setVisibility(View.VISIBLE);
                                        CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_template_name);
                                        checkBox.setChecked(false);
                                        LinearLayout linTemplate = (LinearLayout) findViewById(R.id.LinearLayout_template_name);
                                        linTemplate.setVisibility(View.GONE);
                                    }
                                } else{
                                    Button buttonInputTypeSet = (Button) findViewById(R.id.button_input_type_set);
                                    buttonInputTypeSet.setEnabled(true);
                                    CardView cardTemplate = (CardView) findViewById(R.id.cv5);
                                    cardTemplate.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else updateChecked = false;
                        // Any type reply closes the request, success or not; a failed reply leaves
                        // updateChecked false.
                        pendingRequest = 0;
                    }
                    // Threshold replies must equal the sent command exactly once newlines become
                    // spaces. For example, sending "Нижний порог:03:+10" confirms only if the
                    // reply reads "Нижний порог:03:+10".
                    if (pendingRequest == 2){
                        textMsg = textMsg.replace("\n"," ");
                        TextView smsText = (TextView) findViewById(R.id.TextView_hi_temp_set_sms);
                        smsText.setText(textMsg);
                        receiptSms = pendingThresholdSms;
                        if (textMsg.equals(receiptSms)) highTemp = pendingThresholdSms;
                        pendingRequest = 0;
                    }
                    if (pendingRequest == 3){
                        textMsg = textMsg.replace("\n"," ");
                        TextView smsText = (TextView) findViewById(R.id.TextView_low_temp_set_sms);
                        smsText.setText(textMsg);
                        receiptSms = pendingThresholdSms;
                        if(textMsg.equals(receiptSms)) lowTemp = pendingThresholdSms;
                        pendingRequest = 0;
                    }
                    // Reply to the template text: the whole reply is stored as the template for
                    // this input, keeping its newlines. The switch picks the key: on stores the
                    // upper ("Hight") template, off the lower one.
                    if(pendingRequest == 5){
                        TextView tv = (TextView) findViewById(R.id.TextView_template_set_sms);
                        tv.setText(textMsg);
                        CircularProgressBar cpb = (CircularProgressBar) findViewById(R.id.circularProgressbar_template_set);
                        cpb.setVisibility(View.INVISIBLE);

                        SharedPreferences ss = getSharedPreferences(objectPhone, MODE_PRIVATE);
                        SharedPreferences.Editor ed = ss.edit();

                        if(switchTemplate.isChecked()){
                            //верхний
                            if (inputNumber.equals("1")) ed.putString("Input1TemplateHight", textMsg);
                            if (inputNumber.equals("2")) ed.putString("Input2TemplateHight", textMsg);
                            if (inputNumber.equals("3")) ed.putString("Input3TemplateHight", textMsg);
                            if (inputNumber.equals("4")) ed.putString("Input4TemplateHight", textMsg);
                        } else{
                            //нижний
                            if (inputNumber.equals("1")) ed.putString("Input1TemplateLow", textMsg);
                            if (inputNumber.equals("2")) ed.putString("Input2TemplateLow", textMsg);
                            if (inputNumber.equals("3")) ed.putString("Input3TemplateLow", textMsg);
                            if (inputNumber.equals("4")) ed.putString("Input4TemplateLow", textMsg);
                        }
                        // apply writes the preferences asynchronously; the edits made above become
                        // one commit.
                        ed.apply();

                        pendingRequest = 0;
                    }
                    // Checked after state 5 on purpose: this branch moves to 5, and if the check
                    // for 5 came later, the same reply would be taken as the answer to the
                    // template text.
                    if (pendingRequest == 4){
                        buttonHighTemp.setEnabled(false);
                        buttonLowTemp.setEnabled(false);
                        switchTemplate.setEnabled(false);
                        // The device's prompt must contain "шаблоном"; otherwise a message is
                        // shown and pendingRequest stays 4, so a later prompt can still continue
                        // the exchange.
                        if (textMsg.contains("шаблоном")){
                            TextView tv = (TextView) findViewById(R.id.TextView_template_set_sms);
                            tv.setText(textMsg);
                            EditText editText = (EditText) findViewById(R.id.editText_template);
                            String inputText = editText.getText().toString();
                            // Second step: the template text from the edit field goes out, and the
                            // status rows are cleared for the new SMS.
                            sendSms(objectPhone, inputText);
                            pendingRequest = 5;
                            tv = (TextView) findViewById(R.id.TextView_template_set_status1_sms);
                            tv.setText("");
                            tv = (TextView) findViewById(R.id.TextView_template_set_status2_sms);
                            tv.setText("");
                        } else{
                            a.a.a.b.c(getApplicationContext(), "Неправильный формат ответного СМС!", Toast.LENGTH_LONG).show();
                        }

                    }
                }
            }
        }
    };

    /**
     * Status receivers of the latest SMS; sendSms creates them as a pair, so a null check on
     * sentReceiver covers both.
     */
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;

    /** Unregisters the status receivers of the last SMS sent, if there was one. */
    private void unregisterStatusReceivers() {
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
            unregisterReceiver(deliveredReceiver);
        }
    }

    /**
     * Unregisters the status receivers of the last SMS before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        unregisterStatusReceivers();
        super.onDestroy();
    }

    /**
     * <h3>Отправка смс</h3>
     * <p> стдандартный метод</p>
     * @param destinationAddress
     * @param text
     */
    private void sendSms(String destinationAddress, String text){
        // Both PendingIntents broadcast the plain actions SMS_SENT and SMS_DELIVERED; the
        // receivers registered below listen for those actions, and pendingRequest tells them which
        // request the status belongs to.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,new Intent("SMS_SENT"), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,new Intent("SMS_DELIVERED"), 0);
        // Each SMS replaces the status receivers of the one before.
        unregisterStatusReceivers();
        //---when the SMS has been sent---
        registerReceiver(sentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                // Maps the radio result to a status text, then writes it to the sent-status row of
                // the open request. State 5 also clears the reply row, since a new template reply
                // is awaited.
                String SMSstatus = sentStatus;
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        SMSstatus = "СМС отправлено";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        SMSstatus = "Радиомодуль выключен";
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        SMSstatus = "Сбой отправки";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        SMSstatus = "Нет обслуживания";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        SMSstatus = "Null PDU";
                        break;
                }
                sentStatus = SMSstatus;
                if(pendingRequest == 1){
                    TextView sms = (TextView) findViewById(R.id.TextView_input_type_set_status1_sms);
                    sms.setText(sentStatus);
                }
                if(pendingRequest == 2){
                    TextView sms = (TextView) findViewById(R.id.TextView_Temp_Hight_set_status1_sms);
                    sms.setText(sentStatus);
                }
                if(pendingRequest == 3){
                    TextView sms = (TextView) findViewById(R.id.TextView_input_type_low_set_status1_sms);
                    sms.setText(sentStatus);
                }
                if(pendingRequest == 4){
                    TextView sms = (TextView) findViewById(R.id.TextView_template_set_status1_sms);
                    sms.setText(sentStatus);
                }
                if(pendingRequest == 5){
                    TextView sms = (TextView) findViewById(R.id.TextView_template_set_sms);
                    sms.setText("");
                    sms = (TextView) findViewById(R.id.TextView_template_set_status1_sms);
                    sms.setText(sentStatus);
                }
            }
        }, new IntentFilter("SMS_SENT"));
        //---when the SMS has been delivered---
        registerReceiver(deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivery report: RESULT_OK means delivered and RESULT_CANCELED means not
                // delivered; any other code keeps the previous text.
                String SMSstatus = deliveryStatus;
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        SMSstatus = "СМС доставлено";
                        break;
                    case Activity.RESULT_CANCELED:
                        SMSstatus = "СМС не доставлено";
                        break;
                }
                deliveryStatus = SMSstatus;
                if(pendingRequest == 1){
                    TextView sms = (TextView) findViewById(R.id.TextView_input_type_set_status2_sms);
                    sms.setText(deliveryStatus);
                }
                if(pendingRequest == 2){
                    TextView sms = (TextView) findViewById(R.id.TextView_Temp_Hight_set_status2_sms);
                    sms.setText(deliveryStatus);
                }
                if(pendingRequest == 3){
                    TextView sms = (TextView) findViewById(R.id.TextView_input_type_low_set_status2_sms);
                    sms.setText(deliveryStatus);
                }
                if(pendingRequest == 4){
                    TextView sms = (TextView) findViewById(R.id.TextView_template_set_status2_sms);
                    sms.setText(deliveryStatus);
                }
                if(pendingRequest == 5){
                    TextView sms = (TextView) findViewById(R.id.TextView_template_set_status2_sms);
                    sms.setText(deliveryStatus);
                }
            }
        }, new IntentFilter("SMS_DELIVERED"));
        // The receivers run on the main thread, so callers that set pendingRequest right after
        // this call still set it before any status arrives.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(destinationAddress, null, text, sentPI, deliveredPI);
    }

    /**
     * <h3>Нажатие галку шаблона</h3>
     * <p> </p>
     * @param v
     */
    public void ClickCheckBoxTemplateName(View v) {
        // Is the view now checked?
        boolean checked = ((CheckBox) v).isChecked();
        // Shows or hides the template editor. When shown, it labels the two template sides to
        // match the type: thresholds for a temperature sensor, open and close for the other types.
        // It also fills the field with the stored template for the side the switch selects. When
        // hidden, it closes the keyboard first if it is shown.
        TextView tv;
        if (checked) {
            LinearLayout l = (LinearLayout) findViewById(R.id.LinearLayout_template_name);
            l.setVisibility(View.VISIBLE);

            // The labels follow inputType, the type the device currently has, not the spinner
            // choice.
            if (inputType.equals("Термодатчик")) {
                tv = (TextView) findViewById(R.id.TextView_low_template); tv.setText("Нижний");
                tv = (TextView) findViewById(R.id.TextView_hight_template); tv.setText("Верхний");
            }
            else {
                tv = (TextView) findViewById(R.id.TextView_low_template); tv.setText("Разомкнуть");
                tv = (TextView) findViewById(R.id.TextView_hight_template); tv.setText("Замкнуть");
            }

            // Templates are stored per input as InputNTemplateHight and InputNTemplateLow, with
            // "-" meaning none stored. With no stored template the field keeps its current text.
            SharedPreferences ss = getSharedPreferences(objectPhone, MODE_PRIVATE);
            String tH = "-"; // Template Hight
            String tL = "-"; // Template Low
            //Загрузка шаблона
            if (inputNumber.equals("1")){
                tH = ss.getString("Input1TemplateHight", "-");
                tL = ss.getString("Input1TemplateLow", "-");
            }
            if (inputNumber.equals("2")) {
                tH = ss.getString("Input2TemplateHight", "-");
                tL = ss.getString("Input2TemplateLow", "-");
            }
            if (inputNumber.equals("3")) {
                tH = ss.getString("Input3TemplateHight", "-");
                tL = ss.getString("Input3TemplateLow", "-");
            }
            if (inputNumber.equals("4")) {
                tH = ss.getString("Input4TemplateHight", "-");
                tL = ss.getString("Input4TemplateLow", "-");
            }

            Switch swTemplate = (Switch) findViewById(R.id.Switch_template);
            if(swTemplate.isChecked()){
                if (!tH.equals("-")){
                    EditText editText = (EditText) findViewById(R.id.editText_template);
                    editText.setText(tH);
                }
            } else {
                if (!tL.equals("-")){
                    EditText editText = (EditText) findViewById(R.id.editText_template);
                    editText.setText(tL);
                }
            }
        }
        else {

            // getCurrentFocus supplies the window token, so the keyboard is hidden only while the
            // layout listener reports it shown.
            if(keyboardVisible){
                InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                Log.w("ActivitySettingsInput","Keyboard close");
            }
            LinearLayout l = (LinearLayout) findViewById(R.id.LinearLayout_template_name);
            l.setVisibility(View.GONE);
        }
    }


    /**
     * <h3>Нажатие переключателя шаблонов</h3>
     * <p> </p>
     * @param v
     */
    public void SwitchTemplateClick(View v){
        // Loads both stored templates of this input and shows the one for the side just chosen: on
        // means the upper template, off the lower one. If that side has none stored, the field is
        // left unchanged.
        boolean checked = ((Switch) v).isChecked();
        SharedPreferences ss = getSharedPreferences(objectPhone, MODE_PRIVATE);
        String tH = "-"; // Template Hight
        String tL = "-"; // Template Low
        //Загрузка шаблона
        if (inputNumber.equals("1")){
            tH = ss.getString("Input1TemplateHight", "-");
            tL = ss.getString("Input1TemplateLow", "-");
        }
        if (inputNumber.equals("2")) {
            tH = ss.getString("Input2TemplateHight", "-");
            tL = ss.getString("Input2TemplateLow", "-");
        }
        if (inputNumber.equals("3")) {
            tH = ss.getString("Input3TemplateHight", "-");
            tL = ss.getString("Input3TemplateLow", "-");
        }
        if (inputNumber.equals("4")) {
            tH = ss.getString("Input4TemplateHight", "-");
            tL = ss.getString("Input4TemplateLow", "-");
        }

        if(checked){
            if (!tH.equals("-")){
                EditText editText = (EditText) findViewById(R.id.editText_template);
                editText.setText(tH);
            }
        } else {
            if (!tL.equals("-")){
                EditText editText = (EditText) findViewById(R.id.editText_template);
                editText.setText(tL);
            }
        }

    }

    /**
     * <h3>Отправить на привязку</h3>
     * <p> </p>
     * @param view
     */
    public void buttonTemplateSet(View view){
        // Starts the two-step template write. Texts shorter than 3 characters are rejected. For
        // input 2 with the switch on, the command is "Запись шаблона смс:02,З"; the device's
        // prompt then leads the SMS receiver to send the template text.
        EditText editText = (EditText) findViewById(R.id.editText_template);
        String inputText = editText.getText().toString();

        //Проверка на размер строки
        if (inputText.length() < 3){
            a.a.a.b.a(getApplicationContext(), "Введите текст шаблона!", Toast.LENGTH_SHORT).show();
            return;
        }

        //замыкание или размыкание
        Switch swTemplate = (Switch) findViewById(R.id.Switch_template);
        String templateKind;
        if (swTemplate.isChecked()) templateKind = "З";
        else templateKind = "Р";

        //Составляю сообщение
        String command;
        command = "Запись шаблона смс:0";
        command += inputNumber + ","+templateKind;

        // pendingRequest is set after sending. The status broadcasts can only arrive after this
        // handler returns, so they still see 4.
        sendSms(objectPhone, command);
        pendingRequest = 4;

        // The button's window: a stored template is filled in, so no field need hold the focus.
        InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        TextView sms = (TextView) findViewById(R.id.TextView_template_set_status1_sms); sms.setText("");
        sms = (TextView) findViewById(R.id.TextView_template_set_status2_sms); sms.setText("");
        sms = (TextView) findViewById(R.id.TextView_template_set_sms); sms.setText("");
        CircularProgressBar cpb = (CircularProgressBar) findViewById(R.id.circularProgressbar_template_set);
        cpb.setVisibility(View.VISIBLE);

        // The threshold buttons and the switch stay disabled until the device replies; the SMS
        // receiver turns them back on.
        Button buttonTempHighSet = (Button) findViewById(R.id.button_hi_temp_set);
        buttonTempHighSet.setEnabled(false);
        Button buttonTempLowSet = (Button) findViewById(R.id.button_low_temp_set);
        buttonTempLowSet.setEnabled(false);
        swTemplate.setEnabled(false);
    }

    /**
     * <h3>Клик кнопки назначения типа входа</h3>
     * <p> </p>
     * @param view
     */
    public void clickButtonInputTypeSet(View view){
        // Builds the type command from the spinner choice; for input 3 with index 0 selected it is
        // "Тип входа:03,термодатчик". The old status and reply rows are cleared first.
        String command = "Тип входа:0";
        command += inputNumber + "," + inputTypeKeys[selectedIndex];
        TextView sms = (TextView) findViewById(R.id.TextView_input_type_set_status1_sms); sms.setText("");
        sms = (TextView) findViewById(R.id.TextView_input_type_set_status2_sms); sms.setText("");
        sms = (TextView) findViewById(R.id.TextView_input_type_get_sms); sms.setText("");
        progressInputType = (CircularProgressBar) findViewById(R.id.circularProgressbar1); progressInputType.setVisibility(View.VISIBLE);
        pendingRequest = 1;
        sendSms(objectPhone, command);
    }

    /**
     * <h3>Клик кнопки назначения верхнего порога температуры</h3>
     * <p> </p>
     * @param view
     */
    public void clickButtonTempHightSet(View view){
        // Checks the upper threshold before sending: the field must not be empty, the value must
        // be within 0..98, and it must differ from the value already on the device.
        EditText editText = (EditText) findViewById(R.id.editText_hi_temp_set);
        String  str = editText.getText().toString();
        if (str.equals("")){
            a.a.a.b.a(getApplicationContext(), "Введите температуру!", Toast.LENGTH_SHORT).show();
        } else {
            int temp = Integer.parseInt(str);
            if (temp < 0 || temp > 98){
                a.a.a.b.a(getApplicationContext(), "Верхний порог температур: 0...98!", Toast.LENGTH_SHORT).show();
            } else {
                if(currentHighTemp == temp){
                    a.a.a.b.a(getApplicationContext(), "Эта температура уже установлена, введите другую!", Toast.LENGTH_SHORT).show();
                } else {
                    // For input 2 and temp 25 this builds "Верхний порог:02:+25", stored so the
                    // reply can be compared with it.
                    pendingThresholdSms = "Верхний порог:0";
                    pendingThresholdSms += inputNumber + ":+"+ temp;
                    pendingRequest = 2;
                    sendSms(objectPhone, pendingThresholdSms);

                    // The keyboard is hidden through the window of the focused view, the threshold
                    // field just typed in.
                    InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    TextView sms = (TextView) findViewById(R.id.TextView_Temp_Hight_set_status1_sms); sms.setText("");
                    sms = (TextView) findViewById(R.id.TextView_Temp_Hight_set_status2_sms); sms.setText("");
                    sms = (TextView) findViewById(R.id.TextView_hi_temp_set_sms); sms.setText("");
                    progressHighTemp = (CircularProgressBar) findViewById(R.id.circularProgressbar2); progressHighTemp.setVisibility(View.VISIBLE);

                    // The other threshold and template buttons stay locked until a reply from the
                    // device re-enables them.
                    Button buttonTempLowSet = (Button) findViewById(R.id.button_low_temp_set);
                    buttonTempLowSet.setEnabled(false);
                    Button buttonTemplate = (Button) findViewById(R.id.button_template_set);
                    buttonTemplate.setEnabled(false);
                }
            }
        }
    }

    /**
     * <h3>Клик кнопки назначения нижнего порога температуры</h3>
     * <p> </p>
     * @param view
     */
    public void clickButtonTempLowSet(View view){
        // Same checks as for the upper threshold, against currentLowTemp, with the same 0..98
        // range.
        EditText editText = (EditText) findViewById(R.id.editText_low_temp_set);
        String  str = editText.getText().toString();
        if (str.equals("")) {
            a.a.a.b.a(getApplicationContext(), "Введите температуру!", Toast.LENGTH_SHORT).show();
        } else {
            int temp = Integer.parseInt(str);
            if (temp < 0 || temp > 98){
                a.a.a.b.a(getApplicationContext(), "Верхний порог температур: 0...98!", Toast.LENGTH_SHORT).show();
            } else {
                if(currentLowTemp == temp){
                    a.a.a.b.a(getApplicationContext(), "Эта температура уже установлена, введите другую!", Toast.LENGTH_SHORT).show();
                } else {
                    // For input 4 and temp 5 this builds "Нижний порог:04:+5"; request code 3
                    // routes the status and the reply to the lower-threshold rows.
                    pendingThresholdSms = "Нижний порог:0";
                    pendingThresholdSms += inputNumber + ":+"+ temp;
                    pendingRequest = 3;
                    sendSms(objectPhone, pendingThresholdSms);

                    InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    TextView sms = (TextView) findViewById(R.id.TextView_input_type_low_set_status1_sms); sms.setText("");
                    sms = (TextView) findViewById(R.id.TextView_input_type_low_set_status2_sms); sms.setText("");
                    sms = (TextView) findViewById(R.id.TextView_low_temp_set_sms); sms.setText("");
                    progressLowTemp = (CircularProgressBar) findViewById(R.id.circularProgressbar3); progressLowTemp.setVisibility(View.VISIBLE);

                    Button buttonTempHightSet = (Button) findViewById(R.id.button_hi_temp_set);
                    buttonTempHightSet.setEnabled(false);
                    Button buttonTemplate = (Button) findViewById(R.id.button_template_set);
                    buttonTemplate.setEnabled(false);
                }
            }
        }
    }

    /**
     * <h3>При нажатии назад</h3>
     * <p> Вернет типа входа и верхнюю/нижнюю уставку терморегулятора </p>
     */
    @Override
    public void onBackPressed() {
        // RESULT_OK is returned only if something was confirmed: a type change, or a threshold.
        // With nothing confirmed the caller gets RESULT_CANCELED.
        if (!changedInputType.equals("") || updateChecked || !highTemp.equals("") || !lowTemp.equals("")) {
            // Thresholds are saved only while the type is Термодатчик, and only for inputs 2 to 4;
            // the full command string is stored, and onItemSelected later reads back the number
            // after '+'.
            if (!highTemp.equals("") && inputType.equals("Термодатчик")){
                SharedPreferences ss = getSharedPreferences(objectPhone, MODE_PRIVATE);
                SharedPreferences.Editor ed = ss.edit();
                if (inputNumber.equals("2")) ed.putString("Input2TempHight", highTemp);
                if (inputNumber.equals("3")) ed.putString("Input3TempHight", highTemp);
                if (inputNumber.equals("4")) ed.putString("Input4TempHight", highTemp);
                ed.apply();
            }
            if (!lowTemp.equals("") && inputType.equals("Термодатчик")){
                SharedPreferences ss = getSharedPreferences(objectPhone, MODE_PRIVATE);
                SharedPreferences.Editor ed = ss.edit();
                if (inputNumber.equals("2")) ed.putString("Input2TempLow", lowTemp);
                if (inputNumber.equals("3")) ed.putString("Input3TempLow", lowTemp);
                if (inputNumber.equals("4")) ed.putString("Input4TempLow", lowTemp);
                ed.apply();
            }
            // Result extras: the input number, the confirmed type key, the change flag, and the
            // confirmed threshold commands, empty where unconfirmed.
            Intent intent = new Intent();
            intent.putExtra("MESSAGE_INPUT_NUMBER", inputNumber);
            intent.putExtra("MESSAGE_INPUT_CHANGE", changedInputType);
            intent.putExtra("MESSAGE_INPUT_UPDATE_CHEKED", updateChecked);
            intent.putExtra("MESSAGE_TEMP_HIGHT", highTemp);
            intent.putExtra("MESSAGE_TEMP_LOW", lowTemp);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        // The result was set before finish, so it is what the caller receives.
        finish();
        super.onBackPressed();
    }

    /**
     * <h3>Создание активити</h3>
     * <p> </p>
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Reads the input number, the device phone and the current type from the launching intent,
        // builds the type spinner and its selection handler, and installs the keyboard-visibility
        // listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_input);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //принимаю данные
        Intent intent = getIntent();
        inputNumber = intent.getStringExtra("NUMBER_INPUT");
        objectPhone = intent.getStringExtra("PHONE_OBYEKT");
        inputType = intent.getStringExtra("INPUT_TYPE");

        setTitle(getString(R.string.activity_settings_relay_input) + " " + inputNumber);

        // Input 1 has no temperature sensor option, so its threshold card is removed.
        if (Integer.parseInt(inputNumber) == 1) {
            CardView cardView = (CardView) findViewById(R.id.cv4);
            cardView.setVisibility(View.GONE);

            inputTypeNames[0] = "Интерфейсный";
            inputTypeNames[1] = "Дискретный" ;

            inputTypeKeys[0] = "интерфейс";
            inputTypeKeys[1] = "вход";
        } else {
            inputTypeNames[0] = "Термодатчик";
            inputTypeNames[1] = "Дискретный" ;

            inputTypeKeys[0] = "термодатчик";
            inputTypeKeys[1] = "вход";
        }

        final Spinner spinner = (Spinner) findViewById(R.id.spinner_input_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inputTypeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // This adapter replaces the one set just above. getDropDownView is given a null
        // convertView, so each row is inflated fresh and its background matches the current
        // selectedIndex.
        final ArrayAdapter<String> adapterInner = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, inputTypeNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, null, parent);
                v.setBackgroundColor(position == selectedIndex ? ContextCompat.getColor(getApplicationContext(), R.color.backgroundName) : Color.WHITE);
                return v;
            }
        };
        adapterInner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapterInner);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long selectedItemId) {
                // Runs for user choices and for the initial setSelection. It updates the threshold
                // card for inputs 2 to 4, then enables or disables the Set button by comparing the
                // choice with the current type.
                selectedIndex = position;

                if (Integer.parseInt(inputNumber) != 1){
                    // Position 1 is Дискретный for these inputs: the threshold card is hidden and
                    // the template sides read open and close.
                    if (position == 1) {
                        CardView cardView = (CardView) findViewById(R.id.cv4);
                        cardView.setVisibility(View.GONE);

                        TextView tv = (TextView) findViewById(R.id.TextView_low_template); tv.setText("Разомкнуть");
                        tv = (TextView) findViewById(R.id.TextView_hight_template); tv.setText("Замкнуть");
                    } else {
                        //Если не равно Дискретный и это термодатчик
                        if (inputType.equals("Термодатчик")){
                            // The threshold card appears only when the device already has this
                            // input as a temperature sensor; choosing the sensor for a discrete
                            // input still needs the type change confirmed first.
                            CardView cardView = (CardView) findViewById(R.id.cv4);
                            cardView.setVisibility(View.VISIBLE);

                            TextView tv = (TextView) findViewById(R.id.TextView_low_template); tv.setText("Нижний");
                            tv = (TextView) findViewById(R.id.TextView_hight_template); tv.setText("Верхний");
                            //Считываем порог терморегулятора
                            SharedPreferences ss = getSharedPreferences(objectPhone, MODE_PRIVATE);
                            String tH = "-";
                            String tL = "-";
                            // Stored values look like "Верхний порог:02:+25". The text after '+'
                            // becomes the field value and the current threshold, so "+25" gives
                            // 25. With no '+', indexOf returns -1 and the whole string is used.
                            if (inputNumber.equals("2")) {tH = ss.getString("Input2TempHight", "-"); tL = ss.getString("Input2TempLow", "-");}
                            if (inputNumber.equals("3")) {tH = ss.getString("Input3TempHight", "-"); tL = ss.getString("Input3TempLow", "-");}
                            if (inputNumber.equals("4")) {tH = ss.getString("Input4TempHight", "-"); tL = ss.getString("Input4TempLow", "-");}

                            if (!tH.equals("-")){
                                EditText editText = (EditText) findViewById(R.id.editText_hi_temp_set);
                                tH = tH.substring(tH.indexOf("+")+1);
                                editText.setText(tH);
                                editText.setSelection(editText.getText().length());
                                currentHighTemp = Integer.parseInt(tH);
                            }
                            if (!tL.equals("-")){
                                EditText editText = (EditText) findViewById(R.id.editText_low_temp_set);
                                tL = tL.substring(tL.indexOf("+")+1);
                                editText.setText(tL);
                                editText.setSelection(editText.getText().length());
                                currentLowTemp = Integer.parseInt(tL);
                            }
                        }
                    }
                }
                // Maps the current display name to its key. If it matches the selection, there is
                // nothing to send and the Set button is disabled; otherwise the Set button is
                // enabled and the template card is hidden.
                String receiptSms = "";
                if (inputType.equals("Интерфейсный")) receiptSms = "интерфейс";
                if (inputType.equals("Дискретный")) receiptSms = "вход";
                if (inputType.equals("Термодатчик")) receiptSms = "термодатчик";
                if(receiptSms.equals(inputTypeKeys[selectedIndex])){
                    Button buttonInputTypeSet = (Button) findViewById(R.id.button_input_type_set);
                    buttonInputTypeSet.setEnabled(false);
                    // The template card is offered only for types other than the interface type.
                    // Its checkbox is reset and its editor collapsed on every such selection.
                    if(!receiptSms.equals("интерфейс")){
                        CardView cardTemplate = (CardView) findViewById(R.id.cv5);
                        cardTemplate.setVisibility(View.VISIBLE);

                        CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_template_name); checkBox.setChecked(false);
                        LinearLayout linTemplate = (LinearLayout) findViewById(R.id.LinearLayout_template_name); linTemplate.setVisibility(View.GONE);
                    }
                } else{
                    Button buttonInputTypeSet = (Button) findViewById(R.id.button_input_type_set);
                    buttonInputTypeSet.setEnabled(true);
                    CardView cardTemplate = (CardView) findViewById(R.id.cv5);
                    // INVISIBLE hides the card but keeps its space in the layout.
                    cardTemplate.setVisibility(View.INVISIBLE);
                }


            }
            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });

        // Selects the spinner row for the current type. For inputs 2 to 4 Термодатчик is at index
        // 0, the same index Интерфейсный has for input 1.
        if (inputType.equals("Интерфейсный")) spinner.setSelection(0);
        if (inputType.equals("Дискретный")) spinner.setSelection(1);
        if (inputType.equals("Термодатчик")) spinner.setSelection(0);

        // rootView is the root view of this activity's window
        final View rootView = getWindow().getDecorView().getRootView();
        // Estimates whether the soft keyboard is shown from how much of the window is covered.
        ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // For a root view 2000 px high and a visible frame 1200 px high, heightDiff is
                // 800. That is at least 2000/4 = 500, so the keyboard counts as visible.
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                int minKeyboardHeight = rootView.getRootView().getHeight() / 4;
                if (heightDiff < minKeyboardHeight) {
                    keyboardVisible = false;
                    Log.i("ActivitySettingsInput", "Keyboard_visible = false");
                } else {
                    keyboardVisible = true;
                    Log.e("ActivitySettingsInput", "Keyboard_visible = true");
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * <h3>Выбор в меню</h3>
     * <p> При сохранении - вернет случившиеся изменения </p>
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds the same result and saves the same thresholds as onBackPressed, for any menu
        // item, before the item is handled.
        if (!changedInputType.equals("") || updateChecked || !highTemp.equals("") || !lowTemp.equals("")) {
            if (!highTemp.equals("") && inputType.equals("Термодатчик")){
                SharedPreferences ss = getSharedPreferences(objectPhone, MODE_PRIVATE);
                SharedPreferences.Editor ed = ss.edit();
                if (inputNumber.equals("2")) ed.putString("Input2TempHight", highTemp);
                if (inputNumber.equals("3")) ed.putString("Input3TempHight", highTemp);
                if (inputNumber.equals("4")) ed.putString("Input4TempHight", highTemp);
                ed.apply();
            }
            if (!lowTemp.equals("") && inputType.equals("Термодатчик")){
                SharedPreferences ss = getSharedPreferences(objectPhone, MODE_PRIVATE);
                SharedPreferences.Editor ed = ss.edit();
                if (inputNumber.equals("2")) ed.putString("Input2TempLow", lowTemp);
                if (inputNumber.equals("3")) ed.putString("Input3TempLow", lowTemp);
                if (inputNumber.equals("4")) ed.putString("Input4TempLow", lowTemp);
                ed.apply();
            }
            Intent intent = new Intent();
            intent.putExtra("MESSAGE_INPUT_NUMBER", inputNumber);
            intent.putExtra("MESSAGE_INPUT_CHANGE", changedInputType);
            intent.putExtra("MESSAGE_INPUT_UPDATE_CHEKED", updateChecked);
            intent.putExtra("MESSAGE_TEMP_HIGHT", highTemp);
            intent.putExtra("MESSAGE_TEMP_LOW", lowTemp);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        if(keyboardVisible){
            InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Log.w("ActivitySettingsInput","Keyboard close");
        }

        // Only the Up/Home item closes the screen here; other items go to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume: replies are handled only while the screen is in
        // the foreground, and an SMS arriving while it is paused is not seen here.
        unregisterReceiver(smsReceiver);
        Log.v("ActivitySettingsInput","unregisterReceiver");
    }

    @Override
    public void onResume(){
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // A high priority for the SMS_RECEIVED broadcast; requiring BROADCAST_SMS means only
        // senders holding that permission can reach this receiver.
        intentFilter.setPriority(999);
        registerReceiver(smsReceiver, intentFilter, android.Manifest.permission.BROADCAST_SMS, null);
        Log.v("ActivitySettingsInput","registerReceiver");
    }

}
