package com.bratavik.atem_mvt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.bratavik.atem_mvt.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start of the app, kept out of the test run: from the start screen it types the
 * address (-Daddress, 127.0.0.1 by default), presses Connect, lets the multiview run against the
 * running switcher a few seconds and prints the ten window labels.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.addressField.setText(System.getProperty("address", "127.0.0.1"));
        start.connect(null);
        ActivityController<MultiviewActivity> controller = Robolectric.buildActivity(
                MultiviewActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int[] labels = {R.id.prv, R.id.prg, R.id.prg1, R.id.prg2, R.id.prg3, R.id.prg4,
                R.id.prg5, R.id.prg6, R.id.prg7, R.id.prg8};
        for (int i = 0; i < labels.length; i++) {
            System.out.println("Window " + (i + 1) + ": "
                    + ((TextView) controller.get().findViewById(labels[i])).getText());
        }
        controller.pause().stop().destroy();
    }
}
