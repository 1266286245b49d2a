/*
 * Starts MainActivity under Robolectric and checks what happens when it launches: the storage
 * permission request and each way it can be answered, the app's own rationale dialog, and then
 * moving between pages through the drawer, the home buttons and Back. Permission answers and
 * looper idling come from AppTestSupport.
 */
package com.alsatix.aadhaarcard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

    @Test
    public void startAsksForStorageThenShowsHomeMenuWithSlideShow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        // Both storage permissions are asked for at start, and no page is shown until they are
        // answered.
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(page(activity));

        answerPermissions(activity, 0, storage, true);
        assertTrue(page(activity) instanceof SlideShowFragment);
        ImageView slideShow = activity.findViewById(R.id.slideShow);
        assertTrue(((AnimationDrawable) slideShow.getBackground()).isRunning());
    }

    @Test
    public void storageDeniedShowsTheToastOrWhenDeniedForGoodTheSettingsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // When the system says a rationale is due, a refusal only brings a toast and still leaves
        // no page.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        answerPermissions(activity, 0, storage, false);
        assertEquals("External Storage permission is required to save downloaded Aadhaar card.", ShadowToast.getTextOfLatestToast());
        assertNull(page(activity));

        // Without a rationale a refusal counts as final, so a new activity is started to run the
        // launch again under that flag.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermissions(activity, 0, storage, false);
        AlertDialog settings = (AlertDialog) latestDialog();
        assertTrue(((TextView) settings.findViewById(android.R.id.message)).getText().toString()
                .startsWith("External storage permission is required"));
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        // The settings dialog's positive button opens this package's app details.
        assertEquals("package:com.alsatix.aadhaarcard", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(page(activity));
    }

    @Test
    public void rationaleAllowAsksAgainAndDenyShowsToast() {
        // The flag is set before the activity starts, so it shows its own rationale dialog instead
        // of asking at once; this is why no request has been made yet.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(storage[0], true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) latestDialog();
        click(rationale.getButton(DialogInterface.BUTTON_POSITIVE));
        // Allowing in the rationale dialog sends the request with code 0, which the next line
        // answers.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, 0, storage, true);
        assertTrue(page(activity) instanceof SlideShowFragment);
    }

    @Test
    public void drawerItemsAndHomeButtonsOpenPagesAndBackReturns() {
        MainActivity activity = startApp();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        drawer.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.nav_faq, 0);
        // Closing the drawer is animated and has to be driven by hand before isDrawerOpen turns
        // false.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The FAQ item opens the page with entry 7 of the Url array.
        assertEquals(activity.getResources().getStringArray(R.array.Url)[7], page(activity).getArguments().getString("Url"));

        activity.onBackPressed();
        idle();
        assertTrue(page(activity) instanceof SlideShowFragment);

        clickButton(activity, "Find Aadhaar");
        assertTrue(page(activity) instanceof WebPageFragment);
        // The home button shows page position 4, and the drawer's checked item follows it.
        assertEquals(4, page(activity).getArguments().getInt("position"));
        assertEquals(R.id.nav_find_aadhaar, navigation.getCheckedItem().getItemId());

        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open only closes the drawer and keeps the page; a second Back
        // returns to the slide show.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(page(activity) instanceof WebPageFragment);
        activity.onBackPressed();
        idle();
        assertTrue(page(activity) instanceof SlideShowFragment);
    }

    /** Lets the drawer's slide run out, as the frames drawn after it would. */
    private static void settle(DrawerLayout drawer) {
        idle();
        // computeScroll moves the drawer's scroller forward; the idle calls before and after it
        // run the callbacks that finish the slide.
        drawer.computeScroll();
        idle();
    }
}
