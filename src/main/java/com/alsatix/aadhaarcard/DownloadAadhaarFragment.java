/*
 * Fetches an e-Aadhaar letter from the UIDAI site in steps: load a captcha and CSRF token, check
 * the form, ask for an OTP, take the OTP from an incoming SMS or from typed entry, then download
 * the PDF. Each step sets a URL, method, params and action string on the shared HttpRequest
 * `request` and starts a RequestTask. The task runs the matching AadhaarClient call off the UI
 * thread, and handleResult branches on the same action to update the UI and start the next step.
 * The captcha load must run first, because it creates `client` and `request` and sets `csrfToken`
 * and `captchaText`, which the later steps read. A finished download reloads the captcha, so the
 * cycle starts again.
 */
package com.alsatix.aadhaarcard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsMessage;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

/**
 * Hosts the form and acts as both the radio-group listener, which switches between
 * enrollment-number and Aadhaar-number modes, and the click listener for the refresh, OTP and
 * download buttons.
 */
public class DownloadAadhaarFragment extends Fragment implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private EditText inputPincode, inputCaptcha;
    private ProgressBar progressSpinner;
    /**
     * Only the task started last is kept here, so onStop can cancel at most that one task.
     */
    private RequestTask requestTask;

    /**
     * Replaced only by loadCaptcha, and every later step changes this same object, so fields set
     * by one step stay until they are overwritten or the params are cleared.
     */
    private HttpRequest request;
    private String nameValue, pincodeValue, captchaValue;
    /**
     * Holds the text the client returned with the captcha image, and onClick compares the user's
     * entry with it, ignoring case. While it is null, equalsIgnoreCase returns false, so the OTP
     * request cannot pass validation before a captcha has loaded.
     */
    public String captchaText = null;
    private Button btnOTP, btnDownload;
    private ImageButton btnCaptchaRefresh;
    /**
     * Set by onCheckedChanged. It picks the length check in onClick (14 or 16) and makes
     * requestOtp send DATETIME and MOBILE empty.
     */
    private boolean isAadhaarMode = false;
    private String mobileNumber = "";
    private String dateValue = "";
    private String timeValue = "";
    private String enrollmentValue;
    private EditText InputEnrollNo;
    /**
     * Null until a captcha page has been fetched in the background task, and requestOtp does
     * nothing while it is null.
     */
    private String csrfToken = null;
    private ImageView captchaImage;

    AadhaarClient client;
    private BroadcastReceiver smsReceiver = null;
    protected Dialog otpDialog;

    /**
     * Static, so the saved PDF path is shared by every instance of this fragment. It is written on
     * a successful download and read by the "Open" button of showAlert.
     */
    private static String pdfPath = "";
    private InterstitialAd interstitialAd;
    private DateInputFormatter inputFieldHelper;
    private ProgressDialog progressDialog;
    AdView adView;

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    private void startTask(HttpRequest request) {
        // A fresh task is made on each call because an AsyncTask instance can be executed only
        // once. From Honeycomb on, THREAD_POOL_EXECUTOR lets tasks run in parallel instead of one
        // after another on the default serial executor.
        requestTask = new RequestTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        else
            requestTask.execute(request);
    }

    /**
     * Posts the OTP, the captcha entry and the token to the letter endpoint under the action
     * "download", which also makes onPreExecute show the horizontal progress dialog.
     */
    private void downloadAadhaar(String otpNumber) {
        request.setUrl("https://eaadhaar.uidai.gov.in/generateEAadhaarLetter.html");
        request.setMethod("POST");

        request.setAction("download");


        // The PDF goes to the public Downloads folder only when external storage is mounted. If it
        // is not, a toast is shown and the request still starts with the file path it already
        // holds.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            request.setFilePath(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).toString());
        } else {
            Toast.makeText(getActivity(), "SdCard Not Found.", Toast.LENGTH_LONG).show();
        }


        // The shared request still carries the fields from requestOtp, so they are cleared before
        // the download fields are added.
        request.clearParams();
        request.addParam("CSRFToken", csrfToken);
        request.addParam("otpField", otpNumber);
        request.addParam("imgText", captchaValue);
        request.addParam("CSRFToken", csrfToken);
        startTask(request);
    }

    private void requestOtp() {
        // Needs a live network and a token from the captcha load. If either is missing, only a
        // toast is shown and the spinner is hidden.
        if (isNetworkAvailable() && csrfToken != null) {
            // The token is read from the shared request before its params are cleared, so the
            // value sent below is the request's current one.
            csrfToken = request.getToken();

            request.clearParams();
            request.setUrl("https://eaadhaar.uidai.gov.in/genOTPByValidatingDetails.html");
            request.setMethod("POST");
            request.addParam("EID", enrollmentValue);
            request.addParam("NAME", nameValue);
            request.addParam("PINCODE", pincodeValue);
            request.addParam("CAPTCHA", captchaValue);
            request.addParam("CSRFToken", csrfToken);
            request.setAction("reqOTP");

            // The server gets DATETIME and MOBILE in both modes. In enrollment mode the date and
            // time are joined with one space, so "dd/mm/yyyy" and "HH:mm:ss" give "dd/mm/yyyy
            // HH:mm:ss".
            if (this.isAadhaarMode) {
                request.addParam("DATETIME", "");
                request.addParam("MOBILE", "");
            } else {
                request.addParam("DATETIME", dateValue + " " + timeValue);
                request.addParam("MOBILE", mobileNumber);
            }
            startTask(request);
        } else {
            Toast.makeText(getActivity(), "No Service, Check Internet....!", Toast.LENGTH_LONG)
                    .show();
            progressSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Listens for the OTP by SMS and also shows a dialog to type it in; either path calls
     * downloadAadhaar and dismisses the dialog. The receiver stays registered after the dialog
     * closes, until the next call here or onStop.
     */
    private void waitForOtp() {
        // A receiver left from an earlier wait is unregistered first, so that one SMS starts one
        // download.
        if (smsReceiver != null) {
            try {
                getActivity().unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException e) {
                // onStop may have unregistered it already
            }
        }
        //	      Register on sms received event
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;
                // An intent with no extras is ignored without reading any message.
                if (bundle != null) {
                    try {
                        // From KitKat on, the platform helper builds the messages from the intent.
                        // Older versions read the raw "pdus" extra and decode each PDU in turn.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);

                        } else {

                            Object pdus[] = (Object[]) bundle.get("pdus");
                            msgs = new SmsMessage[pdus.length];

                            for (int i = 0; i < msgs.length; i++) {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            }
                        }


                        // Each part is checked on its own, and a part matches when the sender
                        // contains "ADHAAR" or the body contains the OTP phrase.
                        for (int i = 0; i < msgs.length; i++) {
                            String address = msgs[i].getOriginatingAddress();
                            String message = msgs[i].getMessageBody();
                            if (address.contains("ADHAAR") || message.contains("e-Aadhaar: Your One Time Password is")) {
                                // The OTP is the six characters after the last "is " in the body.
                                // For "...Password is 123456", lastIndexOf finds the "is " and
                                // adding 3 skips past it, so substring returns "123456".
                                int indexPosition = message.lastIndexOf("is ") + 3;
                                String otp = message.substring(indexPosition, indexPosition + 6);
                                Toast.makeText(getActivity(), "successfully recieved OTP, Downloading Aadhaar", Toast.LENGTH_LONG).show();
                                downloadAadhaar(otp);
                                otpDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        // Messages that cannot be read are ignored
                    }
                }
            }
        };

        // The highest priority puts this receiver ahead of lower-priority receivers of the ordered
        // SMS broadcast.
        IntentFilter intentFilter = new IntentFilter(
                "android.provider.Telephony.SMS_RECEIVED");
        intentFilter.setPriority(Integer.MAX_VALUE);
        try {
            // Requiring BROADCAST_SMS means only a sender holding that permission can reach this
            // receiver. A failed registration is only logged, and the manual-entry dialog below is
            // still shown.
            getActivity().registerReceiver(smsReceiver, intentFilter,
                    android.Manifest.permission.BROADCAST_SMS, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new dialog is built on each call, and the receiver above dismisses whichever one is
        // current when it fires.
        otpDialog = new Dialog(getActivity());
        otpDialog.setTitle("Waiting for OTP...");
        otpDialog.setContentView(R.layout.otpdialog);
        final EditText edOTP = (EditText) otpDialog
                .findViewById(R.id.edOTP);
        Button btnOK = (Button) otpDialog.findViewById(R.id.OK);
        otpDialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String otpNumber = edOTP.getText().toString();
                // Fewer than six characters is rejected, while longer input passes and is sent
                // exactly as typed.
                if (TextUtils.isEmpty(otpNumber) || otpNumber.length() < 6) {
                    edOTP.setError("Please enter 6 digit OTP.");
                } else {
                    downloadAadhaar(otpNumber);
                    otpDialog.dismiss();
                }
            }
        });

    }

    /**
     * Starts a fresh session: new client and request objects, so no params, token or action carry
     * over. The buttons go back to the OTP-request step.
     */
    private void loadCaptcha() {
        client = null;
        request = null;

        btnOTP.setEnabled(true);
        btnDownload.setEnabled(false);
        this.captchaImage.setImageDrawable(null);

        // The client is built with the app's AssetManager.
        AssetManager assetManager = getResources().getAssets();
        client = new AadhaarClient(assetManager);
        request = new HttpRequest();
        request.setUrl("https://eaadhaar.uidai.gov.in");
        request.setMethod("GET");
        request.setAction("drawCaptcha");


        // With no network no task starts, and the alert's "Settings" button opens the wireless
        // settings screen.
        if (isNetworkAvailable()) {
            startTask(request);
        } else {
            showAlert("Error", "Settings",
                    "No network connection, please enable mobile data.");
        }
    }

    /**
     * The positive button's label is also its command: "Settings", "Submit" and "Open" each act,
     * compared ignoring case. Any other label, such as "OK", opens the "Direct Download" prompt.
     * The negative button only closes the dialog.
     */
    public void showAlert(String headerMesg, final String buttonType,
                          String bodyMesg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(headerMesg);
        builder.setMessage(bodyMesg);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setNegativeButton("Cancle",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setPositiveButton(buttonType,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (buttonType.equalsIgnoreCase("Settings")) {
                            startActivity(new Intent(
                                    Settings.ACTION_WIRELESS_SETTINGS));
                        } else if (buttonType.equalsIgnoreCase("Submit")) {
                            // Reached when the reqOTP reply says the OTP "would be send to" a
                            // number. It reuses the params requestOtp left on the shared request
                            // and changes only the URL, method and action.
                            request.setUrl("https://eaadhaar.uidai.gov.in/sendOTPtoRegisteredMobile.html");
                            request.setMethod("POST");
                            request.setAction("sendOTPtoRegisteredMobile");
                            startTask(request);

                        } else if (buttonType.equalsIgnoreCase("Open")) {
                            // Only an existing file is opened. If the path does not exist, the
                            // button does nothing.
                            File localFile = new File(pdfPath);
                            if (localFile.exists()) {
                                Uri target = Uri.fromFile(localFile);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(target, "application/pdf");
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No app available for this mimetype, offer the downloads folder instead
                                    Toast.makeText(getActivity(), "No software for PDF", Toast.LENGTH_SHORT).show();
                                    // With no PDF viewer installed, a chooser is opened on the
                                    // Downloads folder, typed as PDF, instead.
                                    String pdfFolder = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS)
                                            .toString();
                                    Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                                    Uri cpath = Uri.parse(pdfFolder);
                                    intent1.setDataAndType(cpath, "application/pdf");
                                    startActivity(Intent.createChooser(intent1, "Open folder"));
                                }
                            }
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Direct Download")
                                    .setMessage(
                                            "Do You want to download your Aadhar from website?")
                                    .setNegativeButton("No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            })
                                    .setPositiveButton("Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // "Yes" shows a WebPageFragment with the first entry
                                                    // of R.array.Url at position 0. It replaces
                                                    // content_frame and is added to the back stack, so
                                                    // Back returns to this form.
                                                    Bundle bundle = new Bundle();
                                                    FragmentTransaction ft = getActivity()
                                                            .getSupportFragmentManager()
                                                            .beginTransaction();

                                                    String[] myResArray = getResources().getStringArray(R.array.Url);
                                                    bundle.putString("Url", myResArray[0]);
                                                    bundle.putInt("position", 0);

                                                    WebPageFragment fragment = new WebPageFragment();
                                                    fragment.setArguments(bundle);
                                                    ft.setCustomAnimations(
                                                            R.anim.enter_from_right,
                                                            R.anim.exit_to_left,
                                                            R.anim.enter_from_left,
                                                            R.anim.exit_to_right);
                                                    ft.replace(R.id.content_frame,
                                                            fragment);
                                                    ft.addToBackStack("mTitle");
                                                    ft.commit();
                                                }
                                            }).create().show();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Inner, non-static class, so it reads and writes the fragment's client, request, csrfToken
     * and progressDialog directly.
     */
    public class RequestTask extends AsyncTask<HttpRequest, String, HttpRequest> {

        @Override
        protected HttpRequest doInBackground(HttpRequest... requests) {
            return executeRequest(requests);
        }

        /**
         * Every branch catches its own exception and only logs it, leaving the response null.
         */
        protected HttpRequest executeRequest(HttpRequest... requests) {
            HttpRequest response = null;

            // The task picks its branch from requests[0].getAction(). That is the string given to
            // request.setAction(...) by loadCaptcha, requestOtp, downloadAadhaar or showAlert's "Submit"
            // path. A value matching none of them leaves response null, and handleResult then
            // shows the generic error.
            if (requests[0].getAction().equals("drawCaptcha")) {
                try {

                    // The captcha takes two calls: the page fetch yields the token, and the
                    // returned object is then sent as a POST to the image endpoint.
                    HttpRequest captchaPage = client.fetchCaptchaPage(requests[0]);

                    if (captchaPage != null) {
                        // Written on the background thread and read later on the UI thread by
                        // requestOtp and downloadAadhaar.
                        csrfToken = captchaPage.getToken();
                        captchaPage.setUrl("https://eaadhaar.uidai.gov.in/captcha-image.html");
                        captchaPage.setMethod("POST");
                        response = client.fetchCaptchaImage(captchaPage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requests[0].getAction().equals("reqOTP")) {

                try {
                    response = client.submitOtpRequest(requests[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requests[0].getAction().equals("sendOTPtoRegisteredMobile")) {

                try {
                    response = client.submitRegisteredMobileRequest(requests[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requests[0].getAction().equals("download")) {

                try {
                    // The task itself is passed so the client can call reportProgress while the
                    // file downloads.
                    response = client.downloadLetter(requests[0], this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            progressSpinner.setVisibility(View.VISIBLE);

            // Reads the fragment's shared request rather than the task's parameter. startTask is
            // always given that same object, so the two agree.
            if (request.getAction().equals("download")) {

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Downloading file. Please wait...");
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(HttpRequest result) {
            handleResult(result);
        }

        /**
         * The action checks are separate ifs, but a result carries one action, so at most one of
         * them runs.
         */
        protected void handleResult(HttpRequest result) {
            if (result != null) {

                if (result.getAction().equals("drawCaptcha")) {
                    captchaImage.setImageBitmap(result.getBitmap());
                    captchaImage.setBackgroundResource(0);
                    captchaText = result.getCaptchaText();
                }
                if (result.getAction().equals("reqOTP")) {
                    // Each indexOf must be above 0, so a phrase at the very start of the reply
                    // does not match. "would be send to" is tested before "sent", so a reply
                    // containing both leads to the Submit prompt.
                    if (result.getResponseText().indexOf("would be send to") > 0)
                        showAlert("Info", "Submit", result.getResponseText());
                    else if (result.getResponseText().indexOf("sent") > 0) {
                        // The OTP has gone out, so the flow moves on to the download step and
                        // starts waiting for the SMS.
                        btnOTP.setEnabled(false);
                        btnDownload.setEnabled(true);
                        waitForOtp();
                    } else
                        showAlert("Error", "OK", result.getResponseText());
                }
                if (result.getAction().equals("sendOTPtoRegisteredMobile")) {
                    btnOTP.setEnabled(false);
                    btnDownload.setEnabled(true);
                    waitForOtp();

                }
                if (result.getAction().equals("download")) {

                    // Buttons go back to the OTP step whatever the outcome, since loadCaptcha
                    // below starts a new session.
                    btnOTP.setEnabled(true);
                    btnDownload.setEnabled(false);
                    String response = result.getResponseText();
                    // Success is found only by this phrase in the reply text. The saved path is
                    // stored for the "Open" button.
                    if (response.indexOf("Downloaded, Saved in") > 0) {
                        pdfPath = result.getFilePath();
                        showAlert("Successfull", "Open",
                                response + "\nKindly use your pincode as password to open the PDF.");
                    } else {
                        showAlert("Error", "OK", response);
                    }
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // This is used for autoloading captcha after downloading aadhaar.
                    loadCaptcha();
                }

            } else {
                showAlert("Error", "OK","Oops, Something went wrong.\nPlease try again after sometime or check PlayStore for the updated version.");

                if (progressDialog != null)
                    progressDialog.dismiss();
            }
            // Runs after every result, including null, so the refresh button shows and the spinner
            // hides once each request ends.
            btnCaptchaRefresh.setVisibility(View.VISIBLE);

            progressSpinner.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            updateProgressBar(progress);
        }

        /**
         * Public so the client can report progress from the background thread; publishProgress is
         * protected. Each value reaches onProgressUpdate on the UI thread.
         */
        public void reportProgress(String msg) {
            publishProgress(msg);
        }

        protected void updateProgressBar(String... progress) {
            // The message must be an integer string, so "42" sets 42 on the dialog's 0 to 100
            // scale.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

    /**
     * A network that is still connecting counts as available.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Called from onStop, and shows the ad only if it has finished loading. If it has not, nothing
     * happens.
     */
    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * The views are looked up through the activity because the layout from onCreateView is
     * attached by now. Both ad requests mark the emulator as a test device.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load an ad into the AdMob banner view.
        adView = (AdView) getActivity().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(
                AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);

        // Create an interstitial ad.
        interstitialAd = new InterstitialAd(getActivity());
        // Set the ad unit ID
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");

        // Create ad request.
        AdRequest interstitialRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

        // Load an interstitial ad request
        interstitialAd.loadAd(interstitialRequest);

        progressSpinner = (ProgressBar) getActivity().findViewById(
                R.id.progress_spinner);
        RadioGroup rdGrpType = (RadioGroup) getActivity().findViewById(
                R.id.rdgrpAadhaar);
        rdGrpType.setOnCheckedChangeListener(this);
        captchaImage = (ImageView) getActivity().findViewById(
                R.id.captcha);
        btnCaptchaRefresh = (ImageButton) getActivity().findViewById(
                R.id.btnCaptchaRefresh);
        btnOTP = (Button) getActivity().findViewById(R.id.btnOTP);
        btnDownload = (Button) getActivity().findViewById(R.id.btnDownload);
        btnOTP.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        btnCaptchaRefresh.setOnClickListener(this);
        inputCaptcha = (EditText) getActivity().findViewById(
                R.id.edCaptchaValue);
        inputDoV = (EditText) getActivity().findViewById(R.id.edDate);
        InputEnrollNo = (EditText) getActivity()
                .findViewById(R.id.edEnrollNo);
        inputMobileNumber = (EditText) getActivity().findViewById(
                R.id.edMobileNumber);
        inputName = (EditText) getActivity().findViewById(R.id.edName);
        inputPincode = (EditText) getActivity()
                .findViewById(R.id.edPincode);
        inputTime = (EditText) getActivity().findViewById(R.id.edTime);
        // Must come after the lookups above, because loadCaptcha uses btnOTP, btnDownload and
        // captchaImage.
        loadCaptcha();
        setUserVisibleHint(true);
        // The helper gets the enrollment, date and time fields. useDateFormat here is the same
        // call onCheckedChanged makes for enrollment mode.
        inputFieldHelper =new DateInputFormatter(InputEnrollNo,inputDoV,inputTime);
        inputFieldHelper.useDateFormat();

    }

    /**
     * Declared here but assigned with the other views in onActivityCreated.
     */
    private EditText inputMobileNumber, inputName, inputDoV, inputTime;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rdEid:
                InputEnrollNo.setHint("Enrollment Number");
                // The 16-character cap matches checkLen for enrollment numbers in onClick, so
                // "1234/12345/12345" (16 characters) fits exactly.
                InputEnrollNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                inputMobileNumber.setVisibility(View.VISIBLE);
                inputDoV.setVisibility(View.VISIBLE);
                inputTime.setVisibility(View.VISIBLE);
                isAadhaarMode = false;
                inputFieldHelper.useDateFormat();
                break;
            case R.id.rdAadhaarNo:
                InputEnrollNo.setHint("Aadhaar Number");
                // The 14-character cap fits "1234/1234/1234": twelve digits and two slashes.
                InputEnrollNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                inputDoV.setVisibility(View.GONE);
                inputTime.setVisibility(View.GONE);
                inputMobileNumber.setVisibility(View.GONE);
                isAadhaarMode = true;
                // onActivityCreated builds inputFieldHelper, so this listener needs that method to
                // have run first.
                inputFieldHelper.useShortDateFormat();
                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCaptchaRefresh:
                loadCaptcha();
                break;
            case R.id.btnOTP:
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Copied into fields because requestOtp reads them later.
                enrollmentValue = InputEnrollNo.getText().toString();
                nameValue = inputName.getText().toString();
                pincodeValue = inputPincode.getText().toString();
                captchaValue = inputCaptcha.getText().toString();
                int checkLen = 0;
                // Mobile, date and time are read only in enrollment mode. In Aadhaar mode their
                // old values stay, but requestOtp sends them empty.
                if (!isAadhaarMode) {
                    mobileNumber = inputMobileNumber.getText().toString();
                    dateValue = inputDoV.getText().toString();
                    timeValue = inputTime.getText().toString();
                    checkLen = 16;

                } else {
                    checkLen = 14;
                }
                // Each chain stops at the first bad field, which gets an error and the focus. Only
                // when every check passes is the OTP requested.
                if (checkLen == 14) { //Aadhar
                    // Needs exactly 14 characters with the first "/" at index 4 or later.
                    // "1234/1234/1234" has it at 4 and passes, while "123/45678/1234", also 14
                    // long, has it at 3 and fails.
                    if (enrollmentValue.length() > checkLen || enrollmentValue.length() < checkLen || enrollmentValue.indexOf("/") < 4) {
                        InputEnrollNo.setError("Invalid Aadhaar Number.\nPlease enter in (1234/1234/1234) format");
                        InputEnrollNo.requestFocus();
                    } else if (TextUtils.isEmpty(nameValue)) {
                        inputName.setError("Invalid Value.");
                        inputName.requestFocus();

                    } else if (TextUtils.isEmpty(pincodeValue) || pincodeValue.length() < 6) {
                        inputPincode.setError("Please enter your correct 6 digit Pin Code.");
                        inputPincode.requestFocus();
                    } else if (TextUtils.isEmpty(captchaValue) || captchaValue.length() < 6
                            || !captchaValue.equalsIgnoreCase(captchaText)) {
                        inputCaptcha.setError("Entered Captcha text does not matched.");
                        inputCaptcha.requestFocus();
                    } else {
                        requestOtp();
                    }
                } else if (checkLen == 16) {//EId
                    // At least 16 characters, and the length filter caps it at 16, so in practice
                    // exactly 16, with the first "/" at index 4 or later, as in
                    // "1234/12345/12345".
                    if (TextUtils.isEmpty(enrollmentValue) || enrollmentValue.length() < checkLen || enrollmentValue.indexOf("/") < 4) {
                        InputEnrollNo.setError("Invalid Enrollment Number.\nPlease enter in (1234/12345/12345) format");
                        InputEnrollNo.requestFocus();
                    } else if (TextUtils.isEmpty(dateValue) || dateValue.length() < 10) {
                        inputDoV.setError("Please enter valid date in (dd/mm/yyyy) format.");
                        inputDoV.requestFocus();
                    } else if (TextUtils.isEmpty(timeValue) || timeValue.length() < 8) {
                        inputTime.setError("Please enter valid time in (HH:mm:ss) format.");
                        inputTime.requestFocus();
                    } else if (TextUtils.isEmpty(nameValue)) {
                        inputName.setError("Invalid Value.");
                        inputName.requestFocus();

                    } else if (TextUtils.isEmpty(pincodeValue) || pincodeValue.length() < 6) {
                        inputPincode.setError("Please enter your correct 6 digit Pin Code.");
                        inputPincode.requestFocus();
                    } else if (TextUtils.isEmpty(mobileNumber) || mobileNumber.length() < 10) {
                        inputMobileNumber.setError("Please enter correct 10 digit mobile number.");
                        inputMobileNumber.requestFocus();
                    } else if (TextUtils.isEmpty(captchaValue) || captchaValue.length() < 6
                            || !captchaValue.equalsIgnoreCase(captchaText)) {
                        inputCaptcha.setError("Entered Captcha text does not matched.");
                        inputCaptcha.requestFocus();
                    } else {
                        requestOtp();
                    }
                }
                break;
            case R.id.btnDownload:
                View view1 = getActivity().getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
                // Skips the OTP request and goes straight to waiting for the OTP, using the token
                // and captcha entry already stored.
                waitForOtp();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.download_aadhaar_fragment,
                container, false);
    }

    @Override
    public void onDestroy() {
        // The banner's destroy, pause and resume follow the fragment's own lifecycle calls.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStop() {
        // The spinner is hidden here because a cancelled task never reaches handleResult, which
        // would hide it.
        progressSpinner.setVisibility(View.GONE);
        if (requestTask != null
                && requestTask.getStatus() == AsyncTask.Status.RUNNING) {
            requestTask.cancel(true);
            // A cancelled task never reaches handleResult, which dismisses the download's dialog.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        // Unregister the SMS receiver
        if (smsReceiver != null) {
            // smsReceiver is not set to null here, so a later waitForOtp tries to unregister it
            // again and catches the resulting IllegalArgumentException.
            try {
                getActivity().unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The interstitial is offered each time the fragment stops.
        showInterstitialAd();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Activity currentActivity=getActivity();
            if(currentActivity!=null)
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }
}
