// Stand-in for Google sign-in: the entry to the sign-in API.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.SignInResults;

public final class Auth {
    public static final SignInResults GoogleSignInApi = new SignInResults();
}
