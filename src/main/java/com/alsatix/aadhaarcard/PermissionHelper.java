/*
 * Routes runtime permission requests for MainActivity through PermissionsDispatcher helpers. Each
 * entry point navigates at once when the permissions are already held; otherwise it shows the
 * rationale or asks the system with request code 0 (storage before home), 1 (storage before a URL
 * fragment) or 2 (phone and SMS). For codes 1 and 2, the wanted navigation is kept in a static
 * pending request, which onPermissionsResult replays through grant() when the results are granted
 * and then clears. The request objects hold the activity weakly and do nothing once it is gone.
 */
package com.alsatix.aadhaarcard;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class PermissionHelper {

  /**
   * Same contents as storagePermissions, but used with request code 1 instead of 0.
   */
  private static final String[] storagePermissions = {
      Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
  };
  private static final String[] storageWithTagPermissions = {
      Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
  };
  private static final String[] phonePermissions = {
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_SMS,
      Manifest.permission.RECEIVE_SMS };
  /**
   * Only one pending request per kind; a new call replaces any earlier one that has not been
   * answered.
   */
  private static GrantableRequest pendingStorageRequest;
  private static GrantableRequest pendingPhoneRequest;

  /**
   * Request code 0 keeps nothing pending; onPermissionsResult loads the home fragment itself on a
   * grant.
   */
  static void requestStoragePermission(MainActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
      activity.loadHomeFragment();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
      activity.showStoragePermissionRationale(new StoragePermissionRequest(activity));
    } else {
      // The permissions are neither held nor in need of a rationale, so the system dialog is shown
      // straight away.
      android.support.v4.app.ActivityCompat.requestPermissions(activity, storagePermissions, 0);
    }
  }

  /**
   * If the permissions are held, navigation happens at once. Otherwise the navigation is stored
   * first, so a grant arriving later can replay it through grant().
   */
  static void runWithPhonePermission(MainActivity activity, int position, Bundle bundle,
      FragmentTransaction current) {
    if (PermissionUtils.hasSelfPermissions(activity, phonePermissions)) {
      activity.replaceFragment(position, bundle, current);
    } else {
      // Stored before the rationale or the request, so both the rationale's proceed path and a
      // later result can reach it.
      pendingPhoneRequest = new PhonePermissionRequest(activity, position, bundle, current);
      if (PermissionUtils.shouldShowRequestPermissionRationale(activity, phonePermissions)) {
        activity.showSmsPermissionRationale(pendingPhoneRequest);
      } else {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, phonePermissions, 2);
      }
    }
  }

  static void runWithStoragePermission(MainActivity activity, int position, Bundle bundle,
      FragmentTransaction current, String fragmentUrl) {
    if (PermissionUtils.hasSelfPermissions(activity, storageWithTagPermissions)) {
      activity.replaceFragmentWithUrl(position, bundle, current, fragmentUrl);
    } else {
      pendingStorageRequest =
          new StorageWithTagRequest(activity, position, bundle, current, fragmentUrl);
      if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storageWithTagPermissions)) {
        activity.showStoragePermissionRationale(pendingStorageRequest);
      } else {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, storageWithTagPermissions, 1);
      }
    }
  }

  /**
   * When the target SDK is below M and the permissions are still missing, only a toast is
   * shown. A denial without rationale goes to the settings dialog; a denial with rationale only
   * shows a toast.
   */
  static void onPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
    // Codes other than 0, 1 and 2 are ignored.
    switch (requestCode) {
      case 0:
        // Checked before the grant results; with a target below M, a missing permission only shows
        // a toast, whatever grantResults hold.
        if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
            && !PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
          activity.showStoragePermissionToast();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.loadHomeFragment();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
          activity.showStorageSettingsDialog();
        } else {
          activity.showStoragePermissionToast();
        }
        break;
      case 1:
        if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(activity,
            storageWithTagPermissions)) {
          activity.showStoragePermissionToast();
          // This early break skips the reset below, so the pending storage request stays set until
          // the next runWithStoragePermission call replaces it.
          break;
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          if (pendingStorageRequest != null) {
            pendingStorageRequest.grant();
          }
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storageWithTagPermissions)) {
          activity.showStorageSettingsDialog();
        } else {
          activity.showStoragePermissionToast();
        }
        // Cleared in the other branches so a later result cannot replay an old navigation.
        pendingStorageRequest = null;
        break;
      case 2:
        if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
            && !PermissionUtils.hasSelfPermissions(activity, phonePermissions)) {
          activity.showSmsPermissionToast();
          break;
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          if (pendingPhoneRequest != null) {
            pendingPhoneRequest.grant();
          }
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, phonePermissions)) {
          activity.showSmsSettingsDialog();
        } else {
          activity.showSmsPermissionToast();
        }
        pendingPhoneRequest = null;
        break;
    }
  }

  private static final class StoragePermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a waiting request does not keep a destroyed activity in memory; each method
     * does nothing once it is gone.
     */
    private final WeakReference<MainActivity> activityRef;

    private StoragePermissionRequest(MainActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override public void proceed() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        // Asks again with code 0 so the answer lands in the storage branch of onPermissionsResult.
        android.support.v4.app.ActivityCompat.requestPermissions(activity, storagePermissions, 0);
      }
    }

    @Override public void cancel() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        activity.showStoragePermissionToast();
      }
    }
  }

  /**
   * Keeps the navigation arguments so grant() can repeat replaceFragmentWithUrl exactly as first
   * requested once storage is granted.
   */
  private static final class StorageWithTagRequest implements GrantableRequest {
    private final WeakReference<MainActivity> activityRef;
    private final int position;
    private final Bundle bundle;
    private final String fragmentUrl;
    private final FragmentTransaction current;

    private StorageWithTagRequest(MainActivity activity, int position, Bundle bundle,
        FragmentTransaction current, String fragmentUrl) {
      activityRef = new WeakReference<>(activity);
      this.position = position;
      this.bundle = bundle;
      this.current = current;
      this.fragmentUrl = fragmentUrl;
    }

    /**
     * Uses code 1 so the result reaches the branch that calls grant() on the pending request.
     */
    @Override public void proceed() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, storageWithTagPermissions, 1);
      }
    }

    @Override public void cancel() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        activity.showStoragePermissionToast();
      }
    }

    /**
     * Replays with the stored arguments; the FragmentTransaction used is the one passed when this
     * request was created.
     */
    @Override public void grant() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        activity.replaceFragmentWithUrl(position, bundle, current, fragmentUrl);
      }
    }
  }

  /**
   * Same as StorageWithTagRequest, but grant() replays replaceFragment after the phone/SMS grant.
   */
  private static final class PhonePermissionRequest implements GrantableRequest {
    private final WeakReference<MainActivity> activityRef;
    private final int position;
    private final Bundle bundle;
    private final FragmentTransaction current;

    private PhonePermissionRequest(MainActivity activity, int position, Bundle bundle,
        FragmentTransaction current) {
      activityRef = new WeakReference<>(activity);
      this.position = position;
      this.bundle = bundle;
      this.current = current;
    }

    /**
     * Code 2 routes the answer to the branch that replays replaceFragment.
     */
    @Override public void proceed() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, phonePermissions, 2);
      }
    }

    /**
     * cancel only shows a toast; the pending phone request stays stored until a result or a new
     * call replaces it.
     */
    @Override public void cancel() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        activity.showSmsPermissionToast();
      }
    }

    @Override public void grant() {
      MainActivity activity = activityRef.get();
      if (activity != null) {
        activity.replaceFragment(position, bundle, current);
      }
    }
  }
}
