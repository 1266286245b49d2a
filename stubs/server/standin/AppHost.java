// The app's start in its host: starts the stand-in server, runs MainActivity under Robolectric,
// grants the storage permission it asks for, and prints what the screen then shows.
// Run: mvn -q test -Dtest=AppHost
package standin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsatix.aadhaarcard.MainActivity;
import com.alsatix.aadhaarcard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        System.out.println("Asks for: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(storage);
        // Android would show its permission dialog and deliver the user's choice; here the grant
        // is set on the shadow and onRequestPermissionsResult is called directly with request code
        // 0.
        activity.onRequestPermissionsResult(0, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        print(activity.findViewById(R.id.content_frame), "  ");
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else {
            System.out.println(indent + view.getClass().getSimpleName());
        }
    }
}
