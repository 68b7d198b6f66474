/*
 * Gets a one-time, network-based street address from the AMap location SDK and reports it to the
 * caller's Handler. getPosition either posts an error at once when there is no network, or
 * registers this object for updates. The first AMap callback posts a Message whose what is the
 * caller's flag and whose obj is a Bundle keyed by locationError and weatherResult, then
 * unregisters and destroys the proxy. In each message exactly one of the two keys holds a non-null
 * string.
 */
package com.pelverio.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.pelverio.pelverio.R;

//获取当前所在地具体地址信息
public class LocationUtil implements AMapLocationListener{

	//获取定位错误信息和地址信息
	//通过handler返回 Bundle,定位失败时 locationError 为错误信息, weatherResult 为 NULL
	private Context mContext ;
	private LocationManagerProxy mLocationManagerProxy ;  
	
	//用于往handler里传消息的过程中给消息打上不同的flag
	private int flag;
	//用于返回定位信息的handler。
	private Handler mHandler;
	
	/**
	 * Bundle keys that the receiving Handler reads back.
	 */
	public static String locationError = "locationError";
	public static String weatherResult = "weatherResult";

	
	
	

	public LocationUtil(Context context, int flag, Handler handler){
		
		mContext = context;
		mHandler = handler;
		this.flag = flag;
	}
	
	public void getPosition(){
		if(!CommonUtil.isNetworkConnected(mContext)){
			Log.d("Location", "no network and gps");
			Message message = new Message();
			message.what = flag;
			Bundle mBundle = new Bundle();
			mBundle.putString(locationError, mContext.getResources().getString(R.string.net_err));
			mBundle.putString(weatherResult, null);
			message.obj = mBundle;
			mHandler.sendMessage(message);
		}else{
			mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
			// GPS is disabled and the "lbs" provider uses network positioning; updates are
			// requested at most every 60*1000 ms (60 s) or 15 metres.
			mLocationManagerProxy.setGpsEnable(false);
			mLocationManagerProxy.requestLocationData(
					"lbs", 60*1000, 15, this);
		}
		
	}
	
	
	/**
	 * The plain Android listener callbacks required by the interface do nothing; only the AMap
	 * overload below handles results.
	 */
	@Override
	public void onLocationChanged(Location location) {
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
	

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		 if (amapLocation != null
	                && amapLocation.getAMapException().getErrorCode() == 0) {
		   String locatedProvince = 	amapLocation.getProvince();
		   String locatedcity = amapLocation.getCity();
		   String district = amapLocation.getDistrict();
		   String street = amapLocation.getStreet();
		   // A null province is replaced by the city, so the address starts with the city twice,
		   // e.g. city "X" gives "XX" plus district and street. Other null parts appear as the
		   // text "null" through concatenation.
		   if (locatedProvince == null)
			   locatedProvince = locatedcity;
		   
	  
		   Message message = new Message();
		   message.what = flag;
		   Bundle mBundle = new Bundle();
		   mBundle.putString(locationError, null);
		   mBundle.putString(weatherResult, locatedProvince+locatedcity+district+street);
		   // Built only for the log line.
		   String position = amapLocation.getProvince() + "," + amapLocation.getCity() + "," + amapLocation.getDistrict() ;
	       Log.d("get the location:", position);
	       message.obj = mBundle;
		   mHandler.sendMessage(message);
		 }else{
			 //显示(地图定位错误)
			 Message message = new Message();
			 message.what  = flag;
			 Bundle mBundle = new Bundle();
			 mBundle.putString(locationError, "error");
			 mBundle.putString(weatherResult, null);
			 message.obj = mBundle;
			 mHandler.sendMessage(message);
		 }
		 // Updates are removed after the first callback, whether it succeeded or not, so each
		 // getPosition call yields one message; a later call gets a new proxy through getInstance.
		 mLocationManagerProxy.removeUpdates(this);
		 mLocationManagerProxy.destroy();
	}
 
       
	
}
