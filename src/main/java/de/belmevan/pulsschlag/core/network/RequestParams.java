/*
 * Builds request parameters on top of the loopj RequestParams. Builder() starts an instance
 * carrying the session token when one is set, plus the shared secret. The filter methods only fill
 * an internal map, and serialize() turns that map into one JSON "filter" parameter, so it must be
 * called after the last filter. The addParameter overloads add plain values directly.
 */
package de.belmevan.pulsschlag.core.network;

import android.util.Log;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.types.NotificationReadType;
import de.belmevan.pulsschlag.core.types.SortType;
import de.belmevan.pulsschlag.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class RequestParams extends com.loopj.android.http.RequestParams {

    private static final String TAG = "RequestParams.class";
    /**
     * Filter entries gathered here are sent only by serialize(); calling the same filter method
     * twice overwrites its key.
     */
    private Map<String, Object> filterMap = new HashMap<String, Object>();

    public static RequestParams Builder() {
        RequestParams params = new RequestParams();
        // The stk parameter is skipped when the token is null or empty, while ak is always added.
        if (!Strings.isNullOrEmpty(Preferences.general().getToken()))
            params.add("stk", Preferences.general().getToken());
        params.add("ak", Definitions.api().getSharedSecret());
        return params;
    }

    public RequestParams addParamMap(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            add(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public RequestParams addUploadToken() {
        add("utk", Preferences.general().getUploadToken());
        return this;
    }

    public RequestParams addOffsetAndLimitFilter(int offset, int limit) {
        filterMap.put("offset", offset);
        filterMap.put("limit", limit);
        return this;
    }

    public RequestParams addQueryFilter(String query) {
        filterMap.put("by_name_search", query);
        return this;
    }

    public RequestParams addTagFilter(Tag tag) {
        if (tag != null) {
            // The normalized tag name is preferred, and the plain name is used when the normalized
            // one is null.
            filterMap.put("by_tag", tag.getNormalized() != null ? tag.getNormalized() : tag.getName());
        }
        return this;
    }

    public RequestParams addRealmFilter(Realm realm) {
        if (realm != null) {
            // The realm id is sent as a one-element string array, for example id 7 becomes ["7"].
            filterMap.put("by_realm", new String[]{realm.getId().toString()});
        }
        return this;

    }

    public RequestParams addLocationFilter(Double latitude, Double longitude) {
        Map<String, Double> innerLocationMap = new HashMap<String, Double>();
        innerLocationMap.put("lat", latitude);
        innerLocationMap.put("long", longitude);
        // Produces a nested object, for example {"by_coord":{"lat":48.2,"long":16.4}}.
        filterMap.put("by_coord", innerLocationMap);
        return this;
    }

    public RequestParams addDistanceFilter(Double meter) {
        filterMap.put("max_distance", meter);
        return this;
    }

    public RequestParams addNotificationReadTypeFilter(NotificationReadType notificationReadType) {
        // A null type throws NullPointerException from the switch, and values other than READ and
        // UNREAD add no entry.
        switch (notificationReadType) {
            default:
                break;
            case READ:
                filterMap.put("by_notification_type", "read");
                break;
            case UNREAD:
                filterMap.put("by_notification_type", "unread");
                break;
        }
        return this;
    }

    public RequestParams addSorting(SortType sort) {

        // A null sort also throws NullPointerException here; POPULAR maps to "visits" and any
        // unmatched value falls back to "date".
        switch (sort) {
            case COMMENTS:
                filterMap.put("sort_by", "comments");
                break;
            case DATE:
                filterMap.put("sort_by", "date");
                break;
            case POPULAR:
                filterMap.put("sort_by", "visits");
                break;
            default:
                filterMap.put("sort_by", "date");
                break;
        }
        return this;
    }

    // Consolidates all Filters to a serialized String and add the String as Filter to the Request
    public RequestParams serialize() {
        // Filters added after this call are not in the string; an empty map still adds a filter
        // parameter.
        String serializedFilter = JsonUtils.serializeObject(filterMap);
        add("filter", serializedFilter);
        Log.d(TAG, "Serialized Filter is " + serializedFilter);
        return this;
    }

    public RequestParams addParameter(String parameter, boolean b) {
        // Booleans are sent as "1" or "0".
        super.add(parameter, b ? "1" : "0");
        return this;
    }

    public RequestParams addParameter(String parameter, String string) {
        // Null becomes an empty string and whitespace is trimmed, for example " a " becomes "a".
        super.add(parameter, Strings.nullToEmpty(string).trim());
        return this;
    }

    public RequestParams addParameter(String parameter, double aDouble) {
        // Uses String.valueOf, so 2.5 is sent as "2.5".
        super.add(parameter, String.valueOf(aDouble));
        return this;
    }

}
