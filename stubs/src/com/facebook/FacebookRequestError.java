// Stand-in for the Facebook SDK: a failed Graph request and its message (getErrorMessage()).
package com.facebook;

public final class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
