// Stand-in for the Facebook SDK, with the member names its callers use: a Graph answer and its
// error (b()), null when it succeeded.
package com.facebook;

public final class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError b() {
        return error;
    }
}
