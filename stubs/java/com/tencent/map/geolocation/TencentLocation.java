// Stand-in for the Tencent location SDK: one position fix. The real SDK fuses its own sensors and
// network lookups; here it wraps an android.location.Location from Android's LocationManager
// (see fusionlocation.TencentLocationAdapter) and reads every value from it.
package com.tencent.map.geolocation;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public final class TencentLocation {
    private final Location location;

    public TencentLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /** Metres. */
    public float getAccuracy() {
        return location.getAccuracy();
    }

    /** Degrees from north, the direction of travel. */
    public float getBearing() {
        return location.getBearing();
    }

    /** Metres per second. */
    public float getSpeed() {
        return location.getSpeed();
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return location.getTime();
    }

    /** The Android provider name, e.g. "gps" or "network". */
    public String getProvider() {
        return location.getProvider();
    }

    /**
     * GPS signal level 0 (none) to 3 (strong), from the "satellites" count that a GPS fix may
     * carry in its extras: under 4 satellites there is no 3-D fix. Non-GPS fixes give 0.
     */
    public int getGPSRssi() {
        if (!LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return 0;
        }
        Bundle extras = location.getExtras();
        int satellites = extras == null ? 0 : extras.getInt("satellites", 0);
        if (satellites == 0) {
            return 0;
        }
        if (satellites < 4) {
            return 1;
        }
        return satellites < 8 ? 2 : 3;
    }

    /** 1 when Android marks the fix as coming from a mock provider, else 0. */
    public int isMockGps() {
        return location.isMock() ? 1 : 0;
    }

    /** 1 for a fix Android marks as mock, else 0: there is no other evidence of faking here. */
    public double getFakeProbability() {
        return location.isMock() ? 1 : 0;
    }

    @Override
    public String toString() {
        return "TencentLocation(" + location.getProvider() + " " + location.getLatitude() + ", "
                + location.getLongitude() + " ±" + location.getAccuracy() + "m @" + location.getTime() + ")";
    }
}
