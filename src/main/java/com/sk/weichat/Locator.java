/*
 * Tracks the device's network-based location and reverse-geocodes each fix into a one-line
 * address. Callers construct it, call start to register for updates, and then read the latest
 * latitude, longitude and address. These stay at 0, 0 and null until the first fix arrives.
 */
package com.sk.weichat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

public class Locator implements LocationListener {
    private final Context context;
    private final Geocoder geocoder;
    private boolean started;
    private double latitude;
    private double longitude;
    private String address;

    public Locator(Context context) {
        this.context = context;
        geocoder = new Geocoder(context);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The update hints are at least 60,000 ms apart and at least 100 metres moved. started
            // is set only if registration didn't throw, so a missing permission or absent provider
            // leaves isStarted false.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 1000, 100, this);
            started = true;
        } catch (SecurityException | IllegalArgumentException e) {
            AppLog.error("定位启动失败，", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // When geocoding finds nothing or throws, the previous address is kept while the
            // coordinates still move to the new fix.
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            AppLog.error("地址解析失败，", e);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
