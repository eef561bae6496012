// Stand-in for the Facebook SDK 3.x (a sign-in service; plain stand-in): who sees what the app posts.
package com.facebook;

/**
 * Only EVERYONE here; the SDK also has NONE, ONLY_ME and FRIENDS.
 */
public enum SessionDefaultAudience {
    EVERYONE
}
