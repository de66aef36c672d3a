// Stand-in for the Google Mobile Ads SDK entry point (ads are not rebuilt here): it keeps the app
// id it is given and contacts no server.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String applicationId;

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
