/*
 * All the work happens in the constructor. If the GPS provider is on, it returns at once.
 * Otherwise it shows a dialog whose positive button opens the system location settings and whose
 * negative button only closes it. Nothing is kept once the constructor ends.
 */
package com.beltavex.brmforce;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

/**
 * Asks the user to turn location on when the device's GPS provider is off.
 */
public class GPSService {

	public GPSService(final Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return;
		}
		// The context must be able to show a window, such as an Activity, or the dialog cannot
		// appear.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Location");
		builder.setMessage("Location is turned off. Turn it on in the settings?");
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
