/*
 * Static helpers: JSON parsing through one shared Gson, the fused location client bound to the
 * application, dp-to-pixel conversion and a null-or-empty string test.
 */
package com.peldafen.passenger.data;

import android.content.res.Resources;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.peldafen.passenger.base.Application;

import java.lang.reflect.Type;

public class Utils {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * For generic types, such as a TypeToken's; the caller casts the result.
     */
    public static Object fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static FusedLocationProviderClient getLocationService() {
        return LocationServices.getFusedLocationProviderClient(Application.getSharedInstance());
    }

    public static int dpToPx(int dp) {
        // Uses the system display density; at density 2.75, 10 dp gives 27.5, which rounds to 28
        // px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isNull(String text) {
        // Whitespace is not trimmed, so " " does not count as null.
        return text == null || text.isEmpty();
    }
}
