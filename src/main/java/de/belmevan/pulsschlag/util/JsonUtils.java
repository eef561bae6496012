/*
 * Converts between JSON text and Java objects through one shared Jackson mapper, and reads single
 * values out of org.json objects. No method lets a parse or serialization error escape: each one
 * logs it and falls back instead. Single parses and serialization give null, list parses give an
 * empty list, and value lookups give the caller's default. Updates leave the target without its
 * completion call.
 */
package de.belmevan.pulsschlag.util;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import de.belmevan.pulsschlag.core.domain.Initializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "JsonUtils.class";
    /**
     * Unknown properties are ignored, so JSON carrying extra fields still maps onto the target
     * class instead of failing.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Returns null after logging the raw input at verbose level, so callers must check for null.
     */
    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (JsonParseException e) {
            Log.v(TAG, json);
            Log.e(TAG, "Error parsing JSON", e);
        } catch (JsonMappingException e) {
            Log.v(TAG, json);
            Log.e(TAG, "Error parsing JSON", e);
        } catch (IOException e) {
            Log.v(TAG, json);
            Log.e(TAG, "Error parsing JSON", e);
        }
        return null;
    }

    public static <T> List<T> parseAsList(String json, Class<T> clazz) {
        try {
            // Builds the full List-of-clazz type so each element is read as clazz; passing
            // List.class alone would yield maps.
            CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class, clazz);
            List<T> retVal = objectMapper.readValue(json, collectionType);
            // The input "null" makes readValue return null, which is replaced by a new mutable
            // list; the failure path instead returns the immutable Collections.emptyList().
            if (retVal == null) {
                retVal = new ArrayList<T>();
            }
            return retVal;

        } catch (JsonParseException e) {
            Log.v(TAG, json);
            Log.e(TAG, "Error parsing JSON", e);
        } catch (JsonMappingException e) {
            Log.v(TAG, json);
            Log.e(TAG, "Error parsing JSON", e);
        } catch (IOException e) {
            Log.v(TAG, json);
            Log.e(TAG, "Error parsing JSON", e);
        }
        return Collections.emptyList();
    }

    /**
     * Merges the JSON fields into the existing object; fullyInitialized runs only when that read
     * succeeds.
     */
    public static void updateObject(Initializable object, String json) {
        try {
            objectMapper.readerForUpdating(object).readValue(json);
            object.fullyInitialized();
        } catch (JsonProcessingException e) {
            Log.v(TAG, json);
            Log.e(TAG, "Error parsing JSON", e);
        } catch (IOException e) {
            Log.v(TAG, json);
            Log.e(TAG, "Error parsing JSON", e);
        }
    }

    /**
     * Returns null when Jackson cannot serialize the object.
     */
    public static String serializeObject(Object obj) {
        String json = null;
        try {
            json = objectMapper.writeValueAsString(obj);

        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error serialize JSON", e);
        }
        return json;
    }

    /**
     * A missing key throws JSONException and yields defaultValue. The cast is unchecked, so a
     * value of another type is returned as is and fails only where the caller uses it as T.
     */
    public static <T> T getValue(JSONObject json, String key, T defaultValue) {
        T value = defaultValue;
        try {
            value = (T) json.get(key);
        } catch (JSONException e) {
            Log.e(TAG, "Error getting Value from JSON with Key: " + key, e);
        }
        return value;
    }
}
