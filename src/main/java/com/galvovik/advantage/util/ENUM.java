/*
 * Groups the SDK's enumerations as nested types of one holder class, so code refers to them as
 * ENUM.STATES, ENUM.AD_TYPES and so on.
 */
package com.galvovik.advantage.util;

/**
 * The SDK's enumerations.
 */
public class ENUM {

    /** States of an ad view; the MRAID states plus ERROR and OFFLINE. */
    public enum STATES {LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, ERROR, OFFLINE}

    /** How a load ended, as reported to EventHandler.adLoaded. */
    public enum LOADING_STATUS {LOAD_WITHOUT_ERROR, LOAD_WITH_ERROR, LOAD_WITHOUT_CAMPAIGN}

    public enum RESIZE_CUSTOM_CLOSE_POSITION {TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT}

    /**
     * OrientationProperties starts with NONE as its forceOrientation value.
     */
    public enum FORCE_ORIENTATION_PROPERTIES {PORTRAIT, LANDSCAPE, NONE}

    public enum PLACEMENT_TYPES {INLINE, INTERSTITIAL}

    /** ONE_PART expands the creative itself; TWO_PART expands into a second view loading another URL. */
    public enum AD_TYPES {ONE_PART, TWO_PART}

    /**
     * The only two choices, so any size value carries one of these two measures.
     */
    public enum SIZE_MEASURES {DIP, PX}
}
