/*
 * Reports location as available only when the GPS provider is enabled; any exception from the
 * provider check, such as a missing permission, counts as disabled.
 */
package com.dorterix.rammanagerlite;

import android.content.Context;
import android.location.LocationManager;


public class Util {
    public static boolean canGetLocation(Context context) {
        boolean result = true;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        /* exceptions will be thrown if provider is not permitted.*/
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled) {
            result = false;
        }

        return result;
    }
}
