// Stand-in for the Facebook SDK: sdkInitialize starts the SDK, which needs nothing here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
