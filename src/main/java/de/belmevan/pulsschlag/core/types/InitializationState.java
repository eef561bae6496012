package de.belmevan.pulsschlag.core.types;

/**
 * Says how fully an object set is filled; with BASIC, detail-only fields are left null.
 */
public enum InitializationState {
    
    /**
     * A basic initialized object set, in which the fields that need a detail
     * initialization are set to null.
     */
    BASIC,
    
    /**
     * A detailed initialized object set, in which every field must be set.
     */
    DETAIL
    
}
