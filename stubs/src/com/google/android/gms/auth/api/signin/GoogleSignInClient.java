// Stand-in for Google sign-in: makes the Intent of the sign-in screen. No sign-in screen exists
// here; its result Intent carries the account as the extras that GoogleSignInAccount reads.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
