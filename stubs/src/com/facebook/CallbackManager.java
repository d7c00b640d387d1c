// Stand-in for the Facebook SDK: Factory.create() makes one, onActivityResult(requestCode,
// resultCode, data) hands it an activity result. The login screen's result
// (LoginManager.REQUEST_CODE) ends the login: RESULT_CANCELED cancels it, an "error" extra fails
// it, else it succeeded with the "token" extra and the profile extras "id", "name" and "email".
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {
    public FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            loginCallback.onCancel();
        } else if (data.hasExtra("error")) {
            loginCallback.onError(new FacebookException(data.getStringExtra("error")));
        } else {
            JSONObject profile = new JSONObject();
            try {
                for (String key : new String[]{"id", "name", "email"}) {
                    if (data.hasExtra(key)) {
                        profile.put(key, data.getStringExtra(key));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            loginCallback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("token"), profile)));
        }
        return true;
    }
}
