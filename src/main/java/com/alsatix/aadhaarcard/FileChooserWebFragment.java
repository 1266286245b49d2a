/*
 * Hosts a WebView that loads the URL passed in the "Url" argument, drives the activity's progress
 * spinner while pages load, refuses pages with certificate errors, and answers page file inputs
 * with a chooser that offers a camera shot or a picked image. onCreateView reads the argument,
 * builds and configures the WebView and installs the chrome client; onActivityCreated then finds
 * the banner, interstitial and spinner and starts the load, so it relies on the WebView already
 * existing. A file request stores the page's callback in filePathCallback, and onActivityResult
 * answers it with the picked URI or the camera output path, then clears it. The banner follows the
 * fragment's pause, resume and destroy, and an interstitial is shown on stop if one has loaded.
 */
package com.alsatix.aadhaarcard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileChooserWebFragment extends Fragment {
    /**
     * Request code for the chooser started from onShowFileChooser; onActivityResult matches it to
     * reply through filePathCallback.
     */
    public static final int REQUEST_CODE_LOLIPOP = 1;
    private static final String logTag = FileChooserWebFragment.class.getSimpleName();
    private AdView adView;
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * "file:" URI of the temp JPEG given to the camera; used as the result when the returned
     * intent carries no data string.
     */
    private String cameraPhotoPath;
    /**
     * Pending page callback for the multi-URI file chooser; set in onShowFileChooser and cleared
     * once onActivityResult has answered it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private ProgressBar progressBar;
    /**
     * Once true, later certificate errors during this fragment's life are cancelled without
     * showing another dialog.
     */
    private boolean sslErrorShown = false;
    /**
     * Single-URI callback answered under request code 2 in onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;
    private String url;
    private WebView webView;

    /**
     * Keeps every navigation inside this WebView and shows the shared spinner from page start
     * until page finish.
     */
    private class ProgressWebViewClient extends WebViewClient {
        private ProgressWebViewClient() {
        }

        /**
         * Loads the link in the same view and returns true so the system does not hand it to an
         * outside browser.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            FileChooserWebFragment.this.progressBar.setVisibility(View.VISIBLE);
            FileChooserWebFragment.this.progressBar.setProgress(0);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The bar belongs to the activity layout, so hiding it here also hides it for any
            // other fragment using the same spinner.
            FileChooserWebFragment.this.progressBar.setVisibility(View.GONE);
            FileChooserWebFragment.this.progressBar.setProgress(100);
        }

        /**
         * On the first certificate error, shows one dialog naming the primary problem;
         * handler.cancel runs only when the user taps OK, so the load waits until then. For
         * example an expired certificate gives "Certificate has expired. The page will not be
         * opened." and tapping OK cancels that load.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            if (!FileChooserWebFragment.this.sslErrorShown) {
                String message;
                AlertDialog v7AlertDialog = new AlertDialog.Builder(FileChooserWebFragment.this.getActivity()).create();
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = "Certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "Certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "Certificate ID is mismatched.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "Certificate is untrusted.";
                        break;
                    default:
                        message = "Certificate error.";
                        break;
                }
                v7AlertDialog.setTitle("SSL Warning");
                v7AlertDialog.setMessage(message + " The page will not be opened.");
                v7AlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                // Not cancellable, so a back press cannot dismiss it; the OK button is the only
                // path that reaches handler.cancel.
                v7AlertDialog.setCancelable(false);
                v7AlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                v7AlertDialog.show();
                // Set after showing, so every later error in this fragment goes straight to the
                // silent cancel below.
                FileChooserWebFragment.this.sslErrorShown = true;
                return;
            }
            // the user was already warned once; further certificate errors are refused silently
            handler.cancel();
        }
    }

    /**
     * Enables JavaScript and wide-viewport overview mode so pages fit the screen, with pinch zoom;
     * the on-screen zoom buttons are hidden only on SDK levels above Honeycomb. The client is
     * installed on the field, which onCreateView has already set to the same view it passes in.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Turns on remote debugging of web contents for every WebView in the process, from
            // KitKat on.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        this.webView.setWebViewClient(new ProgressWebViewClient());
    }

    /**
     * Creates an empty file in the public Pictures directory named JPEG_ plus a yyyyMMdd_HHmmss
     * timestamp and an underscore; createTempFile appends random characters before ".jpg", so two
     * calls in the same second still get different names. Throws IOException when the directory
     * cannot be written, which the caller handles by dropping the camera option.
     */
    private File createImageFile() throws IOException {
        return File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * The interstitial loads asynchronously after onActivityCreated, so nothing is shown until it
     * has finished loading.
     */
    public void displayInterstitial() {
        if (this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    /**
     * Views are looked up through the activity, not this fragment's own layout, so the activity
     * must contain adView and progress_spinner; loading the URL here needs the webView created in
     * onCreateView.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adView = (AdView) getActivity().findViewById(R.id.adView);
        this.adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        this.interstitialAd = new com.google.android.gms.ads.InterstitialAd(getActivity());
        this.interstitialAd.setAdUnitId(this.adUnitId);
        this.interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        this.progressBar = (ProgressBar) getActivity().findViewById(R.id.progress_spinner);
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.VISIBLE);
        setUserVisibleHint(true);
        this.webView.loadUrl(this.url);
    }

    /**
     * For REQUEST_CODE_LOLIPOP with RESULT_OK, a gallery pick returns its data string, while a
     * camera shot usually returns none and falls back to cameraPhotoPath; a cancelled chooser
     * yields null, which tells the page no file was chosen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri result;
        switch (requestCode) {
            case REQUEST_CODE_LOLIPOP:
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    // a camera app may answer with an intent that holds no data
                    String dataString = intent == null ? null : intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (this.cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(this.cameraPhotoPath)};
                    }
                }
                // The callback is answered even with null and then cleared, so the next
                // onShowFileChooser starts with no pending callback.
                this.filePathCallback.onReceiveValue(results);
                this.filePathCallback = null;
                break;
            // Request code 2 delivers a single URI to uploadMessage; a null intent gives a null
            // result.
            case 2:
                result = null;
                if (intent != null) {
                    result = intent.getData();
                }
                this.uploadMessage.onReceiveValue(result);
                this.uploadMessage = null;
                break;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.url = getArguments().getString("Url");
        View view = inflater.inflate(R.layout.fragment_layout, container, false);
        this.webView = (WebView) view.findViewById(R.id.webV);
        configureWebView(this.webView);
        // Restores back and forward history after recreation; onActivityCreated still calls
        // loadUrl afterwards.
        if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        this.webView.setWebChromeClient(new WebChromeClient() {
            // Any pending callback is first answered with null so the earlier page request is
            // closed before the new one is stored.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Intent[] intentArray;
                if (FileChooserWebFragment.this.filePathCallback != null) {
                    FileChooserWebFragment.this.filePathCallback.onReceiveValue(null);
                }
                FileChooserWebFragment.this.filePathCallback = filePathCallback;
                // The camera is offered only when some app can handle the capture intent; if the
                // temp file cannot be made the camera option is dropped rather than launched
                // without an output file.
                Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                if (takePictureIntent.resolveActivity(FileChooserWebFragment.this.getActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = FileChooserWebFragment.this.createImageFile();
                        takePictureIntent.putExtra("PhotoPath", FileChooserWebFragment.this.cameraPhotoPath);
                    } catch (IOException ex) {
                        Log.e(FileChooserWebFragment.logTag, "Unable to create Image File", ex);
                    }
                    if (photoFile != null) {
                        FileChooserWebFragment.this.cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        // "output" is the MediaStore output extra, so the camera writes the full
                        // image into the temp file.
                        takePictureIntent.putExtra("output", Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }
                // The chooser's main intent picks an openable image; the camera intent, when
                // present, appears as an extra initial choice, and an empty array leaves only the
                // picker.
                Intent contentSelectionIntent = new Intent("android.intent.action.GET_CONTENT");
                contentSelectionIntent.addCategory("android.intent.category.OPENABLE");
                contentSelectionIntent.setType("image/*");
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
                chooserIntent.putExtra("android.intent.extra.INTENT", contentSelectionIntent);
                chooserIntent.putExtra("android.intent.extra.TITLE", "Image Chooser");
                chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intentArray);
                FileChooserWebFragment.this.startActivityForResult(chooserIntent, REQUEST_CODE_LOLIPOP);
                // Returning true tells the WebView this fragment will answer the callback later,
                // from onActivityResult.
                return true;
            }
        });
        if (this.webView.getUrl() == null) {
        }
        return view;
    }

    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    /**
     * Hides the shared spinner so it does not stay on screen, then shows the interstitial if
     * loaded; progressBar is set in onActivityCreated, which must have run before this.
     */
    public void onStop() {
        this.progressBar.setVisibility(View.GONE);
        displayInterstitial();
        super.onStop();
    }

    /**
     * Unlike the about screen, lets the sensor choose any rotation while this fragment is visible;
     * the null check covers a hint that arrives before the fragment is attached.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }
}
