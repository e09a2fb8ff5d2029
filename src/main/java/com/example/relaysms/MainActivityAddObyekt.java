/*
 * Collects a name and a phone number for a new relay, rejects empty, short or already used
 * entries, and returns the accepted pair to the starting activity as its result. onCreate replaces
 * the empty lists with the existing names and phones sent by the caller, and clickAdd checks new
 * entries against them. A global layout listener keeps keyboardVisible current, and clickAdd and
 * the up arrow read that flag to hide the keyboard before leaving. Back and up both report
 * RESULT_CANCELED, so only a successful add returns RESULT_OK.
 */
package com.example.relaysms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import ru.elektroautomatika.relaysms.R;

public class MainActivityAddObyekt extends AppCompatActivity {

    /**
     * These lists hold the relays already known to the caller and are the only source for the
     * duplicate checks in clickAdd.
     */
    private ArrayList<String> obyektPhones = new ArrayList<String>();
    private ArrayList<String> obyektNames = new ArrayList<String>();
    /**
     * Written only by the layout listener registered in onCreate, so it stays false until the
     * first layout pass.
     */
    private boolean keyboardVisible;

    public void clickAdd(View view) {
        String name = ((EditText) findViewById(R.id.nameBox)).getText().toString();
        String phone = ((EditText) findViewById(R.id.editText_obyekt_phone)).getText().toString();
        // Warnings appear when the name is empty or the phone has fewer than ten characters, as
        // the bare "+7" prefix has; otherwise the duplicate checks follow.
        if (name.length() == 0 || (phone.length()) < 10)
        {
            if (name.length() == 0) {
                a.a.a.b.a(getApplicationContext(), "Введите название объекта!", Toast.LENGTH_SHORT).show();

            }
            if (phone.length() < 10) {
                a.a.a.b.a(getApplicationContext(), "Введите телефон!", Toast.LENGTH_SHORT).show();

            }
        } else {
            // The two duplicate checks are independent, so a name and a phone that both clash
            // produce both warnings, and either clash blocks the add further down.
            if (obyektNames.contains(name)){
               a.a.a.b.a(getApplicationContext(), "Такое Название Реле уже есть! \n Введите другое Название", Toast.LENGTH_SHORT).show();
            }
            if (obyektPhones.contains(phone)){
                a.a.a.b.a(getApplicationContext(), "Такой Телефон Реле уже есть! \n Введите другой Телефон Реле", Toast.LENGTH_SHORT).show();
            }

            // The keyboard is hidden once the length checks pass, even when a duplicate keeps the
            // screen open.
            if (keyboardVisible) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                Log.w("MainActivityAddObyekt", "Keyboard close");
            }
            // Both lists are checked again, so the result is set and the screen closed only when
            // neither the name nor the phone is already taken.
            if (!obyektNames.contains(name) && !obyektPhones.contains(phone)) {
                Intent intent = new Intent();
                intent.putExtra("MESSAGE_OBYEKT_NAME", name);
                intent.putExtra("MESSAGE_OBYEKT_PHONE", phone);
                // The caller reads the new name and phone under these two extra keys.
                setResult(RESULT_OK, intent);
                a.a.a.b.b(getApplicationContext(), "Реле " + name + " добавлено", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The cancelled result tells the caller that no relay was added.
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_add_obyekt);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The caller must put both lists under these two keys, because getStringArrayListExtra
        // returns null for an absent key and the contains calls in clickAdd would then fail.
        obyektNames = intent.getStringArrayListExtra("OBYEKT_NAMES");
        obyektPhones = intent.getStringArrayListExtra("OBYEKT_NAMES_PHONE");

        final View rootView = getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public final void onGlobalLayout()
            {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);

                // A visible frame shrunk by at least a quarter of the screen means the soft keyboard is shown
                int heightDiff = rootView.getRootView().getHeight() - (rect.bottom - rect.top);
                // With a 2000-pixel root view the threshold is 500, so a visible frame of 1100
                // pixels (difference 900) counts as keyboard shown, while one of 1900 pixels
                // (difference 100) counts as hidden.
                if (heightDiff < rootView.getRootView().getHeight() / 4) {
                    keyboardVisible =false;    Log.i("MainActivityAddObyekt", "Keyboard_visible = false");
                } else {
                    keyboardVisible = true; Log.d("MainActivityAddObyekt", "Keyboard_visible = true");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The result is set before the item is checked, so every item, handled or not, leaves
        // RESULT_CANCELED in place.
        setResult(Activity.RESULT_CANCELED);

        if (keyboardVisible) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Log.w("MainActivityAddObyekt", "Keyboard close");
        }

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
