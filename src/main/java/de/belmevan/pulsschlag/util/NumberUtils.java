package de.belmevan.pulsschlag.util;

/**
 * Lenient number parsing: null, empty or non-numeric text gives 0.
 */
public class NumberUtils {

    public static int parseToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    public static long parseToLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
