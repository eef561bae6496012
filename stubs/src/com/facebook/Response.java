// Stand-in for the Facebook SDK 3.x (a sign-in service; plain stand-in): the answer to a Request.
package com.facebook;

/**
 * No members here, unlike the SDK's Response, which offers getError and getGraphObject.
 */
public class Response {

    Response() {
    }
}
