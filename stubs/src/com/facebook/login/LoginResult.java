// Stand-in for the Facebook SDK, with the member names its callers use: a login that succeeded
// and its access token (a()).
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken token;

    public LoginResult(AccessToken token) {
        this.token = token;
    }

    public AccessToken a() {
        return token;
    }
}
