/*
 * Single-method callback type whose make() takes no input and returns nothing.
 */
package de.belmevan.pulsschlag.core.extras;

public interface Maker {
    public void make();
}
