package com.peldafen.passenger.data.managers;

import com.google.gson.JsonObject;

import okhttp3.Callback;

/**
 * Signs a user in with a social account. The answer is {"id": accessToken, "user": {...}}; an
 * account the backend does not know reaches the callback as onFailure.
 */
public class UserManager {
    private final Backend mBackend;

    UserManager(Backend backend) {
        mBackend = backend;
    }

    public void loginFacebook(String facebookId, String token, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("facebookId", facebookId);
        body.addProperty("token", token);
        mBackend.post("users", "loginFacebook", body.toString(), callback);
    }

    public void loginGoogle(String googleId, String idToken, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("googleId", googleId);
        body.addProperty("idToken", idToken);
        mBackend.post("users", "loginGoogle", body.toString(), callback);
    }
}
