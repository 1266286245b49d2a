/*
 * Keeps a launch counter and an answered flag in the default SharedPreferences; each init call
 * raises the counter first, then shows the rating dialog unless this is the first launch or a
 * button was already pressed. Both buttons set the same flag, so whichever is chosen ends the
 * prompting for good.
 */
package com.alsatix.aadhaarcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Counts the app's starts. From the second start on it asks to rate the app until one of the two
 * answers is given; "Rate Now" opens the app's market page, as the menu's Rate item does.
 */
final class RateMe {
    private static final String launchesKey = "rate_launches";
    private static final String answeredKey = "rate_answered";

    static void init(final Activity activity) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The new count is stored before the check, so the first call stores 1 and returns, and
        // the second stores 2 and shows the dialog.
        int launches = preferences.getInt(launchesKey, 0) + 1;
        preferences.edit().putInt(launchesKey, launches).apply();
        // With launches 1, or with the flag set by an earlier answer, nothing is shown.
        if (launches < 2 || preferences.getBoolean(answeredKey, false)) {
            return;
        }
        // The dialog cannot be cancelled, so Back does not close it; only one of the two buttons
        // does, and each of them sets the flag.
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you find this app useful, please take a moment to rate it.")
                .setCancelable(false)
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the market page is opened, so even a failed open,
                        // which only shows a toast, ends the prompting.
                        preferences.edit().putBoolean(answeredKey, true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(activity, "Could not open Android market, please install the market app.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(answeredKey, true).apply();
                    }
                })
                .show();
    }
}
