package com.example.ekai.pilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.drarovo.pilot.R;

/**
 * Keeps the newest position from the LocationManager for getNewLocation, and leads the player to
 * the location settings when GPS is off.
 */
public class GPSUtil {
	/**
	 * Set by setGPS and by the listener. It stays null until a last-known or new position arrives.
	 */
	private static Location newLocation = null;

	private static final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			newLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Starts listening for positions. An Activity with GPS off gets a prompt whose button opens
	 * the location settings.
	 */
	public static void setGPS(final Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only an Activity can be asked for the permission. The request is asynchronous, so the
		// calls below may still throw SecurityException on this run.
		if (context instanceof Activity && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
		}
		try {
			// Asking again with the same listener only replaces its earlier request.
			for (String provider : locationManager.getProviders(false)) {
				Location last = locationManager.getLastKnownLocation(provider);
				// Keeps the newest of the providers' last known positions by fix time, unless a
				// newer one is already held.
				if (last != null && (newLocation == null || last.getTime() > newLocation.getTime())) {
					newLocation = last;
				}
				// Asks for updates every 5000 ms with no minimum distance. They are delivered on
				// the main looper.
				locationManager.requestLocationUpdates(provider, 5000, 0, listener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// The prompt needs an Activity context; any other context only starts listening.
		if (context instanceof Activity && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(context)
					.setMessage(R.string.gps_off)
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).show();
		}
	}

	/** The newest position, or null before the first fix. */
	public static Location getNewLocation() {
		return newLocation;
	}
}
