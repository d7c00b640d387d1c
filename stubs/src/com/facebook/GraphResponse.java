// Stand-in for the Facebook SDK: a Graph answer and its error (getError()), null when it
// succeeded.
package com.facebook;

public final class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
