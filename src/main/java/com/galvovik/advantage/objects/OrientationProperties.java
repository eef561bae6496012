/*
 * A mutable pair of orientation settings, read and written directly through its public fields.
 */
package com.galvovik.advantage.objects;

import com.galvovik.advantage.util.ENUM;

/**
 * The defaults are those of the mraid script: orientation changes allowed, nothing forced.
 */
public class OrientationProperties {

    public boolean allowOrientationChange = true;
    public ENUM.FORCE_ORIENTATION_PROPERTIES forceOrientation = ENUM.FORCE_ORIENTATION_PROPERTIES.NONE;

    public OrientationProperties() {
        super();
    }
}
