/*
 * Drives a status-check screen: it binds the form views, loads a captcha, checks the entered
 * enrolment number, date, time and captcha text, and posts them through a background task.
 * loadCaptcha builds a fresh HttpRequest and AadhaarStatusClient and runs CheckStatusTask in
 * drawCaptcha mode, which stores the form date and post URL from the page and then fetches the
 * captcha image. submitStatus reuses that same request object, so a captcha load must have run
 * first. A status answer is shown in the response view and starts a new captcha load. Banner and
 * interstitial ads follow the fragment lifecycle, and a failed task offers to open the web page
 * instead.
 */
package com.alsatix.aadhaarcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class CheckStatusFragment extends Fragment {

    private ImageView captchaView;
    /**
     * Form date and post URL are copied from the captcha page response on the background thread
     * and sent back with the next submission; formDate stays empty until a captcha load succeeds.
     */
    private String formDate = "";
    private String postUrl;
    private ProgressBar progressBar;
    private EditText dateInput, timeInput, enrollNoInput, captchaInput;
    private TextView responseView;
    /**
     * Shared between the captcha load and the submission: loadCaptcha replaces it, and
     * submitStatus adds its parameters onto that same object.
     */
    private HttpRequest request;
    AadhaarStatusClient apiClient;
    /**
     * Most recent task, kept so onStop can cancel it while it runs.
     */
    private CheckStatusTask statusTask;
    private InterstitialAd interstitialAd;
    AdView adView;

    public CheckStatusFragment() {
        super();
    }

    /**
     * Replaces the client and request so each captcha fetch starts from a new object with no
     * parameters left from an earlier submission, then runs the task only when a network is up;
     * otherwise it shows a dialog whose positive button opens wireless settings.
     */
    private void loadCaptcha() {
        apiClient = null;
        request = null;
        AssetManager assetManager = this.getActivity().getResources().getAssets();
        apiClient = new AadhaarStatusClient(assetManager);
        request = new HttpRequest();

        // Clears the old image so a stale captcha is not shown while the new one loads.
        captchaView.setImageDrawable(null);
        request.setUrl("https://resident.uidai.net.in/check-aadhaar-status");
        request.setMethod("GET");
        request.setAction("drawCaptcha");
        if (isNetworkAvailable()) {
            statusTask = new CheckStatusTask();
            statusTask.execute(request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle("Error");
            builder.setMessage("No network connection, please enable mobile data.");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setNegativeButton("Cancle", new AlertDialog.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            builder.setPositiveButton("Settings", new AlertDialog.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Open the wireless settings
                    Intent myIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(myIntent);
                }
            });
            builder.show();
        }
    }

    /**
     * Hides the keyboard, then checks the fields in order and stops at the first bad one, setting
     * an error and focus on it; the form is posted only when all four pass.
     */
    private void submitStatus() {

        View view = CheckStatusFragment.this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) CheckStatusFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
            responseView.setText("Please Wait...");
            String eid = enrollNoInput.getText().toString();
            String date = dateInput.getText().toString();
            String time = timeInput.getText().toString();
            String captchaText = captchaInput.getText().toString();
            // Example: 1234/12345/12345 has length 16 and its first slash at index 4, so it
            // passes; a first slash at index 3 or no slash at all (index -1) fails.
            if (TextUtils.isEmpty(eid) || (eid.length() < 16) || (eid.indexOf("/") < 4)) {
                enrollNoInput.setError("Invalid Enrollment Number.\nPlease enter in \t####/#####/##### \tformat");
                enrollNoInput.requestFocus();
            } else if (TextUtils.isEmpty(date) || (date.length() < 10) || (date.indexOf("/") < 2)) {
                dateInput.setError("Please enter date in\t dd/mm/yyyy \tformat.");
                dateInput.requestFocus();
            } else if (TextUtils.isEmpty(time) || (time.length() < 8)) {
                timeInput.setError("Please enter time in HH:mm:ss format.");
                timeInput.requestFocus();
            } else if (TextUtils.isEmpty(captchaText) || (captchaText.length() < 4)) {
                captchaInput.setError("Invalid Text");
                captchaInput.requestFocus();
            } else {
                // postUrl and formDate come from the last captcha page load; date and time are
                // joined with a space into one dateTime value, for example 01/02/2020 10:20:30.
                request.setUrl(postUrl);
                request.setMethod("POST");
                request.addParam("eid", eid);
                request.addParam("dateTime", date + " " + time);
                request.addParam("_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_formDate", formDate);
                request.addParam("_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_captchaText", captchaText);
                request.setAction("aadhaar_status");
                statusTask = new CheckStatusTask();
                statusTask.execute(request);
            }
    }

    /**
     * True only when an active network exists and is connected or connecting; a null active
     * network counts as offline.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(CheckStatusFragment.this.getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Shows the interstitial only once it has finished loading; otherwise nothing happens.
     */
    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Views are looked up through the activity because the fragment view is attached by now; they
     * must be bound before loadCaptcha runs, since it clears captchaView and the task shows
     * progressBar.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        adView = (AdView) getActivity().findViewById(R.id.adView);
        // Both ad requests mark the emulator as a test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");
        AdRequest adRequest1 = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        interstitialAd.loadAd(adRequest1);
        enrollNoInput = (EditText) getActivity().findViewById(R.id.edEnrollNo);
        dateInput = (EditText) getActivity().findViewById(R.id.edDate);
        timeInput = (EditText) getActivity().findViewById(R.id.edTime);
        captchaInput = (EditText) getActivity().findViewById(R.id.edCaptchaValue);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.progress_spinner);
        responseView = (TextView) getActivity().findViewById(R.id.tvResponse);
        captchaView = (ImageView) getActivity().findViewById(R.id.captcha);
        Button submit = (Button) getActivity().findViewById(R.id.btnSubmit);
        ImageButton captchaRefreshBtn = (ImageButton) getActivity().findViewById(R.id.btnCaptchaRefresh);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitStatus();
            }
        });
        captchaRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptcha();
            }
        });
        loadCaptcha();
        // Unlocks orientation to the full sensor when the screen first appears.
        setUserVisibleHint(true);
        DateInputFormatter inputFormatter = new DateInputFormatter(enrollNoInput, dateInput, timeInput);
        inputFormatter.useDateFormat();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_check_status, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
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

    /**
     * Hides the spinner and cancels a task still running; cancel(true) interrupts the background
     * thread, and a cancelled AsyncTask calls onCancelled instead of onPostExecute, so no result
     * reaches a stopped screen. The interstitial is shown if loaded.
     */
    @Override
    public void onStop() {
        progressBar.setVisibility(View.GONE);
        if (statusTask != null && statusTask.getStatus() == AsyncTask.Status.RUNNING) {
            statusTask.cancel(true);
        }
        showInterstitial();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            Activity activity = getActivity();
            // The activity may be null when the hint arrives before the fragment is attached, so
            // orientation is only set when one exists.
            if(null != activity)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Runs one request off the main thread and chooses its work by the request's action string,
     * drawCaptcha or aadhaar_status. Any exception is printed and leaves the result null, which
     * onPostExecute treats as failure.
     */
    public class CheckStatusTask extends AsyncTask<HttpRequest, Void, HttpRequest> {
        @Override
        protected HttpRequest doInBackground(HttpRequest... requests) {
            HttpRequest result = null;
            Log.v("aadhaarcardstatus","I am in doInBackground");
            if (requests[0].getAction().equals("drawCaptcha")) {
                try {
                    // Load the form page, then fetch the captcha image it points to
                    HttpRequest data = apiClient.fetchCaptchaPage(requests[0]);
                    if (data != null) {
                        // These writes happen on the background thread and are read later by
                        // submitStatus on the main thread.
                        formDate = data.getFormDate();
                        postUrl = data.getActionUrl();

                        // The returned object is reused as the image request, pointed at the next
                        // URL the page gave.
                        data.setUrl(data.getNextUrl());
                        result = apiClient.fetchCaptchaImage(data);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (requests[0].getAction().equals("aadhaar_status")) {

                try {
                    result = apiClient.submitStatusForm(requests[0]);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(HttpRequest data) {
            Log.v("aadhaarcardstatus", "I am in on PostExecute");
            progressBar.setVisibility(View.GONE);
            if (data != null) {
                // Dispatches on the action of the returned object, not of the request that was
                // sent.
                if (data.getAction().equals("drawCaptcha")) {
                    captchaView.setImageBitmap(data.getBitmap());
                }
                if (data.getAction().equals("aadhaar_status")) {
                    responseView.setText(data.getResponseText());
                    // Reloads after a status answer so the next submission gets a new captcha,
                    // form date and post URL.
                    loadCaptcha();
                }

            } else {
                    // Failure path: the Yes button swaps in a WebPageFragment with the second
                    // entry of the Url array and position 1, added to the back stack so Back
                    // returns here.
                    responseView.setText("Something went wrong");
                    new AlertDialog.Builder(CheckStatusFragment.this.getActivity())
                            .setTitle("Status")
                            .setMessage("Oops, Something went wrong.\nDo You want to check your Aadhar status on website?")
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // left blank
                                        }
                                    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle args = new Bundle();
                                    FragmentTransaction fragmentTransaction = CheckStatusFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                                    args.putString("Url", getResources().getStringArray(R.array.Url)[1]);
                                    args.putInt("position", 1);
                                    WebPageFragment webpageFragment = new WebPageFragment();
                                    webpageFragment.setArguments(args);
                                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                                    fragmentTransaction.replace(R.id.content_frame, webpageFragment).addToBackStack("mTitle").commit();
                                }
                            }).create().show();
            }
            progressBar.setVisibility(View.GONE);

        }
    }
}
