/*
 * Robolectric tests of MainActivity's options menu and of the dialogs it shows as it starts. They
 * cover the share, rate and about items, an update dialog once the store page has reported a newer
 * version, a rate-me dialog from the second start on, and each page's ads through pause, resume,
 * stop and destroy. Within one test, restart() builds a new MainActivity over the preferences that
 * earlier starts wrote. StandInServer.storeVersion is static and shared by every test, so the
 * newer-version test resets it to 1.0 in finally.
 */
package com.alsatix.aadhaarcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuAndStartChecksTest extends AppTestSupport {
    /**
     * The market URI that the rate item and the positive buttons of both start dialogs are
     * expected to open.
     */
    private static final String market = "market://details?id=com.alsatix.aadhaarcard";

    /**
     * setup() drives create, start, resume and visible, so each call repeats the start checks of a
     * real launch.
     */
    private static MainActivity restart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void optionsMenuSharesRatesAndShowsAbout() {
        MainActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.alsatix.aadhaarcard"));

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
        // From here Robolectric refuses to start an activity that nothing resolves, so the second
        // rate click fails and the app's toast is expected instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        idle();
        assertTrue(page(activity) instanceof AboutFragment);
    }

    @Test
    public void newerStoreVersionShowsTheUpdateDialogOnTheNextStart() throws Exception {
        StandInServer.storeVersion = "1.1";
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(startApp());
            // The first start stores the store version as an int (1.1 as 11, 1.0 as 10) only some
            // time later, so the test waits for it before restarting.
            waitUntil(() -> preferences.getInt("version", 0) == 11);

            MainActivity activity = restart();
            AlertDialog update = (AlertDialog) latestDialog();
            assertTrue(message(update).startsWith("Your App is expired"));
            click(update.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());

            activity = restart();
            // The negative button of the update dialog finishes the activity.
            click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
            assertTrue(activity.isFinishing());
        } finally {
            StandInServer.storeVersion = "1.0";
        }
    }

    @Test
    public void sameStoreVersionShowsNoUpdateDialog() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(startApp());
        waitUntil(() -> preferences.getInt("version", 0) == 10);
        restart();
        // With 1.0 stored as 10 no update dialog appears, and the second start shows the rate-me
        // dialog in its place.
        assertTrue(message((AlertDialog) latestDialog()).startsWith("If you find this app useful"));
    }

    @Test
    public void rateMeAsksOnTheSecondStartUntilAnswered() {
        startApp();
        assertNull(latestDialog());
        MainActivity second = restart();
        AlertDialog rate = (AlertDialog) latestDialog();
        assertTrue(message(rate).startsWith("If you find this app useful"));
        click(rate.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(market, shadowOf(second).getNextStartedActivity().getDataString());
        restart();
        // After a positive answer the third start opens no new dialog, so the latest one is still
        // the answered rate dialog.
        assertSame(rate, latestDialog());
    }

    @Test
    public void everyPageRunsItsAdsThroughPauseResumeStopAndDestroy() {
        // Both permissions are granted before the loop, so Download and Update Aadhaar open their
        // pages rather than asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(sms);
        for (String button : new String[] {"Download Aadhaar", "Check Aadhaar Status", "Update Aadhaar", "FAQ", "Privacy Policy"}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            clickButton(controller.get(), button);
            // The test only requires that none of these lifecycle steps throws while a page is
            // open.
            controller.pause().resume().pause().stop().destroy();
        }
    }
}
