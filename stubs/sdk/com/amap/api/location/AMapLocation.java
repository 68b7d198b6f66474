// Stand-in for the location SDK's located address, working through Android's own location services.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

/**
 * A platform Location with the address that Geocoder found for it.
 */
public class AMapLocation extends Location {
	private String province;
	private String city;
	private String district;
	private String street;
	private AMapLocException exception;

	/**
	 * address is null when it was not found; errorCode is 0 on success.
	 */
	AMapLocation(Location location, Address address, int errorCode) {
		super(location);
		if (address != null) {
			province = address.getAdminArea();
			city = address.getLocality();
			district = address.getSubLocality();
			street = address.getThoroughfare();
		}
		exception = new AMapLocException(errorCode);
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
