/*
 * Drives the front, splash, dashboard and help screens through Robolectric, clicking real views
 * and reading what they show. Robolectric records activity starts instead of performing them. The
 * tests take each recorded intent and build the next screen from that same intent, so its extras
 * arrive as they would on a device. The chosen language is shared state: a button on one screen
 * decides which strings, labels and help pages later screens show. The tests observe it only
 * through visible text and LanguageManager.
 */
package com.example.bleapp.enjet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.bleapp.enjet.constant.ConstantParam;
import com.example.bleapp.enjet.utils.LanguageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and their click listeners are bound before a test touches them.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The screen the button opens, started as the system would. */
    private static MainActivity follow(Activity from, int buttonId) {
        from.findViewById(buttonId).performClick();
        // This pops the oldest recorded start, so each call sees the intent from its own click and
        // not one left over from an earlier button. If the click started nothing, this returns
        // null and the next line fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String machineCode(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvMachineCode)).getText().toString();
    }

    @Test
    public void launcherOpensFrontAndSplashOnTheStartedApplication() {
        List<String> launchers = new ArrayList<>();
        // Asks the package manager, as a home screen would, for this app's MAIN/LAUNCHER
        // activities only.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(FrontActivity.class.getName()));
        assertTrue(launchers.contains(SplashScreenActivity.class.getName()));
        assertTrue(RuntimeEnvironment.getApplication() instanceof EnjetApplication);
        // The cache folder must already exist once the application has started, before any screen
        // has opened.
        assertTrue(new File(ConstantParam.FILE_SAVE_CACHE).isDirectory());
    }

    @Test
    public void frontLanguageButtonsOpenTheDashboardInThatLanguage() {
        FrontActivity front = open(FrontActivity.class);
        // No device is attached, so the machine code label shows the not-connected text in the
        // chosen language.
        assertEquals("未连接", machineCode(follow(front, R.id.btnChinese)));
        assertEquals("未连接", machineCode(follow(front, R.id.btnTurb)));
        assertEquals("Not connected", machineCode(follow(front, R.id.btnEnglish)));
        // btnTurb shows whichever language was chosen last: Chinese right after btnChinese,
        // English right after btnEnglish. It opens the dashboard without picking a language of its
        // own.
        MainActivity main = follow(front, R.id.btnTurb);
        assertEquals("Not connected", machineCode(main));

        main.findViewById(R.id.ivHelp).performClick();
        // The help icon only starts HelpActivity, while the return icon finishes the dashboard
        // itself.
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ivReturn).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void frontPumpShowsTheDialogAndExitReturnClose() {
        FrontActivity front = open(FrontActivity.class);
        front.findViewById(R.id.btnPump).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(front.getString(R.string.function_working), shadowOf(dialog).getTitle().toString());
        // Cancelling closes the dialog and leaves the front screen open, which the next two
        // assertions check after Engine.idle().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Engine.idle();
        assertFalse(dialog.isShowing());
        assertFalse(front.isFinishing());
        front.findViewById(R.id.btnExit).performClick();
        assertTrue(front.isFinishing());
        // A new front screen is built because the first one is already finishing after Exit.
        FrontActivity again = open(FrontActivity.class);
        again.findViewById(R.id.btnReturn).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void splashShowsItsControlsAfterFiveSeconds() {
        SplashScreenActivity splash = open(SplashScreenActivity.class);
        View controls = splash.findViewById(R.id.ll_control);
        assertEquals(View.GONE, controls.getVisibility());
        // Back is ignored while the controls are still hidden.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        // Advances the main looper's clock by five seconds, so the delayed task that reveals the
        // controls runs without real waiting.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, controls.getVisibility());

        splash.findViewById(R.id.btnChinese).performClick();
        // The Chinese button stores 5 and the English one stores 0; the help test switches with
        // the same 5 and gets Chinese pages.
        assertEquals(5, LanguageManager.getCurrentLang(splash));
        // the background scanner toasts through the application's resources
        assertEquals("连接成功", RuntimeEnvironment.getApplication().getString(R.string.connect_success));
        splash.findViewById(R.id.btnEnglish).performClick();
        assertEquals(0, LanguageManager.getCurrentLang(splash));
        // Once the controls are shown, back closes the splash screen.
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        SplashScreenActivity again = open(SplashScreenActivity.class);
        again.findViewById(R.id.btnExit).performClick();
        assertTrue(again.isFinishing());
    }

    /** The help screen's three buttons show these titles and the pages first to first + 2. */
    private static void assertPages(HelpActivity help, int first, String... titles) throws Exception {
        // The button order matches the page offsets 0, 1 and 2 added to first.
        int[] buttons = {R.id.btnHelpUserInfo, R.id.btnHelpNormalQuestion, R.id.btnHelpAboutUs};
        WebView info = (WebView) help.findViewById(R.id.wvInfo);
        // the screen opens on the first page
        assertEquals("file:///android_asset/" + first + ".html", shadowOf(info).getLastLoadedUrl());
        for (int i = 0; i < 3; i++) {
            String page = (first + i) + ".html";
            help.findViewById(buttons[i]).performClick();
            assertEquals("file:///android_asset/" + page, shadowOf(info).getLastLoadedUrl());
            assertEquals(titles[i], ((TextView) help.findViewById(R.id.tvTitleInfo)).getText().toString());
            try (InputStream in = help.getAssets().open(page)) {
                // The \A delimiter makes the whole asset a single token, so this checks that the
                // page file itself carries the heading that the title label shows.
                assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>" + titles[i] + "</h1>"));
            }
        }
    }

    @Test
    public void helpShowsThePagesOfTheCurrentLanguage() throws Exception {
        HelpActivity help = open(HelpActivity.class);
        // Without a switch, the help screen is English and uses pages 4 to 6.
        assertPages(help, 4, "User info", "Common questions", "About us");
        help.findViewById(R.id.btnHelpReturn).performClick();
        assertTrue(help.isFinishing());

        ((EnjetApplication) RuntimeEnvironment.getApplication()).switchLang(5);
        // Chinese uses pages 1 to 3. A fresh screen is built because the first one has already
        // finished.
        assertPages(open(HelpActivity.class), 1, "用户须知", "常见问题", "关于我们");
    }
}
