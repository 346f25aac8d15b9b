/*
 * Tests the engine log file. A type 7 frame sequence from index 0 to 63 is written as hex lines
 * plus a position and time footer, and the file is named by the machine code. It is then uploaded
 * to a local HTTP server that stores files in a temporary folder. The tests also check that a lone
 * index 63 writes nothing and that the dashboard names its session log by a timestamp.
 */
package com.example.bleapp.enjet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.bleapp.enjet.constant.ConstantParam;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class EngineLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private File uploads;

    @Before
    public void startUploadServer() throws Exception {
        uploads = folder.newFolder();
        // Port 0 lets the system pick a free port, and the upload URL is then pointed at it.
        server = UploadServer.start(0, uploads);
        ConstantParam.FILE_UPLOAD_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopUploadServer() {
        server.stop(0);
    }

    private static File[] logFiles(String machineCode) {
        // Matches the files named by the machine code followed by a dash.
        return new File(ConstantParam.FILE_SAVE_CACHE).listFiles((dir, name) -> name.startsWith(machineCode + "-"));
    }

    @Test
    public void type7SequenceIsWrittenNamedByMachineCodeAndUploaded() throws Exception {
        Engine engine = Engine.connect(Engine.openDashboard(22.5, 113.25, 300.7));
        // The machine code, a run time of 125 s and a total of 3600 s are sent first; all three
        // show up in the file name or footer.
        engine.send(4, 'L', 'O', 'G', '-', '7');
        engine.send(1, 5, 0, 0x7D, 0x00);
        engine.send(2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x10, 0x0E, 0x00, 0x00);
        engine.send(7, 0, 0xAB);
        engine.send(7, 1);
        // Index 0 in byte 4 opens the sequence and index 63 closes it; the file is checked only
        // after this frame.
        engine.send(7, 63);

        File[] files = logFiles("LOG-7");
        assertEquals(1, files.length);
        // The name is the machine code, a dash, 14 digits and .txt.
        assertTrue(files[0].getName().matches("LOG-7-\\d{14}\\.txt"));
        String zeros = " 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        // Each 20-byte frame is one trimmed hex line ending in CRLF. The footer holds the
        // dashboard's fix and the same 02 05 and 62 05 times the dashboard shows, from 125 s and
        // 3600 + 125 s.
        assertEquals("00 AA 07 00 00 AB" + zeros + "\r\n"
                + "00 AA 07 00 01 00" + zeros + "\r\n"
                + "00 AA 07 00 3F 00" + zeros + "\r\n"
                + "\nLat:22.5\nLng:113.25\nHeightLevel:300.7"
                + "\nRun Time After Maintain:02 05 min\nTotalTime:62 05 min",
                new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.US_ASCII));
        File uploaded = new File(uploads, files[0].getName());
        // The upload finishes in the background, so the test polls until the copy reaches the
        // local file's length.
        Engine.waitUntil(() -> uploaded.length() == files[0].length());
        assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void index63WithoutIndex0WritesNothing() throws Exception {
        Engine engine = Engine.connect(Engine.openDashboard(0, 0, 0));
        engine.send(4, 'N', 'O', '-', '0');
        engine.send(7, 63);
        // Real time is waited, not looper time, so that any background write or upload would have
        // had time to appear.
        Thread.sleep(200);
        assertEquals(0, logFiles("NO-0").length);
        assertEquals(0, uploads.list().length);
    }

    @Test
    public void dashboardStartsAndStopsTheSessionLog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The session log's name has the date-time shape yyyy-MM-dd_HH-mm-ss.
        assertTrue(((String) ReflectionHelpers.getField(main.mWriteLog, "mName")).matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        controller.destroy();
        assertTrue(main.isDestroyed());
    }
}
