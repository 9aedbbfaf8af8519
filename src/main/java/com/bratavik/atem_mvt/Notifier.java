package com.bratavik.atem_mvt;

import android.content.Context;
import android.widget.Toast;

/** Shows short (0) or long (1) messages to the user. */
public class Notifier {

    public Context context;

    public Notifier(Context context) {
        this.context = context;
    }

    public void show(int duration, String text) {
        Toast.makeText(context, text, duration).show();
    }
}
