// Stand-in for the Facebook SDK 3.x (a sign-in service; plain stand-in): the user cancelled a login.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    /**
     * The SDK has more constructors than this one.
     */
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
