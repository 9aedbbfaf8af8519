/*
 * An Android settings screen that copies the application object's current settings into spinners
 * and radio buttons, then writes the user's choices back to that object. onCreate binds every
 * widget field and sets its starting value from app.settings, app.multiviewerIndex, app.positions
 * and the app.atem state. The two button handlers depend on those fields being bound first.
 * applySettings turns spinner positions and checked buttons back into app fields, sets
 * app.settingsChanged and finishes. closeSettings clears that flag and finishes without writing
 * anything.
 */
package com.bratavik.atem_mvt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.bratavik.atem_mvt.demo.R;

import java.util.List;

/**
 * Holds no state of its own beyond widget references, and the app reference set in onCreate; every
 * setting lives in the shared application object.
 */
public class SettingsActivity extends Activity {
    public atemMVT app;
    /**
     * Slot spinners 1 to 8 edit multiview windows 2 to 9, in that order, and all share one label
     * adapter.
     */
    public Spinner spinnerSlot1, spinnerSlot2, spinnerSlot3, spinnerSlot4, spinnerSlot5, spinnerSlot6, spinnerSlot7, spinnerSlot8;
    public Spinner spinnerTransitionOnPreviewTap, spinnerSingleTapCut, spinnerDoubleTapCut, spinnerSingleTapProgram, spinnerDoubleTapProgram;
    public Spinner spinnerMultiviewer;
    /**
     * radioMode0 to radioMode3 are bound to rb6 to rb9 and stand for layout values 0 to 3.
     */
    public RadioButton radioMode0, radioMode1, radioMode2, radioMode3;

    /**
     * The flag is cleared even if an earlier apply had set it, so leaving through here reports no
     * change.
     */
    public void closeSettings(View v) {
        app.settingsChanged = false;
        finish();
    }

    public void applySettings(View v) {
        // Position 0 means on and any other position means off, which matches how onCreate selects
        // 0 or 1 from each setting.
        if (spinnerTransitionOnPreviewTap.getSelectedItemPosition() == 0) {
            app.settings.transitionOnPreviewTap = true;
        } else app.settings.transitionOnPreviewTap = false;

        if (spinnerSingleTapCut.getSelectedItemPosition() == 0) {
            app.settings.singleTapCut = true;
        } else app.settings.singleTapCut = false;

        if (spinnerDoubleTapCut.getSelectedItemPosition() == 0) {
            app.settings.doubleTapCut = true;
        } else app.settings.doubleTapCut = false;

        if (spinnerSingleTapProgram.getSelectedItemPosition() == 0) {
            app.settings.singleTapProgram = true;
        } else app.settings.singleTapProgram = false;

        if (spinnerDoubleTapProgram.getSelectedItemPosition() == 0) {
            app.settings.doubleTapProgram = true;
        } else app.settings.doubleTapProgram = false;

        // This is set on every apply, even when no value differs from what was loaded.
        app.settingsChanged = true;

        // If no mode button is checked, multiviewLayout is left unchanged.
        if (radioMode0.isChecked()) app.multiviewLayout = 0;
        else if (radioMode1.isChecked()) app.multiviewLayout = 1;
        else if (radioMode2.isChecked()) app.multiviewLayout = 2;
        else if (radioMode3.isChecked()) app.multiviewLayout = 3;

        // The raw spinner position is stored, and onCreate restores it with
        // setSelection(app.multiviewerIndex).
        app.multiviewerIndex = spinnerMultiviewer.getSelectedItemPosition();

        // Map each slot's selected spinner position back to its index
        int i;
        // The bound of 50 requires app.positions to hold at least 50 entries. For example, if
        // spinnerSlot1 sits at position 3 and positions[7] == 3, then window2Input becomes 7. If
        // several indices hold the same position, the highest one wins, and if none match, the
        // window input keeps its old value.
        for (i=0; i<50; i++) {
            if (app.positions[i] == spinnerSlot1.getSelectedItemPosition()) app.window2Input = i;
            if (app.positions[i] == spinnerSlot2.getSelectedItemPosition()) app.window3Input = i;
            if (app.positions[i] == spinnerSlot3.getSelectedItemPosition()) app.window4Input = i;
            if (app.positions[i] == spinnerSlot4.getSelectedItemPosition()) app.window5Input = i;
            if (app.positions[i] == spinnerSlot5.getSelectedItemPosition()) app.window6Input = i;
            if (app.positions[i] == spinnerSlot6.getSelectedItemPosition()) app.window7Input = i;
            if (app.positions[i] == spinnerSlot7.getSelectedItemPosition()) app.window8Input = i;
            if (app.positions[i] == spinnerSlot8.getSelectedItemPosition()) app.window9Input = i;
        }

        // These checks are independent, so if several buttons are checked the last one wins. If
        // none is checked, transitionStyle keeps its old value. rb1 to rb5 map to 0 to 4.
        if ( ((RadioButton)findViewById(R.id.rb1)).isChecked() ) app.transitionStyle = 0;
        if ( ((RadioButton)findViewById(R.id.rb2)).isChecked() ) app.transitionStyle = 1;
        if ( ((RadioButton)findViewById(R.id.rb3)).isChecked() ) app.transitionStyle = 2;
        if ( ((RadioButton)findViewById(R.id.rb4)).isChecked() ) app.transitionStyle = 3;
        if ( ((RadioButton)findViewById(R.id.rb5)).isChecked() ) app.transitionStyle = 4;

        // finish runs only after every write above, so the app fields are complete when this
        // screen closes.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only while the manifest's application class is atemMVT, and every later
        // step reads through app.
        app = (atemMVT) getApplication();
        // A layoutIndex of -1 (not connected) shows a message and closes the screen. finish() does
        // not return from onCreate, so the layout and spinners below are still set up.
        if (app.atem.layoutIndex==-1) {
            app.notifier.show(1, getString(R.string.tm_3));
            finish();
        }
        setContentView(R.layout.activity_settings);

        // spinner10 to spinner14 use position 0 for true and position 1 for false, the inverse of
        // the tests in applySettings; for example, singleTapCut false selects position 1.
        spinnerTransitionOnPreviewTap = findViewById(R.id.spinner10);
        if (app.settings.transitionOnPreviewTap) spinnerTransitionOnPreviewTap.setSelection(0);
        else spinnerTransitionOnPreviewTap.setSelection(1);

        spinnerSingleTapCut = findViewById(R.id.spinner11);
        if (app.settings.singleTapCut) spinnerSingleTapCut.setSelection(0);
        else spinnerSingleTapCut.setSelection(1);

        spinnerDoubleTapCut = findViewById(R.id.spinner12);
        if (app.settings.doubleTapCut) spinnerDoubleTapCut.setSelection(0);
        else spinnerDoubleTapCut.setSelection(1);

        spinnerSingleTapProgram = findViewById(R.id.spinner13);
        if (app.settings.singleTapProgram) spinnerSingleTapProgram.setSelection(0);
        else spinnerSingleTapProgram.setSelection(1);

        spinnerDoubleTapProgram = findViewById(R.id.spinner14);
        if (app.settings.doubleTapProgram) spinnerDoubleTapProgram.setSelection(0);
        else spinnerDoubleTapProgram.setSelection(1);

        // The mode button is chosen from atem.layoutIndex, while applySettings writes
        // app.multiviewLayout, so a reopened screen shows the switcher's layout, not the last
        // applied choice. A layoutIndex outside 0 to 3 leaves every mode button unchecked.
        if (app.atem.layoutIndex==0) ((RadioButton)findViewById(R.id.rb6)).setChecked(true);
        else if (app.atem.layoutIndex==1) ((RadioButton)findViewById(R.id.rb7)).setChecked(true);
        else if (app.atem.layoutIndex==2) ((RadioButton)findViewById(R.id.rb8)).setChecked(true);
        else if (app.atem.layoutIndex==3) ((RadioButton)findViewById(R.id.rb9)).setChecked(true);

        spinnerMultiviewer = findViewById(R.id.spinner9);
        // The stored index must be a valid position in spinner9's entries, because it is restored
        // as is.
        spinnerMultiviewer.setSelection(app.multiviewerIndex);

        // The label list sets the positions that all eight slot spinners show, so app.positions
        // values must be indices into this list for the selections and the reverse lookup to line
        // up.
        List<String> labels = app.atem.getLabels();

        // One adapter is shared by all slot spinners, so each of them shows the same label list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, labels);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSlot1 = findViewById(R.id.spinner1);
        spinnerSlot1.setAdapter(dataAdapter);
        // Spinner k shows windowSources[k+1], so slot1 through slot8 read windows 2 through 9.
        // Each windowSources value indexes positions and must lie within it. applySettings
        // reverses this lookup.
        spinnerSlot1.setSelection(app.positions[app.atem.windowSources[2]]);

        spinnerSlot2 = findViewById(R.id.spinner2);
        spinnerSlot2.setAdapter(dataAdapter);
        spinnerSlot2.setSelection(app.positions[app.atem.windowSources[3]]);

        spinnerSlot3 = findViewById(R.id.spinner3);
        spinnerSlot3.setAdapter(dataAdapter);
        spinnerSlot3.setSelection(app.positions[app.atem.windowSources[4]]);

        spinnerSlot4 = findViewById(R.id.spinner4);
        spinnerSlot4.setAdapter(dataAdapter);
        spinnerSlot4.setSelection(app.positions[app.atem.windowSources[5]]);

        spinnerSlot5 = findViewById(R.id.spinner5);
        spinnerSlot5.setAdapter(dataAdapter);
        spinnerSlot5.setSelection(app.positions[app.atem.windowSources[6]]);

        spinnerSlot6 = findViewById(R.id.spinner6);
        spinnerSlot6.setAdapter(dataAdapter);
        spinnerSlot6.setSelection(app.positions[app.atem.windowSources[7]]);

        spinnerSlot7 = findViewById(R.id.spinner7);
        spinnerSlot7.setAdapter(dataAdapter);
        spinnerSlot7.setSelection(app.positions[app.atem.windowSources[8]]);

        spinnerSlot8 = findViewById(R.id.spinner8);
        spinnerSlot8.setAdapter(dataAdapter);
        spinnerSlot8.setSelection(app.positions[app.atem.windowSources[9]]);

        // The current option is read from atem.transitionStyle, but applySettings writes
        // app.transitionStyle, so a reopened screen shows state, not the pending choice.
        if ( app.atem.transitionStyle == 0 ) ((RadioButton)findViewById(R.id.rb1)).setChecked(true);
        else if ( app.atem.transitionStyle == 1 ) ((RadioButton)findViewById(R.id.rb2)).setChecked(true);
        else if ( app.atem.transitionStyle == 2 ) ((RadioButton)findViewById(R.id.rb3)).setChecked(true);
        else if ( app.atem.transitionStyle == 4 ) ((RadioButton)findViewById(R.id.rb5)).setChecked(true);
        else if ( app.atem.transitionStyle == 3 ) ((RadioButton)findViewById(R.id.rb4)).setChecked(true);

        radioMode0 = findViewById(R.id.rb6);
        radioMode1 = findViewById(R.id.rb7);
        radioMode2 = findViewById(R.id.rb8);
        radioMode3 = findViewById(R.id.rb9);

        // The mode buttons are not in one group, so uncheck the others by hand
        radioMode0.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking radioMode0 leaves it checked and clears the other three, so at most one
                // mode button stays checked after any click. The three handlers below do the same
                // for their own button.
                radioMode1.setChecked(false);
                radioMode2.setChecked(false);
                radioMode3.setChecked(false);
            }
        });
        radioMode1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioMode0.setChecked(false);
                radioMode2.setChecked(false);
                radioMode3.setChecked(false);
            }
        });
        radioMode2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioMode0.setChecked(false);
                radioMode1.setChecked(false);
                radioMode3.setChecked(false);
            }
        });
        radioMode3.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioMode0.setChecked(false);
                radioMode1.setChecked(false);
                radioMode2.setChecked(false);
            }
        });
    }
}
