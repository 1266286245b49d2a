/*
 * Drives the Check Aadhaar Status page against StandInServer: valid, pending, wrong captcha and
 * unknown enrolment answers, the separators inserted while typing, the error shown for each field,
 * and what happens when the request fails or there is no network. Each form goes in with the
 * captcha the server last handed out, read from StandInServer.lastCaptcha.
 */
package com.alsatix.aadhaarcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckStatusTest extends AppTestSupport {
    private MainActivity activity;

    /** Opens Check Aadhaar Status from the home menu and waits for its captcha. */
    private void open() throws Exception {
        activity = startApp();
        clickButton(activity, "Check Aadhaar Status");
        waitForCaptcha();
    }

    private void waitForCaptcha() throws Exception {
        // A drawable in the captcha view shows that the captcha request has returned.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.captcha)).getDrawable() != null);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String submit(String enrolment, String date, String time, String captcha) throws Exception {
        field(R.id.edEnrollNo).setText(enrolment);
        field(R.id.edDate).setText(date);
        field(R.id.edTime).setText(time);
        field(R.id.edCaptchaValue).setText(captcha);
        click(activity.findViewById(R.id.btnSubmit));
        TextView response = activity.findViewById(R.id.tvResponse);
        // The response shows "Please Wait..." while the request runs, so any other text means the
        // reply has arrived; a captcha is then awaited so the next submit can use
        // StandInServer.lastCaptcha.
        waitUntil(() -> !response.getText().toString().equals("Please Wait..."));
        waitForCaptcha();
        return response.getText().toString();
    }

    @Test
    public void rightEntryShowsTheStatusAndRefreshDrawsANewCaptcha() throws Exception {
        open();
        String first = StandInServer.lastCaptcha();
        click(activity.findViewById(R.id.btnCaptchaRefresh));
        waitForCaptcha();
        // A refresh must get a new captcha from the server, not show the old one again.
        assertTrue(!first.equals(StandInServer.lastCaptcha()));

        String status = submit("1234/12345/12345", "12/08/2016", "10:20:30", StandInServer.lastCaptcha());
        assertEquals("Your Aadhaar has been generated and dispatched by post. You can download your e-Aadhaar now.", status);
    }

    @Test
    public void infoBoxWrongCaptchaAndUnknownEnrolmentAnswers() throws Exception {
        open();
        assertEquals("Your enrolment is under process. Please check again after 15 days.",
                submit("2345/23456/23456", "01/02/2017", "09:15:00", StandInServer.lastCaptcha()));
        // Picks a guess that differs from the real captcha, so the answer is wrong whatever the
        // server generated.
        String wrong = StandInServer.lastCaptcha().equals("zzzzz") ? "yyyyy" : "zzzzz";
        assertEquals("Invalid Captcha", submit("2345/23456/23456", "01/02/2017", "09:15:00", wrong));
        String unknown = submit("9999/99999/99999", "01/02/2017", "09:15:00", StandInServer.lastCaptcha());
        assertTrue(unknown.startsWith("No record found"));
        assertTrue(unknown.contains("Please contact your nearest Aadhaar enrollment center."));
    }

    @Test
    public void fieldsGetSeparatorsAsTypedAndEachWrongFieldItsError() throws Exception {
        open();
        // Each row holds the field id, the characters to type, the text expected after typing, and
        // the start of the field's error.
        Object[][] fields = {
                {R.id.edEnrollNo, "12341234512345", "1234/12345/12345", "Invalid Enrollment Number."},
                {R.id.edDate, "12082016", "12/08/2016", "Please enter date in"},
                {R.id.edTime, "102030", "10:20:30", "Please enter time in HH:mm:ss format."},
                {R.id.edCaptchaValue, "abcde", "abcde", "Invalid Text"}};
        for (Object[] field : fields) {
            // Submit stops at the first field still wrong; since the rows are fixed in order, the
            // error moves down one field on each pass.
            click(activity.findViewById(R.id.btnSubmit));
            EditText input = field((Integer) field[0]);
            assertTrue(input.getError().toString().startsWith((String) field[3]));
            // Characters are added one at a time so the field's watcher inserts separators as they
            // come, for example 12341234512345 becomes 1234/12345/12345.
            for (char c : ((String) field[1]).toCharArray()) {
                input.getText().append(c);
            }
            assertEquals(field[2], input.getText().toString());
        }
    }

    @Test
    public void failedRequestOffersTheStatusWebsite() throws Exception {
        // With the server down the first request fails; the finally block starts it again for the
        // class's other tests.
        StandInServer.stop();
        try {
            activity = startApp();
            clickButton(activity, "Check Aadhaar Status");
            TextView response = activity.findViewById(R.id.tvResponse);
            waitUntil(() -> response.getText().toString().equals("Something went wrong"));
            click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(page(activity) instanceof WebPageFragment);
            // The website offered is entry 1 of the Url array.
            assertEquals(activity.getResources().getStringArray(R.array.Url)[1], page(activity).getArguments().getString("Url"));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void noNetworkShowsTheSettingsAlert() throws Exception {
        activity = startApp();
        // A null active network makes the page show the offline alert rather than send anything.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        clickButton(activity, "Check Aadhaar Status");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network connection, please enable mobile data.", shadowOf(alert).getMessage().toString());
        click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
