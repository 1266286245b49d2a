/*
 * Robolectric tests of the app's web pages: which URL each button loads, the progress spinner, the
 * answer given to certificate errors, the Update Aadhaar page's file chooser, and the permission
 * prompts in front of Update and Download Aadhaar. RecordingHandler replaces WebView's
 * SslErrorHandler to record whether the page called proceed or cancel. MediaStoreProvider answers
 * media-store calls for the camera case. Each test gets its activity from startApp and reads
 * dialogs through latestDialog. The WebView's clients are taken from its Robolectric shadow and
 * called directly, as a loading page would call them.
 */
package com.alsatix.aadhaarcard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppTestSupport {

    /** Records the answer the page gives to a certificate error. */
    private static final class RecordingHandler extends SslErrorHandler {
        /**
         * Stays null until the page answers, then holds the name of the last method called.
         */
        String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    /** The media store, as far as a camera intent's start asks it: it scans the photo's file and names it by a content URI. */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Static because the test keeps no reference to the provider instance; it holds the arg of
         * the latest call(), which the camera test compares with the path the page received.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void webPagesLoadTheirUrlWithProgressAndRefuseSslErrorsWarningOnce() {
        MainActivity activity = startApp();
        String[] urls = activity.getResources().getStringArray(R.array.Url);
        String[] buttons = {"Check Update Status", "Find Aadhaar", "Locate Enrollment Centre", "Book Appointment", "FAQ", "Contact Us", "Privacy Policy"};
        // Button i must load urls[i + 3]: 'Check Update Status' is checked against urls[3], and
        // 'Privacy Policy' at i = 6 against urls[9].
        for (int i = 0; i < buttons.length; i++) {
            // Back, then idle, comes before every button after the first, to return to the screen
            // with the buttons before the next click.
            if (i > 0) {
                activity.onBackPressed();
                idle();
            }
            clickButton(activity, buttons[i]);
            assertEquals(urls[i + 3], shadowOf((WebView) activity.findViewById(R.id.webV)).getLastLoadedUrl());
        }
        WebView web = activity.findViewById(R.id.webV);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        View progress = activity.findViewById(R.id.progress_spinner);
        // Finishing hides the spinner and starting shows it again; each call is made with urls[9],
        // the page last loaded.
        client.onPageFinished(web, urls[9]);
        assertEquals(View.GONE, progress.getVisibility());
        client.onPageStarted(web, urls[9], null);
        assertEquals(View.VISIBLE, progress.getVisibility());

        RecordingHandler first = new RecordingHandler();
        // A first certificate error shows the warning dialog, and after its OK the handler has
        // been told to cancel.
        client.onReceivedSslError(web, first, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, urls[9]));
        AlertDialog warning = (AlertDialog) latestDialog();
        assertEquals("Web server ssl certificate is untrusted. The page will not be opened.", message(warning));
        click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancel", first.answer);
        // A later error, even of another kind, is cancelled without a dialog: the latest dialog is
        // still the first warning.
        RecordingHandler second = new RecordingHandler();
        client.onReceivedSslError(web, second, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, urls[9]));
        assertEquals("cancel", second.answer);
        assertSame(warning, latestDialog());
    }

    @Test
    public void updateAadhaarPageHandsThePickedImageOrPhotoToItsFileChooserAndRefusesSslErrors() {
        MainActivity activity = startApp();
        clickButton(activity, "Update Aadhaar");
        assertTrue(page(activity) instanceof FileChooserWebFragment);
        WebView web = activity.findViewById(R.id.webV);
        assertEquals(activity.getResources().getStringArray(R.array.Url)[2], shadowOf(web).getLastLoadedUrl());

        // A one-slot array lets the lambdas, which may only capture effectively final locals,
        // store the value each chooser delivers.
        Uri[][] received = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> received[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/external/images/1");
        // An OK result with data hands that one URI to the callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> received[0] = value, null);
        // A cancelled result gives the callback null, not an empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // The camera app answers with an empty intent: the photo it saved is what the page gets.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        // With this activity and its IMAGE_CAPTURE filter registered, Robolectric's package
        // manager resolves a capture intent to a camera app.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Media-store calls through MediaStore.AUTHORITY now reach MediaStoreProvider.call.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> received[0] = value, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result carries no data, so the URI the page gets must come from the provider: its
        // path equals the arg the provider's call received.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(MediaStoreProvider.scanned, received[0][0].getPath());

        RecordingHandler handler = new RecordingHandler();
        // The Update Aadhaar page cancels certificate errors too, after its dialog's OK.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, shadowOf(web).getLastLoadedUrl()));
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancel", handler.answer);
    }

    @Test
    public void updateAadhaarWithoutStorageExplainsAsksAndReplaysTheNavigationOnAGrant() {
        MainActivity activity = startApp();
        shadowOf(activity.getApplication()).denyPermissions(storage);
        // Storage is denied and a rationale is due, so clicking Update Aadhaar shows the
        // explanation dialog first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        clickButton(activity, "Update Aadhaar");
        // Declining the explanation only shows a toast.
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("External Storage permission is required to save downloaded Aadhaar card.", ShadowToast.getTextOfLatestToast());

        clickButton(activity, "Update Aadhaar");
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Accepting leads to a request that answerPermissions answers under code 1 with false, and
        // SlideShowFragment stays the page.
        answerPermissions(activity, 1, storage, false);
        assertTrue(page(activity) instanceof SlideShowFragment);

        // Without a rationale the request is made at once, and a grant under code 1 opens the
        // FileChooserWebFragment the click was for.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        clickButton(activity, "Update Aadhaar");
        answerPermissions(activity, 1, storage, true);
        assertTrue(page(activity) instanceof FileChooserWebFragment);
    }

    @Test
    public void downloadAadhaarAsksForSmsWithRationaleAndWhenDeniedForGoodOffersSettings() {
        MainActivity activity = startApp();
        // Download Aadhaar needs Receive SMS; with a rationale due it shows that explanation
        // first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(sms[0], true);
        clickButton(activity, "Download Aadhaar");
        AlertDialog rationale = (AlertDialog) latestDialog();
        assertTrue(message(rationale).startsWith("Without Receive SMS permission"));
        click(rationale.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Receive SMS  permission is required to Read OTP message.", ShadowToast.getTextOfLatestToast());

        // A denial under code 2 with no rationale due brings the settings dialog. Its OK starts an
        // activity for this app's package URI while the slide show stays.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(sms[0], false);
        clickButton(activity, "Download Aadhaar");
        answerPermissions(activity, 2, sms, false);
        AlertDialog settings = (AlertDialog) latestDialog();
        assertTrue(message(settings).startsWith("Receive SMS permission is required"));
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("package:com.alsatix.aadhaarcard", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(page(activity) instanceof SlideShowFragment);
    }
}
