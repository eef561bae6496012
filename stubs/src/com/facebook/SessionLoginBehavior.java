// Stand-in for the Facebook SDK 3.x (a sign-in service; plain stand-in): how a login is shown.
package com.facebook;

/**
 * Only SSO_WITH_FALLBACK here; the SDK also has SSO_ONLY and SUPPRESS_SSO.
 */
public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
