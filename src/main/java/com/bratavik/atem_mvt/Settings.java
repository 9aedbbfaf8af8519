/*
 * Loads every stored value into public fields once, in the constructor, from the private
 * preferences file "settings". Callers change the fields in place and must call save() for a
 * change to outlive the process. A second Settings object sees only what was saved, which the
 * tests use to check the stored action count.
 */
package com.bratavik.atem_mvt;

import android.content.Context;
import android.content.SharedPreferences;

/** The stored settings, kept in SharedPreferences across restarts. */
public class Settings {

    public SharedPreferences preferences;
    public String ipAddress;
    public int remainingActions;
    public long blockStartTime;
    public boolean transitionOnPreviewTap, singleTapCut, doubleTapCut;
    public boolean singleTapProgram, doubleTapProgram;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        ipAddress = preferences.getString("ipAddress", "");
        // With nothing stored, ten actions are allowed and no block has started (0).
        remainingActions = preferences.getInt("remainingActions", 10);
        blockStartTime = preferences.getLong("blockStartTime", 0);
        transitionOnPreviewTap = preferences.getBoolean("transitionOnPreviewTap", true);
        singleTapCut = preferences.getBoolean("singleTapCut", true);
        doubleTapCut = preferences.getBoolean("doubleTapCut", false);
        singleTapProgram = preferences.getBoolean("singleTapProgram", false);
        doubleTapProgram = preferences.getBoolean("doubleTapProgram", true);
    }

    /**
     * Writes all eight fields in one batch. apply() commits asynchronously, so this method never
     * learns of a failed write.
     */
    public void save() {
        preferences.edit()
                .putString("ipAddress", ipAddress)
                .putInt("remainingActions", remainingActions)
                .putLong("blockStartTime", blockStartTime)
                .putBoolean("transitionOnPreviewTap", transitionOnPreviewTap)
                .putBoolean("singleTapCut", singleTapCut)
                .putBoolean("doubleTapCut", doubleTapCut)
                .putBoolean("singleTapProgram", singleTapProgram)
                .putBoolean("doubleTapProgram", doubleTapProgram)
                .apply();
    }
}
