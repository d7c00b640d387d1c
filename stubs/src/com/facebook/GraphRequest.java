// Stand-in for the Facebook SDK: newMeRequest(token, callback) makes the request for the user's
// profile, executeAsync() runs it. No Graph server exists here: the answer is the profile that
// the login carried (id, name, email), or an error when it carried no id. The callback is told
// on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void executeAsync() {
        JSONObject profile = token.profile;
        GraphResponse response = new GraphResponse(profile.has("id") ? null : new FacebookRequestError("The profile has no id"));
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(profile, response));
    }
}
