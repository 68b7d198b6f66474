// Stand-in for the location SDK's error object, working through Android's own location services.
package com.amap.api.location;

/**
 * The outcome of one location request: 0 on success, non-zero when no location or no address.
 */
public class AMapLocException {
	private int errorCode;

	AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
