/*
 * Shows a title and text taken from the launching intent and reports the user's choice back as the
 * activity result. The update button sends the user to this app's store page and answers
 * RESULT_OK. The skip button appears only when the intent marks the update as not mandatory.
 */
package com.obvatia.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obvatia.android.R;
import com.obvatia.android.services.UpdateService;

/**
 * Asks the user to update the app. The update button opens the store page; skip (only when the
 * update is not mandatory) answers 2; back answers RESULT_CANCELED.
 */
public class UpdateActivity extends AppCompatActivity {

    public static final int RESULT_SKIP = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        Intent intent = getIntent();
        // A missing extra counts as mandatory, so the skip button stays hidden unless the caller
        // passes false explicitly.
        boolean mandatory = intent.getBooleanExtra(UpdateService.MANDATORY_KEY, true);
        ((TextView) findViewById(R.id.update_title)).setText(intent.getStringExtra(UpdateService.TITLE_KEY));
        ((TextView) findViewById(R.id.update_text)).setText(intent.getStringExtra(UpdateService.TEXT_KEY));

        findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The market scheme opens the store app; on a device with no app for it,
                    // startActivity throws and the store's web page is opened in a browser
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                // The result is OK as soon as the store is opened, whether or not the user goes on
                // to install the update.
                setResult(RESULT_OK);
                finish();
            }
        });

        View skip = findViewById(R.id.update_skip_button);
        // GONE rather than INVISIBLE, so a hidden skip button takes no room in the layout.
        skip.setVisibility(mandatory ? View.GONE : View.VISIBLE);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_SKIP);
                finish();
            }
        });
    }
}
