package de.belmevan.pulsschlag.core.types;

/**
 * Filters notifications by read state; neither value selects both.
 */
public enum NotificationReadType {
    
    /**
     * Only read notifications.
     */
    READ,
    
    /**
     * Only unread notification.
     */
    UNREAD
    
}
