// Stand-in for the Facebook SDK 3.x (a sign-in service; plain stand-in): the type callers may pass to
// Session.restoreSession; Session itself caches the token in SharedPreferences.
package com.facebook;

/**
 * No methods here, unlike the SDK's class, which declares load, save and clear.
 */
public abstract class TokenCachingStrategy {
}
