/*
 * Shows a menu layout whose slideShow image cycles through the frames of the slide_show animation
 * drawable, beside a banner ad tied to the fragment lifecycle. onActivityCreated loads the ad,
 * starts the animation and allows free rotation; views are found through the activity once the
 * layout is attached.
 */
package com.alsatix.aadhaarcard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SlideShowFragment extends Fragment {
    AdView adView;
    ImageView slideShow;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adView = (AdView) getActivity().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);

        this.slideShow = (ImageView) getActivity().findViewById(R.id.slideShow);
        // Clearing the foreground image keeps it from covering the animated background.
        this.slideShow.setImageDrawable(null);
        this.slideShow.setBackgroundResource(R.drawable.slide_show);

        // The cast holds only if slide_show is an animation-list resource, since getBackground
        // returns the drawable just set. Above Honeycomb each frame fades in and out over one
        // second; on older levels frames switch abruptly.
        AnimationDrawable animationDrawable = (AnimationDrawable) this.slideShow.getBackground();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            animationDrawable.setEnterFadeDuration(1000);
            animationDrawable.setExitFadeDuration(1000);
        }
        animationDrawable.start();
        // Applies the free-rotation setting on first display through the same path the pager uses.
        setUserVisibleHint(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_aadhaar_menu, container, false);
    }

    /**
     * Destroys the banner with the fragment; the null check covers a fragment destroyed before
     * onActivityCreated ran.
     */
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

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
