/*
 * Lists the three sort orders: comments, date and popularity.
 */
package de.belmevan.pulsschlag.core.types;

public enum SortType {
    
    COMMENTS,
    
    DATE,
    
    POPULAR
    
}
