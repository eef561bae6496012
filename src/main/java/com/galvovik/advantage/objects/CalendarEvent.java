/*
 * Holds one calendar event as plain public strings, all set by the constructor. Nothing here
 * parses, checks or converts them, so start, end and timezone keep exactly the text they were
 * given.
 */
package com.galvovik.advantage.objects;

/**
 * A calendar event as the ad sends it. Dates are W3C date-times such as "2015-06-24T09:00+02:00";
 * timezone is the offset at the end of start (e.g. "+02:00").
 */
public class CalendarEvent {

    public String title;
    public String description;
    public String start;
    public String recurrence;
    public String end;
    public String reminder;
    public String location;
    /**
     * Nothing in this class derives this from start. Whoever builds the event passes the offset
     * separately, and nothing checks that the two agree.
     */
    public String timezone;

    public CalendarEvent(String _title, String _description, String _start, String _recurrence,
                         String _end, String _reminder, String _location, String _timezone) {
        this.title = _title;
        this.description = _description;
        this.start = _start;
        this.recurrence = _recurrence;
        this.end = _end;
        this.reminder = _reminder;
        this.location = _location;
        this.timezone = _timezone;
    }
}
