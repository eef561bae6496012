package de.belmevan.pulsschlag.util;

import android.os.Bundle;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.extras.Cache;

/**
 * Objects go into the shared Cache, and only the string key goes into a Bundle under
 * Defaults.CACHE_KEY.
 */
public class CacheUtils {
	public static Bundle addObjectToCache(long identifier, Object object) {
		return addObjectToCache(identifier, object, null);
	}

	public static Bundle addObjectToCache(long identifier, Object object, String postfix) {
		return addObjectToCache(identifier, object, null, postfix);
	}

	public static Bundle addObjectToCache(String keyName, Object object, Bundle bundle, String postfix) {
		// create key
		String key = object.getClass().getSimpleName() + keyName + Strings.nullToEmpty(postfix);

		// add value to cache
		Cache.put(key, object);

		// attach key to bundle
		if (bundle == null)
			bundle = new Bundle();

		bundle.putString(Defaults.CACHE_KEY, key);

		return bundle;
	}

	/**
	 * The key is the class's simple name, then the identifier, then the postfix. For example, a
	 * User with id 42 and no postfix gives "User42". Reusing a key replaces the earlier cached
	 * object. A Bundle holds only one key, so a second call with the same bundle replaces it.
	 */
	public static Bundle addObjectToCache(long identifier, Object object, Bundle bundle, String postfix) {
		// create key
		String key = object.getClass().getSimpleName() + identifier + Strings.nullToEmpty(postfix);

		// add value to cache
		Cache.put(key, object);

		// attach key to bundle
		if (bundle == null)
			bundle = new Bundle();

		bundle.putString(Defaults.CACHE_KEY, key);

		return bundle;
	}

	/**
	 * returnType only drives type inference. The cast is unchecked, so a wrong type fails at the
	 * caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObjectFromCache(Bundle bundle, Class<T> returnType) {
		// find key
		String key = bundle.getString(Defaults.CACHE_KEY);

		// get value and return it
		return (T) Cache.get(key);
	}
}
