/*
 * Fetches the app's store listing page on a background thread, reads the version text, and saves
 * it as an integer under "version" in the given preferences. doInBackground returns the parsed
 * number, or null on a network or parse failure, and onPostExecute writes it on the main thread
 * only when it is non-null.
 */
package com.alsatix.aadhaarcard;

import org.jsoup.Jsoup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;

public class VersionCheckTask extends AsyncTask<Integer, Integer, Integer> {
    private Context context;
    SharedPreferences prefs;

    public VersionCheckTask(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    protected Integer doInBackground(Integer... params) {
        return fetchLatestVersion(params);
    }

    protected void onPostExecute(Integer updatedVersion) {
        storeVersion(updatedVersion);
    }

    // Reads the version shown on the store page, with the dots removed
    protected Integer fetchLatestVersion(Integer... params) {
        Integer newVersion = null;
        try {
            // Dots are removed before parsing, so "2.1.3" becomes 213; the connection gives up
            // after ten seconds. Empty or non-numeric text throws NumberFormatException and leaves
            // the result null.
            String newVersionString = Jsoup.connect("https://play.google.com/store/apps/details?id=com.alsatix.aadhaarcard").timeout(10000).get().select("div[itemprop=softwareVersion]").text().replace(".", "");
            int parsedVersion = Integer.parseInt(newVersionString);
            // A parsed zero is treated as no result and is not stored.
            if (parsedVersion != 0) {
                newVersion = parsedVersion;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return newVersion;
    }

    protected void storeVersion(Integer updatedVersion) {
        if (updatedVersion != null) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt("version", updatedVersion.intValue());
            System.out.println("Your App version is : " + updatedVersion);
            // commit writes synchronously, here on the main thread.
            editor.commit();
        }
        super.onPostExecute(updatedVersion);
    }
}
