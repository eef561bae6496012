package de.belmevan.pulsschlag.core.types;

/**
 * Kind of token issued. Session and upload are the only two.
 */
public enum TokenType {
    /**
     * Normal session token.
     */
    SESSION,
    
    /**
     * Token for uploaded data.
     */
    UPLOAD
    
}
