/*
 * Loads the URL from the "Url" argument into the activity's WebView, drives the shared progress
 * spinner and refuses pages with certificate errors, with a banner ad tied to the lifecycle and an
 * interstitial shown on stop. onCreateView only reads the argument and inflates the layout;
 * onActivityCreated finds the WebView, banner and spinner through the activity, configures the
 * view with caching disabled and starts the load.
 */
package com.alsatix.aadhaarcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * JavaScript is enabled on purpose in onActivityCreated, so the lint warning for it is silenced.
 */
@SuppressLint({"SetJavaScriptEnabled"})
public class WebPageFragment extends Fragment {
    private AdView adView;
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private ProgressBar progressBar;
    // Once true, later certificate errors are cancelled silently instead of showing another
    // dialog.
    private boolean sslErrorShown = false;
    private String url;
    private WebView webView;

    // Keeps every navigation inside this WebView and shows the shared spinner from page start
    // until page finish.
    private class WebPageViewClient extends WebViewClient {
        private WebPageViewClient() {
        }

        /**
         * Returning true after loading the link in the same view keeps it from opening in an
         * outside browser.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            WebPageFragment.this.progressBar.setVisibility(View.VISIBLE);
            WebPageFragment.this.progressBar.setProgress(0);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WebPageFragment.this.progressBar.setVisibility(View.GONE);
            WebPageFragment.this.progressBar.setProgress(100);
        }

        /**
         * On the first certificate error, shows one non-cancellable dialog; the load waits until
         * OK calls handler.cancel. For example an untrusted certificate gives "Web server ssl
         * certificate is untrusted. The page will not be opened."
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            if (!WebPageFragment.this.sslErrorShown) {
                String message;
                AlertDialog v7AlertDialog = new AlertDialog.Builder(WebPageFragment.this.getActivity()).create();
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = "Web server ssl certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "Web server ssl certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "Web server ssl certificate ID is mismatched.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "Web server ssl certificate is untrusted.";
                        break;
                    default:
                        // Unlisted error kinds get this short text, so the dialog reads "Web
                        // server ssl The page will not be opened."
                        message = "Web server ssl";
                        break;
                }
                v7AlertDialog.setTitle("Warning");
                v7AlertDialog.setMessage(message + " The page will not be opened.");
                v7AlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                v7AlertDialog.setCancelable(false);
                v7AlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                v7AlertDialog.show();
                WebPageFragment.this.sslErrorShown = true;
                return;
            }
            // the user was already warned once; further certificate errors are refused silently
            handler.cancel();
        }
    }

    // Shows the interstitial only if its asynchronous load has finished; otherwise does nothing.
    public void displayInterstitial() {
        if (this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    // All views come from the activity, so the inflated fragment_layout must already be attached
    // for webV to be found; url was set in onCreateView.
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adView = (AdView) getActivity().findViewById(R.id.adView);
        this.adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        this.interstitialAd = new com.google.android.gms.ads.InterstitialAd(getActivity());
        this.interstitialAd.setAdUnitId(this.adUnitId);
        this.interstitialAd.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        this.webView = (WebView) getActivity().findViewById(R.id.webV);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setKeepScreenOn(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().supportMultipleWindows();
        this.webView.setWebViewClient(new WebPageViewClient());
        // LOAD_NO_CACHE makes every page load fetch from the network instead of the cache.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.progressBar = (ProgressBar) getActivity().findViewById(R.id.progress_spinner);
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.VISIBLE);
        this.webView.loadUrl(this.url);
        setUserVisibleHint(true);
    }

    // Reads the target URL here because onActivityCreated, which loads it, runs after this method.
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.url = getArguments().getString("Url");
        return inflater.inflate(R.layout.fragment_layout, container, false);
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

    // Hides the shared spinner so it does not stay visible, then tries the interstitial on each
    // stop; progressBar is set in onActivityCreated.
    public void onStop() {
        this.progressBar.setVisibility(View.GONE);
        displayInterstitial();
        super.onStop();
    }

    // Allows any rotation while visible; the null check covers a hint delivered before the
    // fragment is attached.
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
