// Stand-in for the Facebook SDK, with the member names its callers use: a failed Graph request
// and its message (g()).
package com.facebook;

public final class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String g() {
        return message;
    }
}
