/*
 * Drives the Download Aadhaar page against StandInServer from captcha to saved PDF: the OTP for an
 * enrolment number comes in as an SMS broadcast, the OTP for an Aadhaar number is typed into a
 * dialog, and the file lands in the public Downloads folder and is opened in a viewer. Other tests
 * cover server errors, field errors in both modes, leaving the app during the download, no
 * network, and the fallback to the website when the server cannot be reached.
 */
package com.alsatix.aadhaarcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadAadhaarTest extends AppTestSupport {
    private MainActivity activity;
    private DownloadAadhaarFragment fragment;

    @Before
    public void mountStorage() {
        // Storage is marked as mounted before each test so the PDF can be written to the Downloads
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens Download Aadhaar from the home menu, grants the SMS permissions and waits for the captcha. */
    private void open() throws Exception {
        activity = startApp();
        clickButton(activity, "Download Aadhaar");
        // The page asks for the SMS permissions with request code 2, after the storage request
        // with code 0.
        answerPermissions(activity, 2, sms, true);
        fragment = (DownloadAadhaarFragment) page(activity);
        // captchaText is filled in once the captcha reply has been read, which marks the page as
        // ready.
        waitUntil(() -> fragment.captchaText != null);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        field(id).setText(text);
    }

    private void fillEnrolment() {
        type(R.id.edEnrollNo, "1234/12345/12345");
        type(R.id.edDate, "12/08/2016");
        type(R.id.edTime, "10:20:30");
        type(R.id.edName, "Ravi Kumar");
        type(R.id.edPincode, "110001");
        type(R.id.edMobileNumber, "9876543210");
        type(R.id.edCaptchaValue, StandInServer.lastCaptcha());
    }

    /** Opens the page, fills in an enrolment and waits until its OTP is sent. */
    private void requestEnrolmentOtp() throws Exception {
        open();
        fillEnrolment();
        click(activity.findViewById(R.id.btnOTP));
        // Download becomes enabled once the server has accepted the OTP request.
        waitUntil(() -> activity.findViewById(R.id.btnDownload).isEnabled());
    }

    private AlertDialog waitForAlert(String title) throws Exception {
        // Waits for an alert with this exact title, so alerts with other titles that are already
        // showing do not count.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void typeOtp(String otp) {
        Dialog otpDialog = latestDialog();
        ((EditText) otpDialog.findViewById(R.id.edOTP)).setText(otp);
        click(otpDialog.findViewById(R.id.OK));
    }

    private static String otpOf(String sms) {
        // The OTP is taken as the last six characters of the message.
        return sms.substring(sms.length() - 6);
    }

    /** The SMS_RECEIVED broadcast that the phone makes of a text message (a 3GPP deliver PDU). */
    private void receiveSms(String body) {
        // The body is encoded as UTF-16BE and follows a fixed header whose last byte is the body
        // length in bytes; a 10 character body gives 20 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] head = {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x65, 0x00, (byte) text.length};
        pdu.write(head, 0, head.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        // The broadcast carries the BROADCAST_SMS permission, as the system's own SMS broadcast
        // does.
        activity.sendBroadcast(intent, "android.permission.BROADCAST_SMS");
        idle();
    }

    @Test
    public void enrolmentOtpArrivesBySmsAndThePdfIsSavedAndOpened() throws Exception {
        requestEnrolmentOtp();
        // OTP stays disabled once it has been sent, so it cannot be requested twice.
        assertFalse(activity.findViewById(R.id.btnOTP).isEnabled());

        // Download, pressed while the SMS is already awaited, waits for it once more: one SMS, one download.
        click(activity.findViewById(R.id.btnDownload));
        receiveSms(StandInServer.lastSms());
        AlertDialog saved = waitForAlert("Successfull");
        // The file name is the one the server sends, stored under the public Downloads folder.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EAadhaar_123456789012.pdf");
        assertTrue(shadowOf(saved).getMessage().toString().contains("Downloaded, Saved in " + pdf.getPath()));
        // The saved file must begin with the PDF signature and not with an error page.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
        // Only one progress dialog is shown during the whole run; it ends at 100 and is dismissed.
        List<Dialog> progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).collect(Collectors.toList());
        assertEquals(1, progress.size());
        assertEquals(100, ((ProgressDialog) progress.get(0)).getProgress());
        assertFalse(progress.get(0).isShowing());

        // The success alert's positive button opens the saved file as application/pdf.
        click(saved.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(pdf.getPath(), viewer.getData().getPath());
    }

    @Test
    public void aadhaarNumberOtpGoesToRegisteredMobileAndIsTypedInTheDialog() throws Exception {
        open();
        String first = fragment.captchaText;
        click(activity.findViewById(R.id.btnCaptchaRefresh));
        // A refresh must change the captcha text the fragment holds.
        waitUntil(() -> !first.equals(fragment.captchaText));
        // Aadhaar number mode needs no date, time or mobile, and the OTP goes to the mobile
        // registered for that number.
        click(activity.findViewById(R.id.rdAadhaarNo));
        type(R.id.edEnrollNo, "1234/5678/9012");
        type(R.id.edName, "Ravi Kumar");
        type(R.id.edPincode, "110001");
        type(R.id.edCaptchaValue, StandInServer.lastCaptcha());
        click(activity.findViewById(R.id.btnOTP));
        // An Info alert says where the OTP will go, and the request continues only after its
        // positive button is pressed.
        AlertDialog info = waitForAlert("Info");
        assertTrue(shadowOf(info).getMessage().toString().contains("would be send to"));

        click(info.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> activity.findViewById(R.id.btnDownload).isEnabled());
        typeOtp("12345");
        // Five digits are refused with an error on the dialog's own field, and the dialog stays
        // open for the next try.
        assertEquals("Please enter 6 digit OTP.", ((EditText) latestDialog().findViewById(R.id.edOTP)).getError());
        typeOtp(otpOf(StandInServer.lastSms()));
        waitForAlert("Successfull");
    }

    @Test
    public void leavingTheAppDuringTheDownloadTakesDownItsProgressDialog() throws Exception {
        requestEnrolmentOtp();
        // The OTP is typed, and the app leaves the screen before the download's result comes in.
        Dialog otpDialog = latestDialog();
        ((EditText) otpDialog.findViewById(R.id.edOTP)).setText(otpOf(StandInServer.lastSms()));
        // performClick is used without idling, so the progress dialog is checked before the
        // download's result has been handled.
        otpDialog.findViewById(R.id.OK).performClick();
        Dialog progress = latestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The activity is paused and stopped before the looper runs, which is the state in which
        // the result arrives.
        controller.pause().stop();
        idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void wrongDetailsOrOtpShowTheServersError() throws Exception {
        open();
        fillEnrolment();
        // Only the name differs from the enrolment record, which is enough for the server to
        // reject the details.
        type(R.id.edName, "Ravi Kumari");
        click(activity.findViewById(R.id.btnOTP));
        assertTrue(shadowOf(waitForAlert("Error")).getMessage().toString().startsWith("Entered details do not match"));
        // Clears the earlier Error alert so that the wait below only matches the alert raised by
        // the OTP.
        ShadowAlertDialog.reset();
        type(R.id.edName, "Ravi Kumar");
        click(activity.findViewById(R.id.btnOTP));
        waitUntil(() -> activity.findViewById(R.id.btnDownload).isEnabled());
        String otp = otpOf(StandInServer.lastSms());
        // Picks an OTP that differs from the one sent, whatever its value.
        typeOtp(otp.equals("000000") ? "111111" : "000000");
        AlertDialog error = waitForAlert("Error");
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Invalid OTP"));
    }

    @Test
    public void eachWrongFieldGetsItsErrorInBothModes() throws Exception {
        open();
        // Each row holds the field id, a valid value, and the start of the error shown while the
        // field is still wrong.
        Object[][] enrolment = {
                {R.id.edEnrollNo, "1234/12345/12345", "Invalid Enrollment Number."},
                {R.id.edDate, "12/08/2016", "Please enter valid date"},
                {R.id.edTime, "10:20:30", "Please enter valid time"},
                {R.id.edName, "Ravi Kumar", "Invalid Value."},
                {R.id.edPincode, "110001", "Please enter your correct 6 digit Pin Code."},
                {R.id.edMobileNumber, "9876543210", "Please enter correct 10 digit mobile number."},
                {R.id.edCaptchaValue, StandInServer.lastCaptcha(), "Entered Captcha text does not matched."}};
        assertErrorsInTurn(enrolment);
        click(activity.findViewById(R.id.rdAadhaarNo));
        // The fields used in both modes are cleared so the Aadhaar mode starts again from its
        // first field.
        for (int id : new int[] {R.id.edEnrollNo, R.id.edName, R.id.edPincode, R.id.edCaptchaValue}) {
            type(id, "");
        }
        Object[][] aadhaar = {
                {R.id.edEnrollNo, "1234/5678/9012", "Invalid Aadhaar Number."},
                {R.id.edName, "Ravi Kumar", "Invalid Value."},
                {R.id.edPincode, "110001", "Please enter your correct 6 digit Pin Code."},
                {R.id.edCaptchaValue, StandInServer.lastCaptcha(), "Entered Captcha text does not matched."}};
        assertErrorsInTurn(aadhaar);
    }

    /** With each field left wrong in turn, OTP gives that field's error and sends nothing. */
    private void assertErrorsInTurn(Object[][] fields) {
        for (Object[] field : fields) {
            // Clearing the old error makes sure the check reads the error set by this press.
            field((Integer) field[0]).setError(null);
            click(activity.findViewById(R.id.btnOTP));
            assertTrue(field((Integer) field[0]).getError().toString().startsWith((String) field[2]));
            type((Integer) field[0], (String) field[1]);
        }
        // OTP still being enabled shows that no request was sent during the checks.
        assertTrue(activity.findViewById(R.id.btnOTP).isEnabled());
    }

    @Test
    public void noNetworkShowsTheSettingsAlert() throws Exception {
        activity = startApp();
        // With no network the page shows its Error alert before any request is made.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        clickButton(activity, "Download Aadhaar");
        answerPermissions(activity, 2, sms, true);
        AlertDialog alert = waitForAlert("Error");
        click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedRequestOffersTheWebsite() throws Exception {
        StandInServer.stop();
        try {
            activity = startApp();
            clickButton(activity, "Download Aadhaar");
            answerPermissions(activity, 2, sms, true);
            AlertDialog error = waitForAlert("Error");
            assertTrue(shadowOf(error).getMessage().toString().startsWith("Oops, Something went wrong."));
            click(error.getButton(DialogInterface.BUTTON_POSITIVE));
            // The Error alert's button leads to a Direct Download alert, whose positive button
            // opens entry 0 of the Url array.
            click(waitForAlert("Direct Download").getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(activity.getResources().getStringArray(R.array.Url)[0], page(activity).getArguments().getString("Url"));
            assertTrue(page(activity) instanceof WebPageFragment);
        } finally {
            StandInServer.start();
        }
    }
}
