/*
 * Runs the main screen: a toolbar with a side drawer whose items, the home buttons and the
 * overflow menu each swap a page into the single content frame. Most pages are chosen by position
 * in loadPage, and most of them are web pages whose address comes from the string array
 * R.array.Url at that position. Positions 0 and 2 go through PermissionHelper, which gets the
 * bundle and transaction already built here; replaceFragment and replaceFragmentWithUrl take those
 * same arguments and commit the page. Permission results, rationale prompts and settings prompts
 * are routed between this activity and PermissionHelper. On start the activity also compares the
 * installed version with a stored newest version.
 */
package com.alsatix.aadhaarcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import permissions.dispatcher.PermissionRequest;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate and installed as the support action bar, so the drawer toggle and the
     * options menu attach to it.
     */
    Toolbar toolbar;
    /**
     * Kept so the home-button handlers can mark the matching drawer item as checked when a page is
     * opened outside the drawer.
     */
    private NavigationView navigationView;
    /**
     * Assigned only in checkAppVersion; it is null before that method runs.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setContentView must run before any findViewById, and the toolbar must
        // be the action bar before the toggle is built on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        // The toggle listens for drawer open and close so its toolbar icon animates. syncState
        // then matches the icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Storage permission is requested at launch, before any page is opened.
        PermissionHelper.requestStoragePermission(this);

        RateMe.init(this);
        checkAppVersion();
    }

    private void checkAppVersion() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stays 0 if the package lookup throws, and a 0 value turns the update dialog off below.
        int curVersion = 0;
        try {
            // The dots are removed from the version name and the digits are read as one integer.
            // For example, "1.2.3" becomes 123 and "1.3" becomes 13. Versions compare correctly
            // only while they have the same number of parts.
            curVersion = Integer.parseInt(getPackageManager().getPackageInfo(getPackageName(), 0).versionName.replace(".", ""));
            // Started only after the installed version has parsed, and handed the same preferences
            // that the check below reads.
            new VersionCheckTask(this, preferences).execute();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Compare the installed version with the latest one saved in preferences
        int latestVersion = preferences.getInt("version", 0);
        // The dialog appears only when a stored value is strictly greater. Example: installed
        // "1.2" gives 12; a stored 13 shows it, while a stored 12 or 0 does not.
        if(curVersion != 0 && latestVersion > curVersion)
        {
            // The dialog cannot be cancelled, so the user must either leave or open the store
            // listing.
            new AlertDialog.Builder(this)
                    .setTitle("Update")
                    .setMessage("Your App is expired, a new updated version has arrived in PlayStore, please update your app.")
                    .setCancelable(false)
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getBaseContext().getPackageName()));
                                startActivity(intent);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                Toast.makeText(getBaseContext(), "Could not open Google Play Store app, please install it first.", Toast.LENGTH_LONG).show();
                                anfe.printStackTrace();
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is already closed does back pop
        // the fragment back stack or leave the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled item returns true to mark the click as consumed. Anything else goes to the
        // superclass.
        switch (id) {
            case R.id.action_share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Search, download, update or check status of your Aadhaar Card instantly on your mobile. I am sure you'll like this app.\nDownload & Enjoy." + "\n\n" + "https://play.google.com/store/apps/details?id=com.alsatix.aadhaarcard";
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                // The chooser lets the user pick a sharing app for the plain-text message, which
                // ends with the store link.
                startActivity(Intent.createChooser(sharingIntent, "Share using"));
                return true;
            case R.id.action_rate:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getApplicationContext().getPackageName()));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(getApplicationContext(), "Could not open Android market, please install the market app.", Toast.LENGTH_LONG).show();
                    anfe.printStackTrace();
                }
                return true;
            case R.id.action_about:
                // commitAllowingStateLoss lets the About page open even after the activity state
                // has been saved, where commit() would throw. The change can then be lost if the
                // activity is restored.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new AboutFragment())
                        .addToBackStack("mTitle")
                        .commitAllowingStateLoss();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer item maps to a fixed loadPage position from 0 to 8. An unknown id loads
        // nothing, but the drawer still closes.
        switch (item.getItemId()) {
            case R.id.nav_download_aadhaar:
                loadPage(0);
                break;

            case R.id.nav_check_aadhaar_status:
                loadPage(1);
                break;

            case R.id.nav_update_aadhaar:
                loadPage(2);
                break;

            case R.id.nav_update_status:
                loadPage(3);
                break;

            case R.id.nav_find_aadhaar:
                loadPage(4);
                break;

            case R.id.nav_locate_enrollment_center:
                loadPage(5);
                break;

            case R.id.nav_book_appointment:
                loadPage(6);
                break;

            case R.id.nav_faq:
                loadPage(7);
                break;

            case R.id.nav_contact_us:
                loadPage(8);
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true tells the NavigationView to show the item as selected.
        return true;
    }

    /**
     * Picks the fragment for a position: 0 and 2 need permissions and are handed to
     * PermissionHelper; 1 is the status form; every other position is a web page. A fresh bundle
     * and transaction are made on each call and must not be reused after they are committed.
     */
    public void loadPage(int position) {
        Bundle data = new Bundle();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Positions 2 and up index this array, so it must have an entry at every position that
        // reaches them, up to 9 (used by onPrivacyPolicyClicked).
        String[] url = getResources().getStringArray(R.array.Url);
        switch (position) {
            case 0:
                PermissionHelper.runWithPhonePermission(this, position, data, transaction);
                break;

            case 1:
                CheckStatusFragment fragment = new CheckStatusFragment();
                data.putInt("position", position);
                fragment.setArguments(data);
                // The four animations cover entering, exiting, and the reverse pair used when back
                // pops this page.
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                transaction.replace(R.id.content_frame, fragment);
                // Each page is added under the same back-stack name, so back undoes one page at a
                // time.
                transaction.addToBackStack("mTitle");
                transaction.commit();
                break;

            case 2:
                PermissionHelper.runWithStoragePermission(this, position, data, transaction, url[position]);
                break;

            default:
                // The web page gets both its address and its position through the arguments
                // bundle.
                data.putString("Url", url[position]);
                data.putInt("position", position);
                WebPageFragment fragment1 = new WebPageFragment();
                fragment1.setArguments(data);
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                transaction.replace(R.id.content_frame, fragment1);
                transaction.addToBackStack("mTitle");
                transaction.commit();
                break;
        }
    }

    /**
     * Shows the slideshow page without adding it to the back stack, so it stays as the bottom page
     * that back returns to.
     */
    void loadHomeFragment() {
        SlideShowFragment fragment = new SlideShowFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens the download page with the bundle and transaction it is given. It commits with
     * commitAllowingStateLoss so it also works when reached from a permission callback after the
     * state has been saved.
     */
    void replaceFragment(int position, Bundle data, FragmentTransaction transaction){
        DownloadAadhaarFragment fragment = new DownloadAadhaarFragment();
        data.putInt("position", position);
        fragment.setArguments(data);
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack("mTitle");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same as replaceFragment, but it opens the file-chooser web page and also stores the address
     * in the arguments.
     */
    void replaceFragmentWithUrl(int position, Bundle data, FragmentTransaction transaction, String url){
        FileChooserWebFragment fragment = new FileChooserWebFragment();
        data.putString("Url", url);
        data.putInt("position", position);
        fragment.setArguments(data);
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack("mTitle");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Passes the PermissionRequest on to showPermissionDialog, so the user's answer either
     * continues or cancels the pending storage request.
     */
    void showStoragePermissionRationale(final PermissionRequest handler){
        showPermissionDialog("Without External Storage permission the app is unable to save Aadhaar card. Are you sure you want to deny this permission?", handler);
    }

    void showStoragePermissionToast(){
        Toast.makeText(this, "External Storage permission is required to save downloaded Aadhaar card.", Toast.LENGTH_LONG).show();
    }

    /**
     * Shown when the storage permission can no longer be asked for in a prompt. The dialog cannot
     * be cancelled; the only choices are the app's settings page or closing the activity.
     */
    void showStorageSettingsDialog(){
        new AlertDialog.Builder(this)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The settings action expects a "package:" URI naming this app, for
                        // example package:com.alsatix.aadhaarcard.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .setMessage("External storage permission is required to save downloaded file. Do you want to enable it from AppInfo Setting.")
                .show();
    }

    /**
     * Same flow as the storage rationale, but for receiving SMS.
     */
    void showSmsPermissionRationale(final PermissionRequest handler){
        showPermissionDialog("Without Receive SMS permission the app is unable to read OTP SMS. Are you sure you want to deny this permission?", handler);
    }

    void showSmsPermissionToast(){
        Toast.makeText(this, "Receive SMS  permission is required to Read OTP message.", Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike the storage version, this dialog can be dismissed, and Cancel does nothing, so the
     * app keeps running without the SMS permission.
     */
    void showSmsSettingsDialog(){
        new AlertDialog.Builder(this)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true)
                .setMessage("Receive SMS permission is required to read OTP message. Do you want to enable it from AppInfo Setting.")
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are forwarded to PermissionHelper, which decides what to run or show for each
        // request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Position 9 is reached only from here, not from the drawer, and it shows the web page from
     * R.array.Url at index 9.
     */
    public void onPrivacyPolicyClicked(View view) {
        loadPage(9);
    }

    /**
     * Public methods taking a View match the form Android needs for layout click handlers. Each
     * one opens the same page as its drawer item and marks that item checked so the drawer stays
     * in step.
     */
    public void DownloadAadhaar(View view) {
        loadPage(0);
        navigationView.setCheckedItem(R.id.nav_download_aadhaar);
    }

    public void CheckAadhaarStatus(View view) {
        loadPage(1);
        navigationView.setCheckedItem(R.id.nav_check_aadhaar_status);
    }

    public void UpdateAadhaar(View view) {
        loadPage(2);
        navigationView.setCheckedItem(R.id.nav_update_aadhaar);
    }

    public void CheckUpdateStatus(View view) {
        loadPage(3);
        navigationView.setCheckedItem(R.id.nav_update_status);
    }

    public void FindAadhaar(View view) {
        loadPage(4);
        navigationView.setCheckedItem(R.id.nav_find_aadhaar);
    }

    public void LocateEnrollmentCentre(View view) {
        loadPage(5);
        navigationView.setCheckedItem(R.id.nav_locate_enrollment_center);
    }

    public void BookAppointment(View view) {
        loadPage(6);
        navigationView.setCheckedItem(R.id.nav_book_appointment);
    }

    public void FAQ(View view) {
        loadPage(7);
        navigationView.setCheckedItem(R.id.nav_faq);
    }

    public void ContactUs(View view) {
        loadPage(8);
        navigationView.setCheckedItem(R.id.nav_contact_us);
    }

    /**
     * The dialog cannot be cancelled, so exactly one of proceed or cancel is called on the pending
     * request. Proceed carries the permission request on, and cancel drops it.
     */
    private void showPermissionDialog(String message, final PermissionRequest listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.proceed();
            }
        });
        builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.cancel();
            }
        });
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.show();
    }
}
