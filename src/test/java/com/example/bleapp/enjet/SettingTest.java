/*
 * Tests the settings screen against a simulated engine. The setup opens the dashboard, connects
 * Engine to it, follows the settings icon and then feeds packets 5, 6 and 2, so every test starts
 * with controls filled from that data. Tests read the views, change them as a user would, and
 * compare engine.written() with frames built by frame(). The activity controller is kept so one
 * test can destroy the screen and check that it stops taking packets.
 */
package com.example.bleapp.enjet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Kept so a test can drive the screen's lifecycle past finish().
     */
    private ActivityController<SettingActivity> screen;
    private SettingActivity setting;
    private Engine engine;

    @Before
    public void open() {
        MainActivity main = Engine.openDashboard(0, 0, 0);
        engine = Engine.connect(main);
        main.findViewById(R.id.ivSetting).performClick();
        // Built from the intent the dashboard recorded, so the settings screen gets whatever
        // extras the dashboard put in it.
        screen = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        setting = screen.get();
        // align full speed 1, idle 2, stop 3; fuel pump and main fuel valve on
        engine.send(5, 0x1B, 0x05);
        // idle 20..50 (now 30), speed 1000..2000 (now 1500), all x 60; oil 10..60 (now 25)
        engine.send(6, 20, 0, 50, 0, 30, 0, 0xE8, 0x03, 0xD0, 0x07, 0xDC, 0x05, 10, 60, 25);
        // control mode 1, response mode 2
        engine.send(2, 0, 0, 0, 0, 0, 0, 1, 2);
    }

    private String text(int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }

    /**
     * Builds a 20-byte frame: byte 1 is 0xAA, byte 2 is the type, and the payload starts at byte
     * 4, with every other byte 0. For example, frame(3, 3) is 0, 0xAA, 3, 0, 3 followed by zeros.
     * More than 16 payload values would run past the array and throw.
     */
    private byte[] frame(int type, int... payload) {
        byte[] frame = new byte[20];
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
        }
        return frame;
    }

    private void confirm(int buttonId) {
        setting.findViewById(buttonId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.idle();
    }

    @Test
    public void showsPackets5To6And2() {
        // Index 2 is the type and index 4 the first payload byte in that layout, so the screen
        // wrote a type 1 frame with payload 1.
        assertEquals(1, engine.written()[4]);
        // Packet 5's flag byte 0x05 sets two bits, matching the two checked boxes; the igniter
        // stays clear.
        assertTrue(((CheckBox) setting.findViewById(R.id.cbControlYouBeng)).isChecked());
        assertTrue(((CheckBox) setting.findViewById(R.id.cbControlZhuYouFa)).isChecked());
        assertFalse(((CheckBox) setting.findViewById(R.id.cbControlDianhuotou)).isChecked());
        assertEquals(1, engine.written()[2]);
        assertEquals("Aligning…", text(R.id.tvControlAlignStatus));
        SeekBar daisu = (SeekBar) setting.findViewById(R.id.sbDaiSu);
        // The bar counts up from the idle minimum. Its max is (50 - 20) x 60 = 1800 and its
        // progress (30 - 20) x 60 = 600, while the label shows the full 30 x 60 = 1800.
        assertEquals(1800, daisu.getMax());
        assertEquals(600, daisu.getProgress());
        assertEquals("1800", text(R.id.tvDaiSuValue));
        // Bytes 0xDC, 0x05 read low byte first give 1500, and 1500 x 60 = 90000.
        assertEquals("90000", text(R.id.tvMaxSpeedValue));
        assertEquals("25", text(R.id.tvStartOilValue));
        // The summary names control mode 1 Reserved and response mode 2 Fast.
        assertEquals("Control mode: Reserved, idle: 1800, speed: 90000, response: Fast, start oil: 25", text(R.id.tvCurrentStatus));

        // seeded once: a later packet 6 leaves the bar where it is
        engine.send(6, 20, 0, 50, 0, 40);
        assertEquals(600, daisu.getProgress());
    }

    @Test
    public void alignModeSpinnerChangesTheHint() {
        Spanned hint = (Spanned) ((TextView) setting.findViewById(R.id.tvControlAlignToast)).getText();
        ForegroundColorSpan[] spans = hint.getSpans(0, hint.length(), ForegroundColorSpan.class);
        // The hint colours two parts: the throttle position and the button label.
        assertEquals("FULL THR", hint.subSequence(hint.getSpanStart(spans[0]), hint.getSpanEnd(spans[0])).toString());
        assertEquals("[Align]", hint.subSequence(hint.getSpanStart(spans[1]), hint.getSpanEnd(spans[1])).toString());

        Spinner mode = (Spinner) setting.findViewById(R.id.spControlAlignMode);
        mode.setSelection(1);
        // A Spinner reports a new selection to its listener later, not inside setSelection, so the
        // checks come after Engine.idle().
        Engine.idle();
        assertTrue(text(R.id.tvControlAlignToast).contains("IDLE THR"));
        // The status line follows the mode: Aligning… at position 0, Aligned at position 1, hidden
        // at position 3.
        assertEquals("Aligned", text(R.id.tvControlAlignStatus));
        mode.setSelection(3);
        Engine.idle();
        // Position 3 has no hint of its own, so the default text shows.
        assertEquals(setting.getString(R.string.main_title_control_align_toast_default_text), text(R.id.tvControlAlignToast));
        assertEquals(View.GONE, setting.findViewById(R.id.tvControlAlignStatus).getVisibility());
    }

    @Test
    public void commandsAreSentAsTheUserAsks() {
        ((Spinner) setting.findViewById(R.id.spControlAlignMode)).setSelection(2);
        confirm(R.id.btnControlAlignBtn);
        // Spinner position 2 goes out as payload 3, and only after the dialog is confirmed.
        assertArrayEquals(frame(3, 3), engine.written());

        // Control mode 1 from packet 2 preselects position 1.
        assertEquals(1, ((Spinner) setting.findViewById(R.id.spMachineMode)).getSelectedItemPosition());
        confirm(R.id.btnMachineParamBtn);
        // idle 1800 / 60, max speed 90000 / 60, control 1, response 2, start oil 25
        assertArrayEquals(frame(4, 0x1E, 0x00, 0xDC, 0x05, 1, 2, 25, 0), engine.written());

        setting.findViewById(R.id.btnTestBtn).performClick();
        // The test button writes at once, with no confirmation dialog.
        assertArrayEquals(frame(2, 0, 0), engine.written());

        CheckBox igniter = (CheckBox) setting.findViewById(R.id.cbControlDianhuotou);
        // The box is marked pressed, as a touch would leave it, before the click. The click then
        // writes type 2 with payload 2 and 1.
        igniter.setPressed(true);
        igniter.performClick();
        assertArrayEquals(frame(2, 2, 1), engine.written());

        setting.findViewById(R.id.ivReturn).performClick();
        assertTrue(setting.isFinishing());
        // once closed, later packets no longer reach the screen
        String status = text(R.id.tvCurrentStatus);
        // finish() alone does not run onDestroy under Robolectric, so the controller is driven
        // through destroy. The packet below, which sets response mode 1, would otherwise change
        // the summary.
        screen.pause().stop().destroy();
        engine.send(2, 0, 0, 0, 0, 0, 0, 0, 1);
        assertEquals(status, text(R.id.tvCurrentStatus));
    }
}
