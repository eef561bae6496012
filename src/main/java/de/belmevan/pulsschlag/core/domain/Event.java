/*
 * Holds an event's start date, read from seconds by UnixTimestampDeserializer, and its all-day
 * flag. Document places the localized date line this class builds under the teaser title. The line
 * is built once and cached, and setDate does not clear it.
 */
package de.belmevan.pulsschlag.core.domain;

import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Short date and time styles, fixed from the default locale when the class is loaded and
     * shared by all events.
     */
    private static DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    private static DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

    private Date date;
    @JsonProperty("is_all_day")
    private boolean isAllDay;

    @JsonIgnore
    private String formattedDate;

    public Date getDate() {
        return date;
    }

    @JsonProperty("start_date")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    public void setAllDay(boolean isAllDay) {
        this.isAllDay = isAllDay;
    }

    /**
     * All-day events fill feed_event_allDay with the date only. Others fill feed_event_time with
     * the date, then the time. Changes to date or isAllDay after the first call are not reflected
     * until setFormattedDate(null) clears the cache.
     */
    public String getFormattedDate(Resources resources) {

        if(formattedDate==null) {
            if (isAllDay) {
                String format = resources.getString(R.string.feed_event_allDay);
                formattedDate = String.format(format, dateFormatter.format(date));
            } else {
                String format = resources.getString(R.string.feed_event_time);
                formattedDate = String.format(format, dateFormatter.format(date), timeFormatter.format(date));
            }
        }
        return formattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }
}
