/*
 * Gate screen that must be accepted before MainActivity is opened. The accept button is enabled
 * only while both checkboxes are ticked, and accepting stores "confirm" plus the version and build
 * split from version_name in the "settings" preferences. On creation, a missing status, or a
 * stored version or build that differs from the current one, shows the screen again, while a
 * stored "confirm" with matching values goes straight to MainActivity. onRestart finishes this
 * activity once the terms are confirmed, so coming back to it closes it. The remaining lifecycle
 * overrides only log.
 */
package com.example.relaysms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import ru.elektroautomatika.relaysms.R;

@SuppressWarnings("deprecation")
public class PrivacyPolice extends AppCompatActivity {

	/**
	 * Split at the last dot into version "1.0" and build "620". Changing either one makes onCreate
	 * show the screen again after an earlier confirm.
	 */
	private static final String version_name = "1.0.620";

	public void checkBoxClickPoliceOk(View v) {
		// Enables the accept button only while this box and checkBox_re_ok are both ticked; the
		// single & evaluates both sides.
		if (((CheckBox) v).isChecked() & ((CheckBox) findViewById(R.id.checkBox_re_ok)).isChecked()) {
			((Button) findViewById(R.id.button_police_ok)).setEnabled(true);
		} else {
			((Button) findViewById(R.id.button_police_ok)).setEnabled(false);
		}
	}

	/**
	 * Same rule from the other box: both boxes must be ticked for the accept button to be enabled.
	 */
	public void checkBoxClickREOk(View v) {
		if (((CheckBox) v).isChecked() & ((CheckBox) findViewById(R.id.checkBox_police_ok)).isChecked()) {
			((Button) findViewById(R.id.button_police_ok)).setEnabled(true);
		} else {
			((Button) findViewById(R.id.button_police_ok)).setEnabled(false);
		}
	}

	/**
	 * Handler for tapping the text next to checkBox_re_ok. It flips that box, then applies the
	 * same both-ticked rule to the accept button.
	 */
	public void checkBoxClickRE_text_Ok(View v) {
		CheckBox check_Box_RE_ok = (CheckBox) findViewById(R.id.checkBox_re_ok);
		if (check_Box_RE_ok.isChecked()) {
			check_Box_RE_ok.setChecked(false);
		} else {
			check_Box_RE_ok.setChecked(true);
		}
		boolean EqualsPoliceOk = ((CheckBox) findViewById(R.id.checkBox_police_ok)).isChecked();
		if (check_Box_RE_ok.isChecked() & EqualsPoliceOk) {
			((Button) findViewById(R.id.button_police_ok)).setEnabled(true);
		} else {
			((Button) findViewById(R.id.button_police_ok)).setEnabled(false);
		}

	}

	public void clickPoliceCancel(View v) {
		finish();
	}

	/**
	 * The status is applied once on its own and again together with the version and build. All
	 * three keys live in the "settings" file that onCreate and onRestart read.
	 */
	public void clickPoliceOk(View v) {
		SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("PrivacyPoliceStatus", "confirm");
		editor.apply();
		String Version = version_name.substring(0, version_name.lastIndexOf("."));
		String Build = version_name.substring(version_name.lastIndexOf(".") + 1);
		editor.putString("Version", Version);
		editor.putString("Build", Build);
		editor.apply();
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
		String PrivacyPoliceStatus = sharedPref.getString("PrivacyPoliceStatus", "-");
		String Version = version_name.substring(0, version_name.lastIndexOf("."));
		String Build = version_name.substring(version_name.lastIndexOf(".") + 1);
		String Version_s = sharedPref.getString("Version", "-");
		String Build_s = sharedPref.getString("Build", "-");
		// Either condition (never confirmed, or confirmed under another version or build) shows
		// the screen with the button disabled until both boxes are ticked.
		if ((PrivacyPoliceStatus.equals("-")) 
				|| (!Version_s.equals(Version)) || (!Build_s.equals(Build))) {
			setContentView(R.layout.activity_privacy_police);
			setTitle(getString(R.string.activity_police));
			((Button) findViewById(R.id.button_police_ok)).setEnabled(false);
			return;
		} 
		// Reached only with "confirm" and matching version and build. MainActivity is started, and
		// this activity, left without a layout, is finished later by onRestart.
		if (PrivacyPoliceStatus.equals("confirm")) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			return;
		}
		// Reached only when the stored status is neither "-" nor "confirm"; the screen is shown as
		// on a first run.
		setContentView(R.layout.activity_privacy_police);
		setTitle(getString(R.string.activity_police));
		((Button) findViewById(R.id.button_police_ok)).setEnabled(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("PrivacyPolice", "onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("PrivacyPolice", "onPause");
	}

	@Override
	protected void onRestart() {
		// Once the terms are confirmed, coming back to this activity, for example with back from
		// MainActivity, finishes it instead of showing it.
		SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
		String PrivacyPoliceStatus_on_resart = sharedPref.getString("PrivacyPoliceStatus", "-");
		if (PrivacyPoliceStatus_on_resart.equals("confirm")) {
			finish();
		}
		super.onRestart();
		Log.d("PrivacyPolice", "onRestart");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("PrivacyPolice", "onRestoreInstanceState");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("PrivacyPolice", "onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("PrivacyPolice", "onSaveInstanceState");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("PrivacyPolice", "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("PrivacyPolice", "onStop");
	}
}
