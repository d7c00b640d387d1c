// Stand-in for Google sign-in: the signed-in account, read from the sign-in result Intent's
// extras "id", "idToken", "displayName" and "email".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {
    private final Intent data;

    GoogleSignInAccount(Intent data) {
        this.data = data;
    }

    public String getId() {
        return data.getStringExtra("id");
    }

    public String getIdToken() {
        return data.getStringExtra("idToken");
    }

    public String getDisplayName() {
        return data.getStringExtra("displayName");
    }

    public String getEmail() {
        return data.getStringExtra("email");
    }
}
