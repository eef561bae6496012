/*
 * Process-wide singleton that holds objects under string keys through weak references, so a caller
 * can put an object and another can take it out once by key.
 */
package de.belmevan.pulsschlag.core.extras;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Cache {

    private static Cache INSTANCE;
    static {
        INSTANCE = new Cache();
    }

    /**
     * Values are wrapped in WeakReference, so an entry does not keep its object alive; a key can
     * still be present while its referent has been garbage collected.
     */
    private Map<String,WeakReference<Object>> map = new HashMap<String,WeakReference<Object>>();

    private Cache() {
    }

    public static Cache shared(){
        return INSTANCE;
    }


    /**
     * A put with a key that already exists replaces the earlier reference.
     */
    public static void put(String key, Object object){
        WeakReference<Object> reference = new WeakReference<Object>(object);
        INSTANCE.map.put(key, reference);
    }

    /**
     * Looks up the entry and removes it in the same call, so a second get with the same key
     * returns null; a key never put, or one whose object was collected, also yields null.
     */
    public static Object get(String key){
        Object ret;
        WeakReference<Object> reference = INSTANCE.map.get(key);
        if(reference != null){
            INSTANCE.map.remove(key); //entfernen, um Speicher zu sparen
            ret = reference.get();
        } else {
            ret = null;
        }
        return ret;
    }
}
