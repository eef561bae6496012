// Stand-in for the Facebook SDK 3.x (a sign-in service; plain stand-in): the SDK's error.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Only this constructor exists here; the SDK has more.
     */
    public FacebookException(String message) {
        super(message);
    }
}
