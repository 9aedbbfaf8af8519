/*
 * Shows the switcher's multiview as a grid of ten tappable slots and turns taps into switcher
 * commands, while a background loop reads the switcher's datagrams and keeps the shared state in
 * app.atem current. onCreate starts one thread in mode 0 that runs the receive loop. That loop
 * acknowledges packets, parses their command blocks into source names, program and preview
 * sources, window sources and layout, finishes the handshake, requests missing packets and pushes
 * changed settings. Touches record the slot index, and the gesture detector picks a mode from 1 to
 * 4 and starts a new thread that runs the chosen action against a shared action count. Both kinds
 * of thread post Messages to UiHandler, which on the main thread redraws the slots through
 * refreshViews and setSlotState or shows the block dialog.
 */
package com.bratavik.atem_mvt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import switcher.net.core.AtemConnection;

import com.bratavik.atem_mvt.demo.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Every thread started with this activity reads the mode field at the top of run(), so the caller
 * must set mode (and targetIndex for modes 1 and 2) before calling start().
 */
public class MultiviewActivity extends Activity implements Runnable {

    /**
     * Application object cast in onCreate; it holds the connection (app.atem), the settings, the
     * notifier and the settingsChanged flag that the loop reads.
     */
    public atemMVT app;
    /**
     * Keeps the mode 0 receive loop going; onDestroy sets it to false and the loop ends at its
     * next check.
     */
    public boolean running = true;
    /**
     * Last tap thread started by a gesture callback; each new gesture overwrites it.
     */
    public Thread worker;
    /**
     * mode is written by the gesture callbacks (and set to 0 in onCreate) and read once at the top
     * of run(); for modes 1 and 2, targetIndex is the slot index from 2 to 9 passed to setProgram
     * or setPreview.
     */
    public int mode, targetIndex;
    /**
     * Slot index of the view last touched, from 0 to 9. touchListener sets it before the gesture
     * detector sees the event.
     */
    public int selectedIndex;
    public GestureDetector gestureDetector;
    /**
     * Actions left before the block. onCreate loads it from settings.remainingActions, each
     * performed action in run() decrements it, and onDestroy writes it back.
     */
    public int retries;
    /**
     * Created anew by each showBlockDialog call and dismissed through closeBlockDlg.
     */
    public Dialog blockDialog;
    private static final String LOG_TAG = "multiView";

    /**
     * Runs on the main thread, because Handler's default constructor binds to the looper of the
     * thread that creates it, and the handler field is built while the activity is constructed.
     * The weak reference lets a destroyed activity be collected while messages are still queued.
     */
    public static class UiHandler extends Handler {
        public final WeakReference<MultiviewActivity> activityRef;

        public UiHandler(MultiviewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is null once the activity has been collected; the message is then
            // dropped.
            MultiviewActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Queued messages of the same what are dropped before the refresh, which reads the
            // state as it is now; one sent while it runs still comes through. Threads started by a
            // tap send their mode as what, so their messages drop no refresh of the receive loop.
            removeMessages(msg.what);

            // arg1 -1 comes only from checkTimeout and opens the block dialog.
            if (msg.arg1 == -1) {
                activity.showBlockDialog();
            }

            // arg1 1 is sent by the receive loop after each parsed packet and by a mode 1 tap
            // thread; arg1 2 is sent by a mode 2 tap thread. Both refresh when arg2 is 0. Modes 3
            // and 4 and the loop's final message carry arg1 3, 4 or 0 and redraw nothing. After a
            // cut or auto transition, the slots change only when the loop next parses a packet.
            if (msg.arg1 == 1) {
                if (msg.arg2 == 0) {
                    refreshViews(activity);
                }
            } else if (msg.arg1 == 2) {
                if (msg.arg2 == 0) {
                    refreshViews(activity);
                }
            }
        }
    }

    /**
     * Created in the field initializer so it exists before onCreate starts any thread; onDestroy
     * clears its queue.
     */
    public final UiHandler handler = new UiHandler(this);

    /** Atualiza os Views. */
    public static void refreshViews(MultiviewActivity activity) {

        // The loop sets layoutChanged on each MvPr command, and it is cleared here so the layout
        // is inflated once per change. setContentView replaces all views, so the touch listeners
        // must be set again on the new l1 to l10 views. A layoutIndex outside 0 to 3 keeps the
        // current content and only rewires the listeners.
        if (activity.app.atem.layoutChanged) {

            activity.app.atem.layoutChanged = false;
            if (activity.app.atem.layoutIndex == 0) activity.setContentView(R.layout.content_multiview_1);
            if (activity.app.atem.layoutIndex == 1) activity.setContentView(R.layout.content_multiview_2);
            if (activity.app.atem.layoutIndex == 2) activity.setContentView(R.layout.content_multiview_3);
            if (activity.app.atem.layoutIndex == 3) activity.setContentView(R.layout.content_multiview_4);

            /** Setup Views */
            activity.findViewById(R.id.l1).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l2).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l3).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l4).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l5).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l6).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l7).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l8).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l9).setOnTouchListener(activity.touchListener);
            activity.findViewById(R.id.l10).setOnTouchListener(activity.touchListener);

        }

        ((TextView)activity.findViewById(R.id.prv)).setText(activity.app.atem.windowLabel(0).toUpperCase());
        ((TextView)activity.findViewById(R.id.prg)).setText(activity.app.atem.windowLabel(1).toUpperCase());
        ((TextView)activity.findViewById(R.id.prg1)).setText(activity.app.atem.windowLabel(2));
        ((TextView)activity.findViewById(R.id.prg2)).setText(activity.app.atem.windowLabel(3));
        ((TextView)activity.findViewById(R.id.prg3)).setText(activity.app.atem.windowLabel(4));
        ((TextView)activity.findViewById(R.id.prg4)).setText(activity.app.atem.windowLabel(5));
        ((TextView)activity.findViewById(R.id.prg5)).setText(activity.app.atem.windowLabel(6));
        ((TextView)activity.findViewById(R.id.prg6)).setText(activity.app.atem.windowLabel(7));
        ((TextView)activity.findViewById(R.id.prg7)).setText(activity.app.atem.windowLabel(8));
        ((TextView)activity.findViewById(R.id.prg8)).setText(activity.app.atem.windowLabel(9));

        /** Colocar nos devidos botões os indicadores de PGM e PVW ativos */
        if (activity.app.atem.isProgramFirst()) {
            // Slots 0 and 1 hold program and preview. isProgramFirst decides which gets state 1
            // and which gets state 2, the same states the loop below gives to inputs matching
            // programSource and previewSource.
            activity.setSlotState(0, 1);
            activity.setSlotState(1, 2);
        } else {
            activity.setSlotState(0, 2);
            activity.setSlotState(1, 1);
        }

        /** Ativar indicadores de PVW e PGM nas Entradas */
        for (int i = 2; i < 10; i++) {

            // Reset first so a slot that no longer matches loses its old border. Program is
            // checked after preview, so a window whose source equals both ends in state 1: with
            // windowSources[4] equal to programSource and previewSource, its state goes 0, then 2,
            // then 1.
            activity.setSlotState(i, 0);

            if (activity.app.atem.windowSources[i] == activity.app.atem.previewSource) {
                activity.setSlotState(i, 2);
            }

            if (activity.app.atem.windowSources[i] == activity.app.atem.programSource) {
                activity.setSlotState(i, 1);
            }
        }
    }

    /** Configura o indicador visual conforme o estado do slot. */
    public final void setSlotState(int index, int state) {
        // Starts from pprv, so an index outside 0 to 9 changes the slot 0 panel; indices 2 to 9
        // map to p1 to p8. Each call looks the panel up again because setContentView in
        // refreshViews can replace it.
        LinearLayout p = findViewById(R.id.pprv);
        if (index == 0) p = findViewById(R.id.pprv);
        if (index == 1) p = findViewById(R.id.pprg);
        if (index == 2) p = findViewById(R.id.p1);
        if (index == 3) p = findViewById(R.id.p2);
        if (index == 4) p = findViewById(R.id.p3);
        if (index == 5) p = findViewById(R.id.p4);
        if (index == 6) p = findViewById(R.id.p5);
        if (index == 7) p = findViewById(R.id.p6);
        if (index == 8) p = findViewById(R.id.p7);
        if (index == 9) p = findViewById(R.id.p8);

        // States 1 and 2 pick the two border drawables and 0 picks the plain colour; any other
        // state leaves the background as it was.
        if (state == 1) {
            p.setBackground(getBaseContext().getDrawable(R.drawable.bordervermelhoshape));
        } else if (state == 2) {
            p.setBackground(getBaseContext().getDrawable(R.drawable.borderverdeshape));
        } else if (state == 0) {
            p.setBackground(getBaseContext().getDrawable(R.color.cinzacl));
        }
    }

    /** Manipulador de Toques e Gestos */
    public View.OnTouchListener touchListener = new View.OnTouchListener () {
        @Override
        public boolean onTouch (View v, MotionEvent event){

            // The slot is recorded on every event, before the detector runs, so the tap callbacks
            // read the index of the view that was touched; one listener serves all ten slots.
            selectedIndex = indexForViewId(v.getId());

            // Calling performClick on ACTION_UP keeps the view's click and accessibility behaviour
            // even though the touch is consumed here.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }

            // Returning the detector's result keeps the rest of the gesture coming, since onDown
            // returns true.
            return gestureDetector.onTouchEvent(event);

        }
    };

    /**
     * Maps l1 to l9 to 0 to 8; every other id, l10 included, gives 9.
     */
    public final int indexForViewId(int viewId) {
        if (viewId == R.id.l1) return 0;
        if (viewId == R.id.l2) return 1;
        if (viewId == R.id.l3) return 2;
        if (viewId == R.id.l4) return 3;
        if (viewId == R.id.l5) return 4;
        if (viewId == R.id.l6) return 5;
        if (viewId == R.id.l7) return 6;
        if (viewId == R.id.l8) return 7;
        if (viewId == R.id.l9) return 8;
        return 9;
    }

    /**
     * Called from UiHandler on the main thread. Sizes the dialog to 90 percent of the display in
     * both directions: a 1080 by 1920 display gives 972 by 1728.
     */
    public final void showBlockDialog() {

        blockDialog = new Dialog(MultiviewActivity.this);
        blockDialog.setContentView(R.layout.dlg_block);

        Window window = blockDialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int)(width * 0.9);
            layoutParams.height = (int)(height * 0.9);
            window.setAttributes(layoutParams);
        }

        blockDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cast needs the running application object to be an atemMVT; app.atem and
        // app.settings are read through it from here on.
        app = (atemMVT) getApplication();

        // The count is copied into the activity; run() decrements the copy and onDestroy stores it
        // back.
        retries = app.settings.remainingActions;

        // First layout, set before any packet arrives; refreshViews replaces it when the loop
        // reports a layout.
        setContentView(R.layout.content_multiview_1);

        /** Gestos */
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            // Returning true from onDown lets the detector follow the gesture through to its tap
            // callbacks.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // onDoubleTap and onSingleTapConfirmed differ only in mode 2 versus mode 1 and in
            // which cut setting they read. The detector calls onSingleTapConfirmed only when no
            // second tap follows, so one gesture never starts both.
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                /** Selecionar entrada */
                if (selectedIndex > 1) {
                    // Input slots 2 to 9 select a source; in mode 2, run() reads doubleTapProgram
                    // to choose between setProgram and setPreview.
                    mode = 2; targetIndex = selectedIndex;

                    worker = new Thread(MultiviewActivity.this);
                    worker.start();
                }

                /** Transição ao tocar no PVW */
                if (app.settings.transitionOnPreviewTap) {
                    // With transitionOnPreviewTap set, a transition starts only from the slot
                    // drawn in state 2 by refreshViews: slot 0 when isProgramFirst is false, slot
                    // 1 when it is true. doubleTapCut picks mode 3, a cut, over mode 4, an auto
                    // transition.
                    if (selectedIndex == 0) {
                        if (!app.atem.isProgramFirst()) {
                            if (app.settings.doubleTapCut) {
                                mode = 3;
                            } else {
                                mode = 4;
                            }
                            worker = new Thread(MultiviewActivity.this);
                            worker.start();
                        }
                    }

                    if (selectedIndex == 1) {
                        if (app.atem.isProgramFirst()) {
                            if (app.settings.doubleTapCut) {
                                mode = 3;
                            } else {
                                mode = 4;
                            }
                            worker = new Thread(MultiviewActivity.this);
                            worker.start();
                        }
                    }
                }

                /** Transição ao tocar no PGM */
                if (!app.settings.transitionOnPreviewTap) {
                    // With the setting off, the state 1 slot triggers instead: slot 1 when
                    // isProgramFirst is false, slot 0 when it is true. Exactly one of the two
                    // settings blocks runs, so a tap on slot 0 or 1 starts at most one thread.
                    if (selectedIndex == 1) {
                        if (!app.atem.isProgramFirst()) {
                            if (app.settings.doubleTapCut) {
                                mode = 3;
                            } else {
                                mode = 4;
                            }
                            worker = new Thread(MultiviewActivity.this);
                            worker.start();
                        }
                    }

                    if (selectedIndex == 0) {
                        if (app.atem.isProgramFirst()) {
                            if (app.settings.doubleTapCut) {
                                mode = 3;
                            } else {
                                mode = 4;
                            }
                            worker = new Thread(MultiviewActivity.this);
                            worker.start();
                        }
                    }
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press only logs the slot; no thread is started.
                Log.i(LOG_TAG, "Tap longo no id=" + selectedIndex);
                super.onLongPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                /** Selecionar entrada */
                if (selectedIndex > 1) {
                    // In mode 1, run() reads singleTapProgram to choose between setProgram and
                    // setPreview.
                    mode = 1; targetIndex = selectedIndex;

                    worker = new Thread(MultiviewActivity.this);
                    worker.start();
                }

                /** Transição ao tocar no PVW */
                if (app.settings.transitionOnPreviewTap) {
                    // Same slot choice as onDoubleTap, but singleTapCut decides between mode 3 and
                    // mode 4. targetIndex is set here, though cut and autoTransition take no
                    // index.
                    if (selectedIndex == 0) {
                        if (!app.atem.isProgramFirst()) {
                            if (app.settings.singleTapCut) {
                                mode = 3;
                            } else {
                                mode = 4;
                            }
                            targetIndex = selectedIndex;
                            worker = new Thread(MultiviewActivity.this);
                            worker.start();
                        }
                    }

                    if (selectedIndex == 1) {
                        if (app.atem.isProgramFirst()) {
                            if (app.settings.singleTapCut) {
                                mode = 3;
                            } else {
                                mode = 4;
                            }
                            targetIndex = selectedIndex;
                            worker = new Thread(MultiviewActivity.this);
                            worker.start();
                        }
                    }
                }

                /** Transição ao tocar no PGM */
                if (!app.settings.transitionOnPreviewTap) {
                    if (selectedIndex == 1) {
                        if (!app.atem.isProgramFirst()) {
                            if (app.settings.singleTapCut) {
                                mode = 3;
                            } else {
                                mode = 4;
                            }
                            targetIndex = selectedIndex;
                            worker = new Thread(MultiviewActivity.this);
                            worker.start();
                        }
                    }

                    if (selectedIndex == 0) {
                        if (app.atem.isProgramFirst()) {
                            if (app.settings.singleTapCut) {
                                mode = 3;
                            } else {
                                mode = 4;
                            }
                            targetIndex = selectedIndex;
                            worker = new Thread(MultiviewActivity.this);
                            worker.start();
                        }
                    }
                }

                return true;
            }
        });

        // productName is null until the loop has parsed a _pin command; until then the message
        // leaves it out.
        if (app.atem.productName != null) {
            app.notifier.show(0, getString(R.string.mv_1) + " " + app.atem.productName + " " +
                    getString(R.string.mv_2) + " " +
                    app.settings.ipAddress);
        } else {
            app.notifier.show(0, getString(R.string.mv_1) + " " +
                    getString(R.string.mv_2) + " " +
                    app.settings.ipAddress);
        }

        // mode 0 must be set before the start below, as run() picks its branch from it.
        mode = 0;

        /** Iniciar Loop */
        new Thread(this).start();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The loop sees false at its next iteration and then closes the socket.
        running = false;

        // Drops the refreshes and block messages queued so far, so none of them run against the
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);

        // Persists the remaining action count so it carries over to the next start.
        app.settings.remainingActions = retries;
        app.settings.save();

    }

    /** Bloqueio da versão demo: após 20 minutos são liberadas novas ações. */
    public final void checkTimeout() {
        // Runs on a tap thread when retries is 0; arg1 -1 makes UiHandler show the block dialog.
        // The first blocked tap stamps blockStartTime, and later taps compare against it. At
        // 1,199,999 ms elapsed the tap is still blocked. At 1,200,000 ms it restores 10 actions,
        // restarts the timer and returns without posting the block message, and the tap that
        // caused the reset performs no action.
        final Message msg = handler.obtainMessage();
        msg.arg1 = -1;
        // A value of 0 marks that no wait is running; stamping it here starts the wait, and the
        // dialog is still shown.
        if (app.settings.blockStartTime == 0) {
            app.settings.blockStartTime = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            long timeDiff = now - app.settings.blockStartTime;
            if (timeDiff >= 1200000) {
                retries = 10;
                app.settings.remainingActions = retries;
                app.settings.blockStartTime = now;
                app.settings.save();
                return;
            }
            // remainingActions is forced to 0 in the stored settings while the wait runs.
            app.settings.remainingActions = 0;
        }
        app.settings.save();
        handler.sendMessage(msg);
    }

    @Override
    public void run() {

        // msg carries the mode as both what and arg1, so UiHandler's removeMessages only drops
        // earlier messages of the same mode. It is posted once, when the branch finishes; in mode
        // 0 that is after the loop ends.
        final Message msg = handler.obtainMessage(mode);
        msg.arg1 = mode;

        if (mode == 0) {

            // Each pass handles at most one received packet and then pushes the settings if they
            // changed.
            while (running) {

                if (app.atem.receive()) {

                    // connectionState 2 restarts the connection and also skips the parse below for
                    // this packet.
                    if (app.atem.connectionState == 2) app.atem.restart();

                    /** Confirmação dos pacotes recebidos */
                    if (app.atem.handshakeDone && app.atem.initialized) {
                        // Per-packet acks start only after both the handshake and the
                        // missing-packet recovery are done; until then, the acks further down
                        // cover the initial packets.
                        app.atem.sendAck(app.atem.remotePacketId);
                    }

                    /** Leitura e Tratamento dos dados */
                    if (app.atem.connectionState != 2 && app.atem.receivedLength > 12) {
                        int c;
                        char[] st = new char[4];
                        int cntlen = 12;
                        byte[] curCmd;
                        // Worked trace: with receivedLength 40, a block at 12 with length 16 moves
                        // cntlen to 28; a block there with length 12 moves it to 40, and the loop
                        // ends.
                        while (cntlen < app.atem.receivedLength) {
                            if (cntlen + 8 > app.atem.receiveBuffer.length) break;
                            /** Nome do Comando */
                            st[0] = (char) app.atem.receiveBuffer[cntlen + 4];
                            st[1] = (char) app.atem.receiveBuffer[cntlen + 5];
                            st[2] = (char) app.atem.receiveBuffer[cntlen + 6];
                            st[3] = (char) app.atem.receiveBuffer[cntlen + 7];
                            String curStr = String.valueOf(st);
                            /** Tamanho dos dados para o comando */
                            int len = (app.atem.receiveBuffer[cntlen] & 0xFF) << 8 | (app.atem.receiveBuffer[cntlen + 1] & 0xFF);

                            // A length under 8 could not cover its own header, and a length of 0
                            // would leave cntlen unchanged and loop forever. The next two checks
                            // stop parsing when a block would pass a fixed limit or the buffer
                            // end.
                            if (len < 8) break;
                            if (cntlen + 7 + len > 2255) break;
                            if (cntlen + 8 + len > app.atem.receiveBuffer.length) break;

                            // curCmd starts at offset 8 of the block, so index 0 is the first data
                            // byte that the cases below read.
                            curCmd = new byte[len];
                            /** Obter o conteúdo do comando */
                            for (int idx = 0; idx < len; idx++) {
                                curCmd[idx] = app.atem.receiveBuffer[cntlen + 8 + idx];
                            }

                            switch (curStr) {
                                case "_ver":

                                    // The version string is built from data bytes 1 and 3 as
                                    // signed decimals and is only logged.
                                    String version = curCmd[1] + "." +
                                            curCmd[3];

                                    Log.i("atemCom", "Versão do Firmware: " + version);

                                    break;

                                case "_pin":

                                    // Product name: up to 44 bytes, cut at the first zero. b8
                                    // starts zeroed, and String.trim removes trailing NUL
                                    // characters since they are below U+0020, so a 10-byte name
                                    // yields a 10-character string.
                                    if (curCmd.length < 44) break;
                                    byte[] b8 = new byte[44];
                                    for (int i = 0; i < 44; i++) {
                                        if (curCmd[i] == 0) {
                                            break;
                                        }
                                        b8[i] = (curCmd[i]);
                                    }

                                    app.atem.productName = new String(b8, Charset.forName("UTF-8")).trim();

                                    break;

                                case "InPr":
                                    if (curCmd.length < 26) break;
                                    // Bytes 0 and 1 are the big-endian source id. sourceIndex
                                    // turns it into a local array index, and the range check skips
                                    // any index that does not fit all three arrays.
                                    c = (curCmd[0] & 0xFF) << 8 | (curCmd[1] & 0xFF);
                                    c = app.atem.sourceIndex(c);
                                    if (c < 0 || c >= app.atem.longNames.length
                                            || c >= app.atem.shortNames.length
                                            || c >= app.atem.sourceIds.length) break;
                                    // The long name comes from data bytes 2 to 21 and the short
                                    // name from bytes 22 to 25; each is cut at its first zero byte
                                    // and trimmed.
                                    byte[] b3 = new byte[20];
                                    for (int i = 0; i < 20; i++) {
                                        if (curCmd[i + 2] == 0) {
                                            break;
                                        }
                                        b3[i] = (curCmd[i + 2]);
                                    }
                                    app.atem.longNames[c] = new String(b3, Charset.forName("UTF-8")).trim();
                                    byte[] b5 = new byte[4];
                                    for (int i = 0; i < 4; i++) {
                                        if (curCmd[i + 22] == 0) {
                                            break;
                                        }
                                        b5[i] = (curCmd[i + 22]);
                                    }
                                    app.atem.shortNames[c] = new String(b5, Charset.forName("UTF-8")).trim();
                                    // The wire id is kept per index so the settings push below can
                                    // turn a configured input index back into an id for the
                                    // switcher.
                                    app.atem.sourceIds[c] = (curCmd[0] & 0xFF) << 8 | (curCmd[1] & 0xFF);

                                    break;

                                case "TrSS":

                                    // Byte 0 is compared with multiviewerIndex; on a match, byte 1
                                    // becomes transitionStyle.
                                    if (curCmd[0] == app.atem.app.multiviewerIndex) {
                                        app.atem.transitionStyle = curCmd[1];
                                    }

                                    break;

                                case "PrgI":
                                    if (curCmd[0] == app.atem.app.multiviewerIndex) {
                                        // The source id in bytes 2 and 3 becomes a local index.
                                        // With swapProgramPreview 1, program goes into window 0
                                        // and preview (in PrvI) into window 1; any other value
                                        // puts program in window 1 and preview in window 0.
                                        app.atem.programSource = app.atem.sourceIndex((curCmd[2] & 0xFF) << 8 | ((curCmd[3]) & 0xFF));
                                        if (app.atem.swapProgramPreview == 1) {
                                            app.atem.windowSources[0] = app.atem.programSource;
                                        } else {
                                            app.atem.windowSources[1] = app.atem.programSource;
                                        }
                                    }
                                    break;

                                case "PrvI":
                                    if (curCmd[0] == app.atem.app.multiviewerIndex) {
                                        app.atem.previewSource = app.atem.sourceIndex((curCmd[2] & 0xFF) << 8 | ((curCmd[3]) & 0xFF));
                                        if (app.atem.swapProgramPreview == 1) {
                                            app.atem.windowSources[1] = app.atem.previewSource;
                                        } else {
                                            app.atem.windowSources[0] = app.atem.previewSource;
                                        }
                                    }
                                    break;

                                case "MvIn":
                                    if (curCmd[0] == app.atem.app.multiviewerIndex) {
                                        int source = app.atem.sourceIndex((curCmd[2] & 0xFF) << 8 | ((curCmd[3]) & 0xFF));
                                        // Byte 1 names the window and must lie in 0 to 10 and
                                        // inside windowSources; the source from bytes 2 and 3 is
                                        // stored as a local index.
                                        if (curCmd[1] >= 0 && curCmd[1] <= 10
                                                && curCmd[1] < app.atem.windowSources.length) {
                                            app.atem.windowSources[curCmd[1]] = source;
                                        }
                                    }
                                    break;

                                case "MvPr":
                                    if (curCmd[0] == app.atem.app.multiviewerIndex) {
                                        // The flag is set even for a code outside the four
                                        // handled, which leaves layoutIndex unchanged. Codes 12,
                                        // 3, 10 and 5 map to layoutIndex 0 to 3, the inverse of
                                        // the mapping used when CMvP is sent.
                                        app.atem.layoutChanged = true;
                                        if (curCmd[1] == 12) {
                                            app.atem.layoutIndex = 0;
                                        } else if (curCmd[1] == 3) {
                                            app.atem.layoutIndex = 1;
                                        } else if (curCmd[1] == 10) {
                                            app.atem.layoutIndex = 2;
                                        } else if (curCmd[1] == 5) {
                                            app.atem.layoutIndex = 3;
                                        }
                                        // Byte 2 sets swapProgramPreview, which PrgI and PrvI read
                                        // to place program and preview.
                                        app.atem.swapProgramPreview = curCmd[2];
                                    }
                                    break;

                            }

                            cntlen += len;
                        }

                        // Acknowledges once per parsed packet, then asks the UI for a refresh;
                        // arg1 1 with arg2 0 is the refresh case in UiHandler.
                        app.atem.sendAck(21);
                        final Message msg2 = handler.obtainMessage();
                        msg2.arg1 = 1;
                        msg2.arg2 = 0;
                        handler.sendMessage(msg2);
                    }

                    /** Pacote vazio conclui o handshake */
                    if (!app.atem.handshakeDone && app.atem.receivedLength == 12) {
                        app.atem.lastInitialPacketId = app.atem.remotePacketId;
                        app.atem.handshakeDone = true;
                        app.atem.sendAck(app.atem.lastInitialPacketId);
                    }

                    /** Pedido dos pacotes faltando */
                    if (app.atem.handshakeDone && !app.atem.initialized) {
                        app.atem.initialized = true;

                        for (int i = 1; i < app.atem.lastInitialPacketId; i++) {
                            if (AtemConnection.missingPackets[i]) {
                                app.atem.initialized = false;
                                try {
                                    Arrays.fill(app.atem.sendBuffer, (byte) 0);
                                    // The request is 12 bytes: flag 0x40 with length 12 in bytes
                                    // 0-1, the session id in bytes 2-3, and i - 1 in bytes 6-7.
                                    app.atem.sendBuffer[0] = (byte) ((app.atem.highByte(0x0C) & 0x07) | 0x40);
                                    app.atem.sendBuffer[1] = (byte) 0x0C;
                                    app.atem.sendBuffer[2] = app.atem.highByte(app.atem.sessionId);
                                    app.atem.sendBuffer[3] = (byte) ((app.atem.sessionId) & 0xFF);
                                    app.atem.sendBuffer[6] = app.atem.highByte(i - 1);
                                    app.atem.sendBuffer[7] = (byte) ((i - 1) & 0xff);
                                    app.atem.sendBuffer[8] = (byte) 0x01;
                                    app.atem.packet = new DatagramPacket(app.atem.sendBuffer, 12, app.atem.address, app.atem.port);
                                    app.atem.socket.send(app.atem.packet);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }

                        if (app.atem.initialized) {
                            Log.i(LOG_TAG, "Estamos iniciados!");
                        }

                    }

                } else {
                    // receive() returned false; the settings push below still runs in this pass.
                    Log.i(LOG_TAG, "Nada no buffer do ATEM...");
                }

                /** Enviar layout do multiview, entradas e estilo de transição */
                if (app.atem.handshakeDone && app.settingsChanged) {
                    AtemConnection atem = app.atem;
                    int multiviewer = atem.app.multiviewerIndex;
                    int layout = atem.app.multiviewLayout;
                    try {
                        Arrays.fill(atem.sendBuffer, (byte) 0);
                        atem.sendBuffer[0] = 8;
                        atem.sendBuffer[1] = 24;
                        atem.sendBuffer[2] = atem.highByte(atem.sessionId);
                        atem.sendBuffer[3] = (byte) (atem.sessionId & 0xFF);
                        // localPacketId is written big-endian, so 300 gives bytes 1 and 44. It is
                        // incremented only after a send succeeds.
                        atem.sendBuffer[10] = (byte) (atem.localPacketId / 256);
                        atem.sendBuffer[11] = (byte) (atem.localPacketId % 256);
                        atem.sendBuffer[12] = 0;
                        atem.sendBuffer[13] = 12;
                        atem.sendBuffer[14] = 0;
                        atem.sendBuffer[15] = 12;
                        /** Comando CMvP */
                        atem.sendBuffer[16] = 67;
                        atem.sendBuffer[17] = 77;
                        atem.sendBuffer[18] = 118;
                        atem.sendBuffer[19] = 80;
                        atem.sendBuffer[20] = 1;
                        atem.sendBuffer[21] = (byte) multiviewer;
                        // Layout index 0 to 3 becomes code 12, 3, 10 or 5; any other index leaves
                        // byte 22 at 0 from the fill.
                        if (layout == 0) {
                            atem.sendBuffer[22] = 12;
                        } else if (layout == 1) {
                            atem.sendBuffer[22] = 3;
                        } else if (layout == 2) {
                            atem.sendBuffer[22] = 10;
                        } else if (layout == 3) {
                            atem.sendBuffer[22] = 5;
                        }
                        atem.sendBuffer[23] = atem.hexToByte("5C");
                        atem.packet = new DatagramPacket(atem.sendBuffer, 24, atem.address, atem.port);
                        atem.socket.send(atem.packet);
                        atem.localPacketId++;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Windows 2 to 9 get the wire ids that InPr stored for the input indices
                    // chosen in the settings.
                    atem.setWindowSource(atem.app.multiviewerIndex, 2, atem.sourceIds[atem.app.window2Input]);
                    atem.setWindowSource(atem.app.multiviewerIndex, 3, atem.sourceIds[atem.app.window3Input]);
                    atem.setWindowSource(atem.app.multiviewerIndex, 4, atem.sourceIds[atem.app.window4Input]);
                    atem.setWindowSource(atem.app.multiviewerIndex, 5, atem.sourceIds[atem.app.window5Input]);
                    atem.setWindowSource(atem.app.multiviewerIndex, 6, atem.sourceIds[atem.app.window6Input]);
                    atem.setWindowSource(atem.app.multiviewerIndex, 7, atem.sourceIds[atem.app.window7Input]);
                    atem.setWindowSource(atem.app.multiviewerIndex, 8, atem.sourceIds[atem.app.window8Input]);
                    atem.setWindowSource(atem.app.multiviewerIndex, 9, atem.sourceIds[atem.app.window9Input]);
                    // The transition style goes to the mix effect numbered by multiviewerIndex, in
                    // a CTTp frame laid out like the one above.
                    int mixEffect = atem.app.multiviewerIndex;
                    int style = atem.app.transitionStyle;
                    try {
                        Arrays.fill(atem.sendBuffer, (byte) 0);
                        atem.sendBuffer[0] = 8;
                        atem.sendBuffer[1] = 24;
                        atem.sendBuffer[2] = atem.highByte(atem.sessionId);
                        atem.sendBuffer[3] = (byte) (atem.sessionId & 0xFF);
                        atem.sendBuffer[10] = (byte) (atem.localPacketId / 256);
                        atem.sendBuffer[11] = (byte) (atem.localPacketId % 256);
                        atem.sendBuffer[12] = 0;
                        atem.sendBuffer[13] = 12;
                        atem.sendBuffer[14] = 0;
                        atem.sendBuffer[15] = 12;
                        /** Comando CTTp */
                        atem.sendBuffer[16] = 67;
                        atem.sendBuffer[17] = 84;
                        atem.sendBuffer[18] = 84;
                        atem.sendBuffer[19] = 112;
                        atem.sendBuffer[20] = 1;
                        atem.sendBuffer[21] = (byte) mixEffect;
                        atem.sendBuffer[22] = (byte) style;
                        atem.sendBuffer[23] = atem.hexToByte("85");
                        atem.packet = new DatagramPacket(atem.sendBuffer, 24, atem.address, atem.port);
                        atem.socket.send(atem.packet);
                        atem.localPacketId++;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Cleared whether or not the sends above threw; the next push waits for the
                    // flag to be set again.
                    app.settingsChanged = false;
                }

            }

            // After the loop ends, the socket is disconnected and closed here; the null check
            // skips this when no socket exists.
            if (app.atem.socket != null) {
                app.atem.socket.disconnect();
                app.atem.socket.close();
            }

            Log.i(LOG_TAG, "Saí do loop e fechei a ligação.");

            // arg1 is 0 here, so UiHandler redraws nothing when the loop ends.
            msg.arg2 = 0;

        } else if (mode == 1) {

            // Each action spends one of retries: with retries 1, the action runs and the count
            // becomes 0, and the next tap calls checkTimeout instead. arg2 is 0 on both paths, so
            // a mode 1 message still refreshes.
            if (retries == 0) {
                checkTimeout();
            } else {
                // targetIndex is the slot index 2 to 9; singleTapProgram decides whether the tap
                // sets program or preview.
                if (app.settings.singleTapProgram) {
                    app.atem.setProgram(targetIndex);
                } else {
                    app.atem.setPreview(targetIndex);
                }
                msg.arg2 = 0;
                retries--;
            }

        } else if (mode == 2) {

            if (retries == 0) {
                checkTimeout();
            } else {
                // Same as mode 1, with doubleTapProgram as the switch.
                if (app.settings.doubleTapProgram) {
                    app.atem.setProgram(targetIndex);
                } else {
                    app.atem.setPreview(targetIndex);
                }
                msg.arg2 = 0;
                retries--;
            }

        } else if (mode == 3) {

            if (retries == 0) {
                checkTimeout();
            } else {
                // Mode 3 cuts and mode 4 runs an auto transition, both without a target. Their
                // messages carry arg1 3 or 4, which UiHandler does not redraw for.
                app.atem.cut();
                msg.arg2 = 0;
                retries--;
            }

        } else if (mode == 4) {
            if (retries == 0) {
                checkTimeout();
            } else {
                app.atem.autoTransition();
                msg.arg2 = 0;
                retries--;
            }
        }

        // Posted for every mode; UiHandler decides from arg1 and arg2 whether to redraw.
        handler.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void closeBlockDlg(View v) {
        // blockDialog is only assigned in showBlockDialog, so this needs that dialog to have been
        // shown; the View argument is unused.
        blockDialog.dismiss();
    }

    public void gotoStore(View v) {
        // Opens the store page through an ACTION_VIEW intent, then dismisses the block dialog.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bratavik.atem_mvt.pro"));
        startActivity(i);
        closeBlockDlg(v);
    }

}
