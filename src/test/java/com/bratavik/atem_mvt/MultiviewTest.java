/*
 * Runs the app end to end under Robolectric against a SwitcherStandIn on loopback port 9910. Each
 * test drives the start, multiview and settings screens through their public methods and simulated
 * touches, then checks the switcher's state arrays against the screen. The connection runs on its
 * own thread, so checks poll through waitFor, which idles the main looper so that posted UI
 * updates run. After each test the multiview is destroyed first, and the switcher is closed
 * afterwards to free the port.
 */
package com.bratavik.atem_mvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratavik.atem_mvt.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import switcher.SwitcherStandIn;
import switcher.net.core.AtemConnection;

/** The app's jobs, run from the start screen against the switcher stand-in on 127.0.0.1:9910. */
@RunWith(RobolectricTestRunner.class)
public class MultiviewTest {

    SwitcherStandIn switcher;
    Thread switcherThread;
    atemMVT app;
    ActivityController<MultiviewActivity> controller;
    MultiviewActivity multiview;

    /**
     * Each test gets a new switcher with program 1, preview 2 and layout 12 on both M/Es and
     * multiviewers.
     */
    @Before
    public void startSwitcher() throws Exception {
        switcher = new SwitcherStandIn(9910);
        switcherThread = new Thread(switcher);
        switcherThread.start();
        app = (atemMVT) RuntimeEnvironment.getApplication();
    }

    @After
    public void leave() throws Exception {
        leaveMultiview();
        stopSwitcher();
    }

    /** The port is free again only once the stand-in's thread has left its receive. */
    void stopSwitcher() throws InterruptedException {
        switcher.socket.close();
        switcherThread.join();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round. The
     * final assert fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Start screen: type the address, press Connect, and wait for the mirrored multiview. */
    StartActivity connect() throws InterruptedException {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.addressField.setText("127.0.0.1");
        start.connect(null);
        // Robolectric records the started intent instead of launching it, so the multiview is
        // built from that intent here.
        Intent intent = shadowOf(start).getNextStartedActivity();
        controller = Robolectric.buildActivity(MultiviewActivity.class, intent).setup();
        multiview = controller.get();
        // Media Player 1 (id 3010) is the tenth window's source, so this label shows that the read
        // state has reached the screen.
        waitFor(() -> app.atem.initialized && label(R.id.prg8).equals("Media Player 1"));
        return start;
    }

    void leaveMultiview() throws InterruptedException {
        if (controller == null) return;
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity is expected to close the connection's socket, and the wait fails
        // if it stays open.
        waitFor(() -> app.atem.socket.isClosed());
    }

    String label(int id) {
        return ((TextView) multiview.findViewById(id)).getText().toString();
    }

    /** One or two quick taps on a touch area, then the double-tap timeout passes. */
    void tap(int id, int taps) {
        View v = multiview.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Taps start 100 ms apart, each with its down and up 10 ms apart at (5, 5), so two taps
        // fall within the double-tap timeout.
        for (int i = 0; i < taps; i++, t += 100) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // Advancing the looper clock one second lets a pending single-tap decision fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** 1 red (program), 2 green (preview), 0 grey, as MultiviewActivity.setSlotState sets them. */
    int border(int id) {
        Drawable d = multiview.findViewById(id).getBackground();
        // A plain colour background is the grey state. Any other drawable is red when built from
        // bordervermelhoshape and green otherwise.
        if (d instanceof ColorDrawable) return 0;
        return shadowOf(d).getCreatedFromResId() == R.drawable.bordervermelhoshape ? 1 : 2;
    }

    @Test
    public void connectMirrorsSwitcherAndKeepsAddress() throws Exception {
        StartActivity start = connect();
        assertEquals("Connected to at 127.0.0.1", ShadowToast.getTextOfLatestToast());
        // Initial state: program Camera 1 and preview Camera 2 on the big windows. p1 shows the
        // program source (red), p2 the preview source (green) and p3 neither (grey).
        assertEquals("CAMERA 2", label(R.id.prv));
        assertEquals("CAMERA 1", label(R.id.prg));
        assertEquals("Camera 1", label(R.id.prg1));
        assertEquals(2, border(R.id.pprv));
        assertEquals(1, border(R.id.pprg));
        assertEquals(1, border(R.id.p1));
        assertEquals(2, border(R.id.p2));
        assertEquals(0, border(R.id.p3));
        assertEquals("Switcher Stand-in", app.atem.productName);

        // Opening settings only starts SettingsActivity. A fresh start screen then shows the
        // address kept in app.settings.
        start.openSettings(null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        StartActivity again = Robolectric.setupActivity(StartActivity.class);
        assertEquals("127.0.0.1", again.addressField.getText().toString());
    }

    @Test
    public void tapsOnInputWindowsSetPreviewAndProgram() throws Exception {
        connect();
        // With the default settings, a single tap on an input window selects preview and a double
        // tap selects program. Each costs one action, taking the count from 10 down to 8.
        tap(R.id.l5, 1);
        waitFor(() -> switcher.preview[0] == 3 && border(R.id.p3) == 2
                && label(R.id.prv).equals("CAMERA 3"));
        tap(R.id.l6, 2);
        waitFor(() -> switcher.program[0] == 4 && border(R.id.p4) == 1);
        assertEquals(8, multiview.retries);
    }

    @Test
    public void tapOnPreviewWindowTransitions() throws Exception {
        connect();
        // These two single taps on the big windows together swap program and preview once, costing
        // one action (10 to 9).
        tap(R.id.l2, 1);
        tap(R.id.l1, 1);
        waitFor(() -> switcher.program[0] == 2 && label(R.id.prg).equals("CAMERA 2"));
        assertEquals(1, switcher.preview[0]);
        assertEquals(9, multiview.retries);
        tap(R.id.l1, 2);
        waitFor(() -> switcher.program[0] == 1 && label(R.id.prv).equals("CAMERA 2"));
        // Leaving after the auto transition ends the receive loop without one more action.
        Thread loop = Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(MultiviewActivity.class.getName()))).findFirst().get();
        leaveMultiview();
        loop.join(5000);
        assertEquals(8, multiview.retries);
    }

    @Test
    public void demoLimitBlocksThenRenewsAndIsSaved() throws Exception {
        // One action is left, so the first tap uses it and the second tap hits the block.
        app.settings.remainingActions = 1;
        connect();
        tap(R.id.l5, 1);
        waitFor(() -> switcher.preview[0] == 3 && label(R.id.prv).equals("CAMERA 3"));
        tap(R.id.l6, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.settings.blockStartTime > 0);
        assertEquals(3, switcher.preview[0]);
        multiview.closeBlockDlg(null);
        assertFalse(multiview.blockDialog.isShowing());

        tap(R.id.l6, 1);
        waitFor(() -> multiview.blockDialog.isShowing());
        // Going to the store opens an ACTION_VIEW intent for the store page and hides the dialog.
        multiview.gotoStore(null);
        Intent store = shadowOf(multiview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.bratavik.atem_mvt.pro",
                store.getDataString());
        assertFalse(multiview.blockDialog.isShowing());

        // Moving the block start 1,200,000 ms (20 minutes) back lets the next tap renew the count
        // to 10 without spending an action. The tap after it sends preview 4 and leaves 9.
        app.settings.blockStartTime = System.currentTimeMillis() - 1200000;
        tap(R.id.l6, 1);
        waitFor(() -> multiview.retries == 10);
        tap(R.id.l6, 1);
        waitFor(() -> switcher.preview[0] == 4 && multiview.retries == 9);

        leaveMultiview();
        // A new Settings reads the preferences, so 9 shows that leaving the multiview saved the
        // count.
        assertEquals(9, new Settings(app).remainingActions);
    }

    @Test
    public void settingsBeforeConnectionShowMessageAndClose() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(app.getString(R.string.tm_3), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsShowStateAndApplyReachSwitcher() throws Exception {
        connect();
        leaveMultiview();

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The controls mirror the state read in: Camera 1 is the third window's source and Media
        // Player 1 the tenth window's.
        assertTrue(((RadioButton) settings.findViewById(R.id.rb6)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.rb1)).isChecked());
        assertEquals("Camera 1", settings.spinnerSlot1.getSelectedItem());
        assertEquals("Media Player 1", settings.spinnerSlot8.getSelectedItem());
        ((RadioButton) settings.findViewById(R.id.rb9)).performClick();
        // Closing without Apply leaves settingsChanged false, so the rb9 choice is dropped.
        settings.closeSettings(null);
        assertFalse(app.settingsChanged);

        settings = Robolectric.setupActivity(SettingsActivity.class);
        ((RadioButton) settings.findViewById(R.id.rb9)).performClick();
        ((RadioButton) settings.findViewById(R.id.rb3)).performClick();
        // Position 7 turns the third window to Color Bars, id 1000, as checked after reconnecting.
        settings.spinnerSlot1.setSelection(7);
        ((Spinner) settings.findViewById(R.id.spinner10)).setSelection(1);
        settings.applySettings(null);
        // Apply does not reach the switcher at once, because no connection is running. Its layout
        // stays 12 until the next connection's loop sends the pending choices and clears
        // settingsChanged.
        assertEquals(12, switcher.layout[0]);

        connect();
        // The chosen layout reaches the switcher as code 5 and comes back as layout index 3.
        waitFor(() -> switcher.layout[0] == 5 && app.atem.layoutIndex == 3
                && label(R.id.prg1).equals("Color Bars"));
        assertEquals(1000, switcher.windows[0][2]);
        assertEquals(2, switcher.style[0]);
        assertEquals(2, app.atem.transitionStyle);
        assertFalse(app.settingsChanged);
        tap(R.id.l1, 1);
        tap(R.id.l2, 1);
        waitFor(() -> switcher.program[0] == 2 && label(R.id.prg).equals("CAMERA 2"));
        assertEquals(9, multiview.retries);
    }

    @Test
    public void droppedSessionIsOpenedAgain() throws Exception {
        connect();
        // A restarted switcher has no sessions, so it answers any packet of the old session with a
        // refusing hello. The test waits until exactly one new session is open and its state has
        // been read, and a later tap then goes through.
        stopSwitcher();
        startSwitcher();
        tap(R.id.l5, 1);
        waitFor(() -> switcher.sessions.size() == 1 && app.atem.initialized);
        tap(R.id.l5, 1);
        waitFor(() -> switcher.preview[0] == 3 && border(R.id.p3) == 2);
    }

    @Test
    public void missingPacketIsRequestedAgain() throws Exception {
        connect();
        // Clearing initialized and marking packet 5 missing makes the loop ask for packet 5 again.
        // The switcher resends it from its list of sent packets.
        app.atem.initialized = false;
        AtemConnection.missingPackets[5] = true;
        tap(R.id.l5, 1);
        waitFor(() -> app.atem.initialized && !AtemConnection.missingPackets[5]);
    }

    @Test
    public void sourceIndexesAndLabelPositions() {
        AtemConnection atem = app.atem;
        // A new id takes the first free slot, and a repeated id gets its old slot back: 1000 gets
        // 0, 0 gets 1, and 1000 again gets 0.
        assertEquals(0, atem.sourceIndex(1000));
        assertEquals(1, atem.sourceIndex(0));
        assertEquals(0, atem.sourceIndex(1000));
        atem.longNames[1] = "Black";
        assertEquals(Arrays.asList("Black"), atem.getLabels());
        // Only index 1 has a name, so it becomes label 0 and index 0 maps to -1.
        assertEquals(-1, app.positions[0]);
        assertEquals(0, app.positions[1]);
        // Ids 1 to 48 fill slots 2 to 49, so 48 is found at 49 and a new id finds no room.
        for (int id = 1; id <= 48; id++) atem.sourceIndex(id);
        assertEquals(49, atem.sourceIndex(48));
        assertEquals(-1, atem.sourceIndex(5000));
    }
}
