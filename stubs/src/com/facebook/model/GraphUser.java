// Stand-in for the Facebook SDK 3.x (a sign-in service; plain stand-in): the user a /me request answers with.
package com.facebook.model;

/**
 * Only getName here; the SDK's GraphUser also offers getId and other fields.
 */
public interface GraphUser {
    String getName();
}
