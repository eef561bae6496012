/*
 * Site categories that Tracking.oewaSiteType maps to text segments of the cp value.
 */
package de.belmevan.pulsschlag.core.tracking;

public enum OewaSiteType {
    Editorial,
    Infotainment,
    Service,
    Community,
    Entertainment,
    ECommerce,
    Other
}
