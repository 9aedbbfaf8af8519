package com.bratavik.atem_mvt;

import android.app.Application;

import switcher.net.core.AtemConnection;

/** The application: holds the switcher connection, the stored settings and the pending choices. */
public class atemMVT extends Application {

    public AtemConnection atem;
    public Settings settings;
    public Notifier notifier;
    /** Set by SettingsActivity's Apply; the multiview loop sends the choices below and clears it. */
    public boolean settingsChanged;
    public int multiviewerIndex, multiviewLayout, transitionStyle;
    public int window2Input, window3Input, window4Input, window5Input;
    public int window6Input, window7Input, window8Input, window9Input;
    /** Source index to its position in AtemConnection.getLabels(), -1 when not listed. */
    public int[] positions = new int[50];

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new Settings(this);
        notifier = new Notifier(this);
        atem = new AtemConnection(this);
    }
}
