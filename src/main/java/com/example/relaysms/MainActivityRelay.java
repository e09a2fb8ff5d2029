/*
 * Screen for one relay: it texts an on, off or timed command to the controlled phone number and
 * shows the send status, the delivery status and the reply. Each command goes through sendCommand,
 * which swaps in a fresh pair of status receivers, and then resetStatusViews, which sets
 * commandState to 2 so that those receivers and smsReceiver start updating the views. smsReceiver
 * is registered only between onResume and onPause and reads replies from phoneNumber to track
 * isRelayOn. isRelayOn is returned with the relay number to the calling activity on back or up
 * navigation. A layout listener keeps keyboardVisible current so that handlers can hide the soft
 * keyboard.
 */
package com.example.relaysms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import a.a.a.b;
import ru.elektroautomatika.relaysms.R;

@SuppressWarnings("deprecation")
public class MainActivityRelay extends AppCompatActivity {

	private static final String TAG_MainActivityRelay = "MainActivityRelay";

	/**
	 * Relay number as a decimal string, replaced in onCreate by the NUMBER_OUTPUT extra. It is
	 * parsed with Integer.parseInt when commands are built, and it forms part of the stored-name
	 * key and of the result sent back.
	 */
	private String relayNumber = "1";
	private String phoneNumber = "";
	/**
	 * Starts at 0 and becomes 2 once the first command is sent, through resetStatusViews, and
	 * stays 2 after that. The reply and status receivers update the views only at 2, so anything
	 * that arrives before a command is ignored.
	 */
	private int commandState = 0;
	private String sentStatus = "";
	private String deliveryStatus = "";
	/**
	 * Relay state returned to the caller. onCreate starts it as the inverse of CHECKED_OUTPUT, and
	 * afterwards only a reply SMS changes it.
	 */
	private boolean isRelayOn;
	/**
	 * Kept current by the global layout listener set up in onCreate. Handlers read it before
	 * hiding the keyboard through the window of the focused view.
	 */
	private boolean keyboardVisible;
	private boolean initialChecked = false;
	/**
	 * From the PERMISSIONS_SMS extra, default false. It decides only whether the send button is
	 * enabled.
	 */
	private boolean smsPermission = false;

	/**
	 * Reads incoming texts while the activity is resumed and treats one from phoneNumber as the
	 * reply to the last command. It shows the text, hides the progress bar and updates isRelayOn.
	 */
	BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String str = "";
				String number = "";
				String sms = "";
				// The platform puts the raw PDUs of one message, which may have several parts,
				// under the "pdus" extra.
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] messages = new SmsMessage[pdus.length];
				// For a multi-part message, number is the sender of the last part and sms joins
				// the parts.
				for (int i = 0; i < messages.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					str += "SMS from " + messages[i].getOriginatingAddress();
					str += " :";
					str += messages[i].getMessageBody();
					number = messages[i].getOriginatingAddress();
					sms += messages[i].getMessageBody();
				}

				// The sender address must equal phoneNumber as the exact same string, so the same
				// number written in another format does not match.
				if (number.equals(phoneNumber) && commandState == 2) {
					TextView TextView_relay_1_On_Off_get_sms = (TextView) findViewById(
							R.id.TextView_relay_1_On_Off_get_sms);
					TextView_relay_1_On_Off_get_sms.setText(sms);
					CircularProgressBar circularProgressbar_relay_1_on_off = (CircularProgressBar) findViewById(
							R.id.circularProgressbar_relay_1_on_off);
					circularProgressbar_relay_1_on_off.setVisibility(View.INVISIBLE);
					// A reply containing "откл" also turns the switch off and hides and unchecks
					// the timer controls, the same way Click_switch_relay_1_on_off handles a
					// manual switch-off.
					if (sms.contains("откл")) {
						Switch Switch1 = (Switch) findViewById(
								R.id.switch_relay_1_on_off);
						Switch1.setChecked(false);
						CheckBox CheckBox_relay_1_tiemer = (CheckBox) findViewById(
								R.id.CheckBox_relay_1_tiemer);
						CheckBox_relay_1_tiemer.setVisibility(View.INVISIBLE);
						CheckBox_relay_1_tiemer.setChecked(false);
						LinearLayout LinearLayoutRelay_tiemer_1_min_s = (LinearLayout) findViewById(
								R.id.LinearLayoutRelay_tiemer_1_min_s);
						LinearLayoutRelay_tiemer_1_min_s
								.setVisibility(View.INVISIBLE);
						isRelayOn = false;
					}
					// This test runs after the "откл" test, so a text containing both substrings
					// leaves isRelayOn true. This branch does not touch the switch.
					if (sms.contains("вкл")) {
						isRelayOn = true;
					}
				}
			}
		}
	};

	/**
	 * Status receivers of the last command. Both are assigned together in sendCommand, so a
	 * non-null sentReceiver means both are registered.
	 */
	private BroadcastReceiver sentReceiver;
	private BroadcastReceiver deliveredReceiver;

	/** Unregisters the status receivers of the last command sent, if there was one. */
	private void unregisterStatusReceivers() {
		if (sentReceiver != null) {
			unregisterReceiver(sentReceiver);
			unregisterReceiver(deliveredReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		// The status receivers stay registered through onPause, until the next command replaces
		// them or this call removes them.
		unregisterStatusReceivers();
		super.onDestroy();
	}

	/**
	 * Sends one SMS and shows its send and delivery results in the two status views. The results
	 * arrive through the SMS_SENT and SMS_DELIVERED broadcasts, to the one pair of receivers that
	 * each command registers in place of the last.
	 */
	private void sendCommand(String phoneNumber_up, final String command) {
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				"SMS_SENT"), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent("SMS_DELIVERED"), 0);
		// The previous pair is unregistered before a new one is registered, so a second command
		// does not leave the first pair behind.
		unregisterStatusReceivers();
		registerReceiver(sentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context _context, Intent _intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					sentStatus = "СМС отправлено";
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					sentStatus = "Null PDU";
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					sentStatus = "Радиомодуль выключен";
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					sentStatus = "Нет обслуживания";
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					sentStatus = "Сбой отправки";
					break;
				// Any other result code leaves sentStatus as it was, so the view then shows the
				// text from an earlier command, or the empty initial value.
				default:
					break;
				}
				if (commandState == 2) {
					TextView TextView_relay_1_set_status1_sms = (TextView) findViewById(
							R.id.TextView_relay_1_set_status1_sms);
					TextView_relay_1_set_status1_sms.setText(sentStatus);
				}
			}

		}, new IntentFilter("SMS_SENT"));

		registerReceiver(deliveredReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context _context, Intent _intent) {
				// Only OK and CANCELED are mapped; any other code keeps the previous
				// deliveryStatus text.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					deliveryStatus = "СМС доставлено";
					break;
				case Activity.RESULT_CANCELED:
					deliveryStatus = "СМС не доставлено";
					break;
				}

				if (commandState == 2) {
					TextView TextView_relay_1_set_status2_sms = (TextView) findViewById(
							R.id.TextView_relay_1_set_status2_sms);
					TextView_relay_1_set_status2_sms.setText(deliveryStatus);
				}

			}
		}, new IntentFilter("SMS_DELIVERED"));
		SmsManager sms = SmsManager.getDefault();
		// A null service-centre address leaves the choice to the platform default. Each
		// PendingIntent fires its broadcast to the matching receiver registered above.
		sms.sendTextMessage(phoneNumber_up, null, command, sentPI, deliveredPI);
	}
	
	/**
	 * Called right after each sendCommand: it arms the receivers by setting commandState to 2 and
	 * blanks the reply view and both status views. Status broadcasts are delivered on the main
	 * thread after the click handler returns, so this clearing does not wipe them.
	 */
	private void resetStatusViews() {
		commandState = 2;
		TextView TextView_relay_1_On_Off_get_sms = (TextView) findViewById(
				R.id.TextView_relay_1_On_Off_get_sms);
		TextView_relay_1_On_Off_get_sms.setText("");
		TextView TextView_relay_1_set_status1_sms = (TextView) findViewById(
				R.id.TextView_relay_1_set_status1_sms);
		TextView_relay_1_set_status1_sms.setText("");
		TextView TextView_relay_1_set_status2_sms = (TextView) findViewById(
				R.id.TextView_relay_1_set_status2_sms);
		TextView_relay_1_set_status2_sms.setText("");
	}

	/**
	 * Saves the name typed for this relay and puts it in the title, for example "<output label> 3:
	 * Pump" for relay 3. A name shorter than two characters is refused with a message. The
	 * two-character minimum also means a saved name can never be "-", which onCreate treats as no
	 * name.
	 */
	public void ButtonRelayNameSet(View view) {
		EditText editText_relay_name = (EditText) findViewById(
				R.id.editText_relay_name);
		String relayName = editText_relay_name.getText().toString();
		if (relayName.length() > 1) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The button's window: a stored name is filled in, so no field need hold the focus.
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// Names are stored per controlled phone number, under the key "RelayNameNumber" plus
			// the relay number.
			SharedPreferences sharedPref = getSharedPreferences(phoneNumber, MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("RelayNameNumber" + relayNumber, relayName);
			editor.apply();
			setTitle(getString(R.string.activity_relay_output_name) + " "
						+ relayNumber + ": " + relayName);
		} else {
			b.a(getApplicationContext(), "Введите название реле!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the minutes-and-seconds panel while the timer box is checked. Unchecking first hides
	 * the keyboard if it is up, then hides the panel with INVISIBLE, which keeps the panel's space
	 * in the layout.
	 */
	public void CheckBoxRelayTiemer_1(View v) {
		boolean checked = ((CheckBox) v).isChecked();
		if (checked) {
			LinearLayout LinearLayoutRelay_tiemer_1_min_s = (LinearLayout) findViewById(
					R.id.LinearLayoutRelay_tiemer_1_min_s);
			LinearLayoutRelay_tiemer_1_min_s.setVisibility(View.VISIBLE);
		} else {
			if (keyboardVisible) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				Log.w(TAG_MainActivityRelay, "Keyboard close");
			}
			LinearLayout LinearLayoutRelay_tiemer_1_min_s = (LinearLayout) findViewById(
					R.id.LinearLayoutRelay_tiemer_1_min_s);
			LinearLayoutRelay_tiemer_1_min_s.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same pattern for the name panel, but it is hidden with GONE, so its space is freed and the
	 * views below it move up.
	 */
	public void ClickCheckBoxRelayName(View v) {
		boolean checked = ((CheckBox) v).isChecked();
		if (checked) {
			LinearLayout LinearLayout_relay_name = (LinearLayout) findViewById(
					R.id.LinearLayout_relay_name);
			LinearLayout_relay_name.setVisibility(View.VISIBLE);
		} else {
			if (keyboardVisible) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				Log.w(TAG_MainActivityRelay, "Keyboard close");
			}
			LinearLayout LinearLayout_relay_name = (LinearLayout) findViewById(
					R.id.LinearLayout_relay_name);
			LinearLayout_relay_name.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds and sends the command for the current switch state. Off sends the "откл" text, on
	 * sends the "вкл" text, and on with the timer box checked sends a timed command for relay 01.
	 * Each sent command then clears the status views and shows the progress bar, which smsReceiver
	 * hides when the reply arrives.
	 */
	public void Click_set_relay_1_on_off(View v) {
		Switch Switch1 = (Switch) findViewById(R.id.switch_relay_1_on_off);
		CheckBox CheckBox_relay_1_tiemer = (CheckBox) findViewById(
				R.id.CheckBox_relay_1_tiemer);
		EditText editText_relay_tiemer_1_min = (EditText) findViewById(
				R.id.editText_relay_tiemer_1_min);
		EditText editText_relay_tiemer_1_s = (EditText) findViewById(
				R.id.editText_relay_tiemer_1_s);
		String relay_1_On_Off = "";
		if (Switch1.isChecked()) {
			if (CheckBox_relay_1_tiemer.isChecked()) {
				String relay_1_min = editText_relay_tiemer_1_min.getText()
						.toString();
				String relay_1_s = editText_relay_tiemer_1_s.getText()
						.toString();
				// Empty fields count as 0, so the user can give only minutes or only seconds.
				if (relay_1_min.equals("")) {
					relay_1_min = "0";
				}
				if (relay_1_s.equals("")) {
					relay_1_s = "0";
				}
				int int_relay_1_min = Integer.parseInt(relay_1_min);
				int int_relay_1_s = Integer.parseInt(relay_1_s);
				// Total seconds is minutes * 60 + seconds. A total of zero asks for a time, and up
				// to 10000 is sent in seconds. Example: 2 min 30 s gives 150 and the text
				// "Реле:01:сек:150".
				if ((int_relay_1_min * 60 + int_relay_1_s) != 0) {
					if ((int_relay_1_min * 60 + int_relay_1_s) < 10001) {
						// The timer command always names relay 01; onCreate and
						// Click_switch_relay_1_on_off make the timer box visible only for relay 1.
						relay_1_On_Off = "Реле:01:сек:"
								+ String.valueOf(int_relay_1_min * 60
										+ int_relay_1_s);
						sendCommand(phoneNumber, relay_1_On_Off);
						resetStatusViews();
						CircularProgressBar circularProgressbar_relay_1_on_off = (CircularProgressBar) findViewById(
								R.id.circularProgressbar_relay_1_on_off);
						circularProgressbar_relay_1_on_off
								.setVisibility(View.VISIBLE);
					} else {
						// Above 10000 s the time is sent in whole minutes instead. The exception
						// is a seconds field over 59 on its own, which only shows a message; over
						// 10000 it gets a message of its own.
						if (int_relay_1_s > 10000) {
							b.a(
									getApplicationContext(),
									"Используйте минтуы для времён более 10000с!",
									Toast.LENGTH_SHORT).show();
						} else {
							if (int_relay_1_s > 59) {
								b.a(
										getApplicationContext(),
										"Введите секунды меньше 60 с!",
										Toast.LENGTH_SHORT).show();
							}
							// 30 seconds or more round the minutes up
							if (int_relay_1_s >= 30) {
								// Example: 170 min 40 s is 10240 s, too long to send in seconds,
								// so the minutes become 171 and the text is "Реле:01:мин:171".
								int_relay_1_min++;
							}
							// A seconds value over 59 stops here after its message, even though
							// the minutes may already have been increased.
							if (int_relay_1_s <= 59) {
								// The limit is checked after rounding, so 1000 min 30 s becomes
								// 1001 and is refused.
								if (int_relay_1_min < 1001) {
									relay_1_On_Off = "Реле:01:мин:"
											+ String.valueOf(int_relay_1_min);
									sendCommand(phoneNumber,
											relay_1_On_Off);
									resetStatusViews();
									CircularProgressBar circularProgressbar_relay_1_on_off = (CircularProgressBar) findViewById(
											R.id.circularProgressbar_relay_1_on_off);
									circularProgressbar_relay_1_on_off
											.setVisibility(View.VISIBLE);
								} else {
									b.a(getApplicationContext(),
													"Введите минтуты меньше 1000 м!",
													Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				} else {
					b.a(
							getApplicationContext(),
							"Введите время таймера!", Toast.LENGTH_SHORT).show();
				}
				// The button's window: with the fields left empty no view holds the focus.
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				String relayNumberS = relayNumber;
				// Relay numbers up to 9 get a leading zero, so relay 3 sends "Реле:03:вкл" while
				// relay 12 stays "12".
				if (Integer.parseInt(relayNumber) <= 9) {
					relayNumberS = "0" + relayNumber;
				}
				relay_1_On_Off = "Реле:" + relayNumberS + ":вкл";
				sendCommand(phoneNumber, relay_1_On_Off);
				resetStatusViews();
				CircularProgressBar circularProgressbar_relay_1_on_off = (CircularProgressBar) findViewById(
						R.id.circularProgressbar_relay_1_on_off);
				circularProgressbar_relay_1_on_off
						.setVisibility(View.VISIBLE);
			}
		} else {
			String relayNumberS = relayNumber;
			// Same two-digit padding as the on branch, for example "Реле:03:откл".
			if (Integer.parseInt(relayNumber) <= 9) {
				relayNumberS = "0" + relayNumber;
			}
			relay_1_On_Off = "Реле:" + relayNumberS + ":откл";
			sendCommand(phoneNumber, relay_1_On_Off);
			resetStatusViews();
			CircularProgressBar circularProgressbar_relay_1_on_off = (CircularProgressBar) findViewById(
					R.id.circularProgressbar_relay_1_on_off);
			circularProgressbar_relay_1_on_off.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs when the switch is toggled and only adjusts the timer controls; nothing is sent until
	 * the send button is pressed. Turning on shows an unchecked timer box, for relay 1 only.
	 * Turning off hides the keyboard if it is up, then unchecks and hides both the box and its
	 * panel.
	 */
	public void Click_switch_relay_1_on_off(View v) {
		boolean checked = ((Switch) v).isChecked();
		if (checked) {
			CheckBox CheckBox_relay_1_tiemer = (CheckBox) findViewById(
					R.id.CheckBox_relay_1_tiemer);
			if (Integer.parseInt(relayNumber) == 1) {
				CheckBox_relay_1_tiemer.setVisibility(View.VISIBLE);
				CheckBox_relay_1_tiemer.setChecked(false);
			}
		} else {
			if (keyboardVisible) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				Log.w(TAG_MainActivityRelay, "Keyboard close");
			}
			CheckBox CheckBox_relay_1_tiemer = (CheckBox) findViewById(
					R.id.CheckBox_relay_1_tiemer);
			CheckBox_relay_1_tiemer.setChecked(false);
			LinearLayout LinearLayoutRelay_tiemer_1_min_s = (LinearLayout) findViewById(
					R.id.LinearLayoutRelay_tiemer_1_min_s);
			LinearLayoutRelay_tiemer_1_min_s.setVisibility(View.INVISIBLE);
			CheckBox_relay_1_tiemer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hands the relay number and isRelayOn back to the caller as RESULT_OK, with the same extras
	 * that onOptionsItemSelected sets.
	 */
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("MESSAGE_RELAY_UPDATE_NUMBER",
				relayNumber);
		returnIntent.putExtra(
				"MESSAGE_RELAY_UPDATE_CHEKED", isRelayOn);
		setResult(RESULT_OK, returnIntent);
		finish();
		super.onBackPressed();
		return;
	}

	/**
	 * Reads the relay number, its initial state, the phone number and the SMS permission flag from
	 * the launching intent. It then restores a saved name from that phone number's preferences
	 * file and sets up the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_relay);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		relayNumber = intent.getStringExtra("NUMBER_OUTPUT");
		// Defaults to true when the extra is missing; the switch starts in this state.
		initialChecked = intent.getBooleanExtra("CHECKED_OUTPUT", true);
		phoneNumber = intent.getStringExtra("PHONE_OBYEKT");
		smsPermission = intent.getBooleanExtra("PERMISSIONS_SMS", false);
		// Same file and key as ButtonRelayNameSet; the default "-" means no name is stored.
		SharedPreferences sharedPref = getSharedPreferences(phoneNumber, MODE_PRIVATE);
		String relayName = sharedPref.getString("RelayNameNumber" + relayNumber, "-");
		if (relayName.equals("-")) {
			setTitle(getString(R.string.activity_relay_output_name)
					+ " " + relayNumber);
		} else {
			setTitle(getString(R.string.activity_relay_output_name) + " " 
						+ relayNumber + ": " + relayName);
			EditText editText_relay_name = (EditText) findViewById(R.id.editText_relay_name);
			editText_relay_name.setText(relayName);
		}
		Switch Switch1 = (Switch) findViewById(R.id.switch_relay_1_on_off);
		Switch1.setChecked(initialChecked);
		if (!initialChecked) {
			CheckBox CheckBox_relay_1_tiemer = (CheckBox) findViewById(R.id.CheckBox_relay_1_tiemer);
			CheckBox_relay_1_tiemer.setVisibility(View.INVISIBLE);
			LinearLayout LinearLayoutRelay_tiemer_1_min_s = (LinearLayout) findViewById(R.id.LinearLayoutRelay_tiemer_1_min_s);
			LinearLayoutRelay_tiemer_1_min_s.setVisibility(View.INVISIBLE);
		}
		// For any relay other than "1" the timer controls are set GONE and take no space; timed
		// commands are built only for relay 01.
		if (!relayNumber.equals("1")) {
			CheckBox CheckBox_relay_1_tiemer = (CheckBox) findViewById(R.id.CheckBox_relay_1_tiemer);
			CheckBox_relay_1_tiemer.setVisibility(View.GONE);
			LinearLayout LinearLayoutRelay_tiemer_1_min_s = (LinearLayout) findViewById(R.id.LinearLayoutRelay_tiemer_1_min_s);
			LinearLayoutRelay_tiemer_1_min_s.setVisibility(View.GONE);
		}
		// This runs for every relay, so the panel ends INVISIBLE even where it was just set GONE;
		// the timer box keeps its own setting.
		LinearLayout LinearLayoutRelay_tiemer_1_min_s = (LinearLayout) findViewById(R.id.LinearLayoutRelay_tiemer_1_min_s);
		LinearLayoutRelay_tiemer_1_min_s.setVisibility(View.INVISIBLE);
		isRelayOn = !initialChecked;
		Button button_relay_1_On = (Button) findViewById(R.id.button_relay_1_On);
		// Without SMS permission the send button stays disabled, so Click_set_relay_1_on_off
		// cannot be triggered from it.
		if (smsPermission) {
			button_relay_1_On.setEnabled(true);
		} else {
			button_relay_1_On.setEnabled(false);
			b.c(getApplicationContext(), "Нет разрешения на работу с СМС!",
					Toast.LENGTH_LONG).show();
		}
		
		final View rootView = getWindow().getDecorView().getRootView();

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();

						rootView.getWindowVisibleDisplayFrame(r);
						// heightDiff is the root height minus the visible frame height, and a
						// difference of a quarter of the root height or more counts as the
						// keyboard being up. Example: a root of 1920 px and a visible frame of
						// 1000 px give 920 ≥ 480, so visible; a frame of 1800 px gives 120, so
						// hidden.
						int heightDiff = rootView.getRootView().getHeight()
								- (r.bottom - r.top);
						if (heightDiff < rootView.getRootView().getHeight() / 4) {
							/**
							 * we know by `r` and `heightDiff` that the keyboard
							 * is not on the screen
							 */
							keyboardVisible = false;
							Log.i(TAG_MainActivityRelay,
									"Keyboard_visible = false");
						} else {
							/**
							 * we know by `r` and `heightDiff` that the keyboard
							 * is on the screen
							 */
							keyboardVisible = true;
							Log.e(TAG_MainActivityRelay,
									"Keyboard_visible = true");
						}
					}
				});

	}

	/**
	 * Sets the same result as onBackPressed for any menu item, but only the home (up) item
	 * finishes the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("MESSAGE_RELAY_UPDATE_NUMBER",
				relayNumber);
		returnIntent.putExtra(
				"MESSAGE_RELAY_UPDATE_CHEKED", isRelayOn);
		setResult(RESULT_OK, returnIntent);
		if (keyboardVisible) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			Log.w(TAG_MainActivityRelay, "Keyboard close");
		}
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Log.v(TAG_MainActivityRelay, "finish");
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Paired with onResume, so replies are read only while this screen is in the foreground. The
	 * status receivers are not touched here.
	 */
	@Override
	public void onPause() {
		Log.v(TAG_MainActivityRelay, "unregisterReceiver");
		unregisterReceiver(this.smsReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Priority 999 orders this receiver among the other SMS_RECEIVED receivers. The
		// BROADCAST_SMS permission accepts the broadcast only from a sender that holds that
		// permission.
		intentFilter.setPriority(999);
		registerReceiver(this.smsReceiver, intentFilter,
				android.Manifest.permission.BROADCAST_SMS, null);
		Log.v(TAG_MainActivityRelay, "registerReceiver");
	}
}
