/*
 * Checks and requests location permission for an activity. The answer to the request comes back to
 * that activity's onRequestPermissionsResult.
 */
package com.lanmerix.lib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class ecPermissions {
	public static final int REQUEST_LOCATION = 1;

	public static boolean haveLocationPermission(Activity activity) {
		// Only fine location is checked, although both fine and coarse are requested.
		return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestLocationPermissions(Activity activity) {
		// Fine location is listed first, which is the entry EW6Activity reads from
		// grantResults[0].
		activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
	}
}
