/*
 * Shows an about screen that splits a fixed version string into a version and a build number for a
 * text view, and opens web pages through view intents when the icons or the link are clicked. The
 * Ok button and the action bar's up arrow both leave the screen.
 */
package com.example.relaysms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.elektroautomatika.relaysms.R;

public class ActivityAbout extends AppCompatActivity {

    public void clickOk(View v) {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String versionName = "1.0.620";

        // The last dot divides the string: for "1.0.620", version becomes "1.0" and build becomes
        // "620", so the text view reads the version followed by build 620.
        String version = versionName.substring(0, versionName.lastIndexOf("."));
        String build = versionName.substring(versionName.lastIndexOf(".") + 1);

        TextView textView_version = (TextView) findViewById(R.id.textView_version);
        textView_version.setText("Версия " + version + " (сборка " + build + ")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow enabled in onCreate arrives under the platform home id, and finishing
            // returns to the previous screen; any other item is passed to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void clickIcon(View view) {
        // ACTION_VIEW with a web address lets the system choose an app to show it; clickIcon and
        // clickLinck open the same page, and clickIcon2 opens a catalog page.
        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("http://relay-maker.example/"));
        startActivity(openUrl);
    }

    public void clickLinck(View view) {
        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("http://relay-maker.example/"));
        startActivity(openUrl);
    }

    public void clickIcon2(View view) {
        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("http://relay-maker.example/catalog/smart-home/gsm-relay"));
        startActivity(openUrl);
    }
}
