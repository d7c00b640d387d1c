// Stand-in for the Facebook SDK, with the member names its callers use. L starts the SDK, which
// needs nothing here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void L(Context context) {
    }
}
