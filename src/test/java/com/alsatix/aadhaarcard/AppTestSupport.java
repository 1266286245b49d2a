package com.alsatix.aadhaarcard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a person does, with the stand-in server up, and waits on its tasks. */
abstract class AppTestSupport {
    static final String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    static final String[] sms = {"android.permission.READ_PHONE_STATE", "android.permission.READ_SMS", "android.permission.RECEIVE_SMS"};

    @BeforeClass
    public static void serve() throws Exception {
        StandInServer.start();
    }

    /** The last started app's controller, to send it to the background. */
    static ActivityController<MainActivity> controller;

    /** MainActivity after its start, with the storage permission it asks for granted. */
    static MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answerPermissions(activity, 0, storage, true);
        return activity;
    }

    /** Answers the request the activity made, as the system dialog does. */
    static void answerPermissions(MainActivity activity, int requestCode, String[] permissions, boolean granted) {
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** Runs what the main looper has due within half a second, animations included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Runs the main looper until the condition holds, as the app's tasks answer. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for the app");
    }

    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the button that shows the text, as a person does. */
    static void clickButton(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        click(found.get(0));
    }
}
