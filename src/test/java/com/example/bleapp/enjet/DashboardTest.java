/*
 * Robolectric tests of how the dashboard shows the engine's notification frames. Each test opens
 * the dashboard connected to an Engine, sends typed frames, and reads the text views back. Types 1
 * to 4 carry live status, settings, fault history and the machine code. Malformed frames, the
 * run-time protection prompt and the speed gauge's layout are covered too.
 */
package com.example.bleapp.enjet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.example.bleapp.enjet.view.MainCircleSpeedView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private MainActivity main;
    private Engine engine;

    @Before
    public void connect() {
        // Every test starts with the link up, so Engine.send has a GATT to feed.
        main = Engine.openDashboard(0, 0, 0);
        engine = Engine.connect(main);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPackets1To4() {
        // status 5, start valve + igniter + pump on, run time 125 s, pump 42, throttle 77,
        // 12345 mV, speed 1000 x 60 of 2000 x 60, 550 degrees
        engine.send(1, 5, 0x15, 0x7D, 0x00, 42, 77, 0x39, 0x30, 0xE8, 0x03, 0xD0, 0x07, 0x26, 0x02);
        // idle 500 x 60, full 2000 x 60, custom curve, start oil 30, thrust, very fast, power 80, total 3600 s
        engine.send(2, 0xF4, 0x01, 0xD0, 0x07, 0x01, 30, 2, 3, 80, 0x10, 0x0E, 0x00, 0x00);
        // faults 3 and 12; run 5 with bits 0, 1 and 15; run 4 with bit 10; run 3 with bit 11 (no text)
        engine.send(3, 3, 0, 12, 0, 0, 0, 0, 0x05, 0x00, 0x03, 0x80, 0x00, 0x04, 0x00, 0x08);
        // Multi-byte values in these frames are little-endian: 0x7D 0x00 is 125, and 0x39 0x30 is
        // 12345.
        engine.send(4, 'J', 'E', 'T', '-', '4', '2');

        assertEquals("Running", text(R.id.tvMainStatus));
        // A run time of 125 s shows as minutes and seconds, 02 05.
        assertEquals("02 05", text(R.id.tvDuration));
        assertEquals("Start valve: On", text(R.id.tvStatusQiDongFa));
        assertEquals("Main fuel valve: Off", text(R.id.tvStatusZhuYouFa));
        assertEquals("Igniter: On", text(R.id.tvStatusDianHuoTou));
        assertEquals("Starter motor: Off", text(R.id.tvStatusQiDongDianJi));
        assertEquals("Fuel pump: On", text(R.id.tvStatusYouBeng));
        assertEquals("Pump power: 42", text(R.id.tvStatusYouBengLiuLiang));
        assertEquals("Throttle: 77", text(R.id.tvStatusYouMen));
        // 12345 mV is shown in volts to one decimal, 12.3 V.
        assertEquals("Voltage: 12.3 V", text(R.id.tvStatusDianYa));
        // The gauge holds the sent speed times 60, so 1000 becomes 60000.
        assertEquals(60000, (int) ReflectionHelpers.getField(main.findViewById(R.id.mcsvView), "mCurrentSpeed"));
        assertEquals(50, ((ProgressBar) main.findViewById(R.id.pbTemp)).getProgress());
        assertEquals("Temperature: 550 ℃", text(R.id.tvTemp));

        // Idle 0xF4 0x01 is 500, shown times 60 as 30000; full speed 0xD0 0x07 is 2000, shown as
        // 120000.
        assertEquals("Idle: 30000", text(R.id.tvStatusDaiSu));
        assertEquals("Full speed: 120000", text(R.id.tvStatusFullSpeed));
        assertEquals("Throttle mode: Custom curve", text(R.id.tvStatusYouMenMode));
        assertEquals("Start oil: 30", text(R.id.tvStatusQiDongYouLiang));
        assertEquals("Control mode: Thrust", text(R.id.tvStatusControlMode));
        assertEquals("Response mode: Very fast", text(R.id.tvStatusResponseMode));
        assertEquals("Power: 80", text(R.id.tvStatusPower));
        // Total time adds the current run to the stored total: 3600 + 125 = 3725 s, shown as 62
        // 05.
        assertEquals("62 05", text(R.id.tvTotalTime));

        // Fault lines come first, then one line for each set bit of each run word. The runs count
        // down from the given number, 5, 4 and 3, and run 3's bit 11 adds no line.
        assertEquals("Over temperature\nFlame out\n"
                + "Run 5: over temperature\nRun 5: over speed\nRun 5: emergency stop\n"
                + "Run 4: acceleration timed out\n", text(R.id.tvErrorToast));
        // Packet 4's bytes are shown as the machine code text.
        assertEquals("JET-42", text(R.id.tvMachineCode));
    }

    @Test
    public void machineCodeClearsFiveSecondsAfterTheLastPacket4() {
        // Each packet 4 restarts a 5 s timer. The code still shows 4 s after the second packet,
        // and at 5 s it falls back to the not-connected text.
        engine.send(4, 'A', '1');
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(4));
        engine.send(4, 'A', '1');
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("A1", text(R.id.tvMachineCode));
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.no_connect_to_remote), text(R.id.tvMachineCode));
    }

    @Test
    public void badFramesChangeNothingAndUnknownCodesGetTheirDefaultText() {
        // Status 8 is not a known status. With 0x20 in the flags byte, the same pump byte is
        // labelled as flow rather than power.
        engine.send(1, 8, 0x20, 0, 0, 7);
        engine.send(3, 19, 0, 0, 0, 0, 0, 0, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00);
        assertEquals("Unknown status", text(R.id.tvMainStatus));
        assertEquals("Pump flow: 7", text(R.id.tvStatusYouBengLiuLiang));
        // code 19 shows as no fault; run 0's bits and run -1's are left out
        assertEquals("No fault\n", text(R.id.tvErrorToast));

        // A frame only five bytes long, and a full frame with 0xAB in place of 0xAA, are both
        // dropped; status 5 would otherwise have shown Running.
        engine.notify(new byte[]{0x00, (byte) 0xAA, 1, 0, 5});
        byte[] wrongHeader = new byte[20];
        wrongHeader[1] = (byte) 0xAB;
        wrongHeader[2] = 1;
        wrongHeader[4] = 5;
        engine.notify(wrongHeader);
        assertEquals("Unknown status", text(R.id.tvMainStatus));
    }

    @Test
    public void runTimeProtectionAsksOnceAndSetsContinueWork() {
        // Run time 0xDC 0x05 is 1500 s, and reaching it opens the protection prompt.
        engine.send(1, 5, 0, 0xDC, 0x05);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.protect_time_reach), shadowOf(dialog).getTitle().toString());
        // Byte 19 of the app's status frame is the continue-work flag, which stays 0 until the
        // user agrees.
        assertEquals(0, engine.written()[19]);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.idle();
        // The flag reaches the engine with the next 2 s resend.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, engine.written()[19]);

        engine.send(1, 5, 0, 0xDC, 0x05);
        // Sending the same run time again does not raise a new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void gaugeDrawsItsDialInsideThePadding() {
        MainCircleSpeedView gauge = new MainCircleSpeedView(RuntimeEnvironment.getApplication());
        // Left padding 40 and top padding 20 on a 240 x 240 view leave a content area of 200 x
        // 220.
        gauge.setPadding(40, 20, 0, 0);
        gauge.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 240, 240);
        List<RectF> drawn = new ArrayList<>();
        gauge.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                // Only bitmap draws are recorded, and the first one is the dial.
                drawn.add(new RectF(dst));
            }
        });
        // content 200 x 220 from (40, 20): the dial is 200 across, centred at (140, 130)
        assertEquals(new RectF(40, 30, 240, 230), drawn.get(0));
    }
}
