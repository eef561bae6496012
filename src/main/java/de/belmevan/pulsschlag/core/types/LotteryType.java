/*
 * Maps each lottery kind to the lowercase string that Jackson writes and reads, so JSON carries
 * that string instead of the constant name.
 */
package de.belmevan.pulsschlag.core.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum LotteryType {

    CLICK("click"),
    MEDIA("media"),
    QUESTION("question"),
    TAG("tag");
    
    private final String value;
    
    private LotteryType(String value) {
        this.value = value;
    }
    
    @JsonValue final String value() {
        return value;
    }
    
    /**
     * Scans every constant in order; an unknown or null string matches none and throws
     * IllegalArgumentException, so deserialization fails.
     */
    @JsonCreator
    public static LotteryType fromValue(String value) {
        for (LotteryType lotteryType : LotteryType.values()) {
            if (lotteryType.value.equals(value)) {
                return lotteryType;
            }
        }
        throw new IllegalArgumentException("Invalid LotteryType: " + value);
    }
    
}
