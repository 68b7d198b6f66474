// Stand-in for the location SDK's location manager, working through Android's own location
// services: LocationManager's last known location, reverse-geocoded by Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;

/**
 * Hands each listener one AMapLocation on the main thread: the last known location of the
 * network, gps (only when enabled) or passive provider, with its address.
 */
public class LocationManagerProxy {
	/** 无位置 */
	private static final int ERROR_NO_LOCATION = 1;
	/** 无地址 */
	private static final int ERROR_NO_ADDRESS = 2;

	private static LocationManagerProxy instance;

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean gpsEnable = true;

	private LocationManagerProxy(Context context) {
		mContext = context;
	}

	public static LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy(context.getApplicationContext());
		}
		return instance;
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/**
	 * provider, minTime and minDistance are not used: the one result is the last known location.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		// listener is the token, so removeUpdates drops a result not yet delivered.
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				listener.onLocationChanged(locate());
			}
		}, listener, SystemClock.uptimeMillis());
	}

	public void removeUpdates(AMapLocationListener listener) {
		mHandler.removeCallbacksAndMessages(listener);
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		instance = null;
	}

	private AMapLocation locate() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Only cached fixes are read, and no provider is asked for a new one as the SDK's manager
		// does, so a device with nothing cached gets ERROR_NO_LOCATION.
		Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null && gpsEnable) {
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		if (location == null) {
			return new AMapLocation(new Location(LocationManager.NETWORK_PROVIDER), null, ERROR_NO_LOCATION);
		}
		List<Address> addresses = null;
		// An IOException from Geocoder is swallowed here and reported as ERROR_NO_ADDRESS.
		try {
			addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException e) {
		}
		if (addresses == null || addresses.isEmpty()) {
			return new AMapLocation(location, null, ERROR_NO_ADDRESS);
		}
		return new AMapLocation(location, addresses.get(0), 0);
	}
}
