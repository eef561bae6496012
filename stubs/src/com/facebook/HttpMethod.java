// Stand-in for the Facebook SDK 3.x (a sign-in service; plain stand-in): the method of a Graph API request.
package com.facebook;

public enum HttpMethod {
    /**
     * The SDK also has DELETE.
     */
    GET, POST
}
