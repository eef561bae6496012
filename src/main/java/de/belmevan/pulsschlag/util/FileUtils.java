/*
 * Declares an empty utility class with no members or behavior.
 */
package de.belmevan.pulsschlag.util;

public class FileUtils {
}
