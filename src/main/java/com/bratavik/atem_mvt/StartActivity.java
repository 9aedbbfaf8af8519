/*
 * The start screen fills the address box from the stored settings. On Connect it stores the
 * trimmed address before opening the multiview, whose connection reads it from
 * app.settings.ipAddress.
 */
package com.bratavik.atem_mvt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bratavik.atem_mvt.demo.R;

/** Start screen: the switcher's address, then the multiview or the settings. */
public class StartActivity extends Activity {
    public atemMVT app;
    public EditText addressField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only while atemMVT is the application class.
        app = (atemMVT) getApplication();
        setContentView(R.layout.activity_start);
        addressField = findViewById(R.id.address);
        addressField.setText(app.settings.ipAddress);
    }

    public void connect(View v) {
        // Trimming drops stray spaces before InetAddress resolves the text.
        app.settings.ipAddress = addressField.getText().toString().trim();
        app.settings.save();
        startActivity(new Intent(this, MultiviewActivity.class));
    }

    public void openSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
