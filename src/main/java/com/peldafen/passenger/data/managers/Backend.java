/*
 * Builds backend URLs as backend_url plus path segments and attaches the stored token as the
 * Authorization header. The call is enqueued on one shared OkHttp client. get and post differ only
 * in whether a request body is sent; every call goes through send, which wraps the caller's
 * Callback. Callbacks run on OkHttp's threads, so callers must move view work to the main thread
 * themselves.
 */
package com.peldafen.passenger.data.managers;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls the backend at the backend_url setting with the stored access token. An answer that is
 * not a success reaches the caller as onFailure, so onResponse always has a result to parse.
 */
public class Backend {
    /**
     * Created eagerly at class load; its UserManager is built with this same instance, so the two
     * stay paired.
     */
    private static final Backend defaultInstance = new Backend();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();
    private final UserManager userManager = new UserManager(this);

    public static Backend getDefault() {
        return defaultInstance;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * GET {collection}/{id}/{relation}
     */
    public void get(String collection, String id, String relation, Callback callback) {
        // Example: get("users", "42", "defaultPayment", cb) requests
        // backend_url/users/42/defaultPayment.
        send(url(collection).addPathSegment(id).addPathSegment(relation), null, callback);
    }

    /**
     * GET {collection}/{method}?param=value&...
     */
    public void get(String collection, String method, ArrayList<String> params, ArrayList<String> values, Callback callback) {
        HttpUrl.Builder url = url(collection).addPathSegment(method);
        // params and values are matched by index, so values needs at least as many entries as
        // params; an empty params list sends no query.
        for (int i = 0; i < params.size(); i++) {
            url.addQueryParameter(params.get(i), values.get(i));
        }
        send(url, null, callback);
    }

    /**
     * POST {collection}/{method} with a JSON body.
     */
    void post(String collection, String method, String json, Callback callback) {
        // Package-private, so the sign-in posts go through UserManager.
        send(url(collection).addPathSegment(method), RequestBody.create(json, JSON), callback);
    }

    private HttpUrl.Builder url(String collection) {
        // HttpUrl.get throws if backend_url is not a valid http or https URL.
        return HttpUrl.get(Application.getSharedInstance().getString(R.string.backend_url)).newBuilder()
                .addPathSegment(collection);
    }

    private void send(HttpUrl.Builder url, RequestBody body, Callback callback) {
        Request.Builder request = new Request.Builder().url(url.build());
        // Read on every request, so a token saved after sign-in is used from the next call on.
        String token = Application.getPrefString(R.string.property_access_token, null);
        if (token != null) {
            // The token is the whole header value, with no scheme prefix added.
            request.header("Authorization", token);
        }
        if (body != null) {
            // Without a body the builder stays a GET.
            request.post(body);
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onResponse(call, response);
                } else {
                    // Closed here because the caller never receives this response; a 404 reaches
                    // the caller as IOException "HTTP 404 for " followed by the URL.
                    response.close();
                    callback.onFailure(call, new IOException("HTTP " + response.code() + " for " + call.request().url()));
                }
            }
        });
    }
}
