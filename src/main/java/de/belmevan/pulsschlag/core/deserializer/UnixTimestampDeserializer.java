/*
 * Turns a JSON timestamp given in whole seconds into a Date for Jackson, logging and returning
 * null when the text is not a whole number.
 */
package de.belmevan.pulsschlag.core.deserializer;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class UnixTimestampDeserializer extends JsonDeserializer<Date> {
    private static final String TAG = UnixTimestampDeserializer.class.getSimpleName();

    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String timestamp = jp.getText().trim();
        Date date = null;
        try {
            // Appending "000" converts seconds to milliseconds as text, so "1400000000" becomes
            // 1400000000000 ms; a fractional value such as "12.5" fails to parse and leaves date
            // null.
            date = new Date(Long.valueOf(timestamp + "000"));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Unable to deserialize timestamp: " + timestamp, e);
        }
        return date;
    }
}
