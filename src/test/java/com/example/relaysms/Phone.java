package com.example.relaysms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The phone around the app in tests: its start, screens, user input and the relay device's SMS. */
final class Phone {

    static final String DEVICE = "+79990000001";
    static final String DEVICE_2 = "+79990000002";
    static final String SINGLE_RELAY_STATUS = "Вх.1: ___\nВх.2: 23.5\nВх.3: _/_\nВх.4: ___\nРеле: ___";
    static final String MULTI_RELAY_STATUS = "00:00:00:05\nВх.2: ___\nВх.3: ___\nВх.4: ___\nРеле: _/_";

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, 0);
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.CALL_PHONE);
    }

    /** The user's answer to the permission dialog shown for this request, delivered as Android does. */
    static void answer(Activity activity, int requestCode, String permission, int result) {
        Intent answer = new Intent();
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission});
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, answer);
    }

    /** Devices as the app stores them: name, phone, name, phone, ... */
    static void saveDevices(String... namesAndPhones) {
        SharedPreferences.Editor editor = prefs("Obyekt").edit();
        editor.putInt("ObyektCounter", namesAndPhones.length / 2);
        for (int i = 0; i < namesAndPhones.length; i += 2) {
            editor.putString("ObyektName" + (i / 2 + 1), namesAndPhones[i]);
            editor.putString("ObyektNamePhone" + (i / 2 + 1), namesAndPhones[i + 1]);
        }
        editor.commit();
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(start, intent).setup().get();
    }

    /** A start with the privacy policy confirmed earlier: the launcher hands on to the main screen. */
    static MainActivity start() throws Exception {
        prefs("settings").edit().putString("PrivacyPoliceStatus", "confirm").putString("Version", "1.0")
                .putString("Build", "620").commit();
        return open(launch(), -1);
    }

    /** The main screen after the user asked the saved device "Дача" for its status and it replied. */
    static MainActivity afterStatus(String... reply) throws Exception {
        grantAll();
        saveDevices("Дача", DEVICE);
        MainActivity main = start();
        click(main, ru.elektroautomatika.relaysms.R.id.button2);
        sms(DEVICE, reply);
        return main;
    }

    /** Opens the screen that the caller started last, checking the request code it used. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity caller, int requestCode) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Class<T> screen = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        idle();
        return activity;
    }

    /** The user leaves the screen with Back; its result goes to the caller as Android hands it on. */
    static void back(Activity caller, Activity screen) {
        screen.onBackPressed();
        handBack(caller, screen);
    }

    /** The user leaves the screen with the action bar's Up arrow. */
    static void up(Activity caller, Activity screen) {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        handBack(caller, screen);
    }

    static void handBack(Activity caller, Activity screen) {
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Text typed into a field, which takes the focus first, as a tap on it does. */
    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view showing this text (or with it as its description), for views the code has no id for. */
    static View byText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no view shows " + text);
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The last SMS the app sent, as "destination: text", or null. */
    static String lastSms() {
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent =
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sent == null ? null : sent.getDestinationAddress() + ": " + sent.getText();
    }

    static void clearSms() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The relay device's SMS reaching the phone, as the phone's SMS service broadcasts it: one PDU a part. */
    static void sms(String from, String... parts) {
        shadowOf(app()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i], i + 1, parts.length);
        }
        intent.putExtra("pdus", pdus);
        app().sendBroadcast(intent);
        idle();
    }

    /** A GSM SMS-DELIVER PDU from an international number, its text in UCS-2; parts of one SMS get a header. */
    private static byte[] pdu(String from, String text, int part, int parts) {
        String digits = from.substring(1);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(parts > 1 ? 0x44 : 0x04); // SMS-DELIVER, no more messages to send, 0x40: user data header
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00}); // 26-12-17 10:00:00
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] header = parts > 1 ? new byte[] {0x05, 0x00, 0x03, 0x01, (byte) parts, (byte) part} : new byte[0];
        pdu.write(header.length + body.length);
        pdu.writeBytes(header); // concatenated SMS: reference 1, part of parts
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    /** How many receivers the app has registered for this action. */
    static long receivers(String action) {
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(action)).count();
    }

    /** The platform's SMS stack reporting that the last SMS was sent and delivered. */
    static void sentAndDelivered() {
        app().sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
        app().sendOrderedBroadcast(new Intent("SMS_DELIVERED"), null, null, null, Activity.RESULT_OK, null,
                null);
        idle();
    }
}
