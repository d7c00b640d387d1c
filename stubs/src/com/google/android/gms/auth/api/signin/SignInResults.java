// Stand-in for Google sign-in: reads the result Intent of the sign-in screen. It succeeded when
// the Intent carries an account id.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class SignInResults {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(data != null && data.hasExtra("id") ? new GoogleSignInAccount(data) : null);
    }
}
