// Stand-in for the location SDK's listener, working through Android's own location services.
package com.amap.api.location;

import android.location.LocationListener;

/**
 * A platform LocationListener that also hears located addresses from LocationManagerProxy.
 */
public interface AMapLocationListener extends LocationListener {

	/**
	 * Called on the main thread with the located address, or with a non-zero error code.
	 */
	void onLocationChanged(AMapLocation amapLocation);
}
