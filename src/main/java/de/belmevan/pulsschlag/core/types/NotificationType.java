package de.belmevan.pulsschlag.core.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Each constant maps to the string Jackson uses in JSON. NEW_FOLLOWER travels as "follow-in". The
 * lottery constants mirror LotteryType with a "lottery-" prefix, so tag becomes "lottery-tag".
 */
public enum NotificationType {
    
    /**
     * Document liked by a user. Document was online liked.
     */
    LIKE_DOCUMENT("like-document"),
    
    /**
     * Image liked by a user. Image was online liked.
     */
    LIKE_IMAGE("like-image"),
    
    /**
     * Document commented by a user. Document was online commented.
     */
    COMMENT_DOCUMENT("comment-document"),
    
    /**
     * Image commented by a user. Image was online commented.
     */
    COMMENT_IMAGE("comment-image"),
    
    /**
     * New user followed.
     */
    NEW_FOLLOWER("follow-in"),
    
    /**
     * Lottery announced for lottery type click.
     */
    LOTTERY_CLICK("lottery-click"),
    
    /**
     * Lottery announced for lottery type media.
     */
    LOTTERY_MEDIA("lottery-media"),
    
    /**
     * Lottery announced for lottery type question.
     */
    LOTTERY_QUESTION("lottery-question"),
    
    /**
     * Lottery announced for lottery type tag.
     */
    LOTTERY_TAG("lottery-tag");
    
    private final String value;
    
    /**
     * Creates a new notification type.
     * 
     * @param value the string value
     */
    private NotificationType(String value) {
        this.value = value;
    }
    
    @JsonValue final String value() {
        return value;
    }
    
    @JsonCreator
    public static NotificationType fromValue(String value) {
        // The match is exact and case-sensitive. Null or an unknown string falls through to the
        // exception below.
        for (NotificationType notificationType : NotificationType.values()) {
            if (notificationType.value.equals(value)) {
                return notificationType;
            }
        }
        throw new IllegalArgumentException("Invalid NotificationType: " + value);
    }
    
}
