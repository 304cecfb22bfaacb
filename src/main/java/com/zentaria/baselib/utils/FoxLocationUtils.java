package com.zentaria.baselib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zentaria.baselib.AppUtils;

import java.util.List;
import java.util.Locale;

/**
 * 定位工具类 (系统 LocationManager). One listener at a time; the caller checks the location
 * permission first.
 */
public class FoxLocationUtils {
    private static LocationManager mLocationManager;
    private static LocationListener mLocationListener;

    public interface OnLocationChangeListener {
        void onLocationChanged(Location location);

        void onStatusChanged(String provider, int status, Bundle extras);
    }

    /**
     * Starts updates from GPS when it is on, else from the network provider, on the main thread.
     * A last known location, if any, is passed on at once.
     */
    @SuppressLint("MissingPermission")
    public static void requestLocationUpdates(long minTime, long minDistance, OnLocationChangeListener listener) {
        stopLocation();
        mLocationManager = (LocationManager) AppUtils.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, mLocationListener, Looper.getMainLooper());
        Location last = mLocationManager.getLastKnownLocation(provider);
        if (last != null) {
            listener.onLocationChanged(last);
        }
    }

    public static void stopLocation() {
        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mLocationListener = null;
    }

    /**
     * The first address the Geocoder finds for the point, or null when none or on error.
     */
    public static Address getAddress(double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(AppUtils.getContext(), Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
