/*
 * Holds one comment mapped from JSON: id, author, text and a post date given in seconds. Setting
 * the date also fixes a relative-time string. The first call to getFormattedComment builds a
 * styled copy of the text and stores the link map returned by HtmlUtils.parse. The styled copy is
 * transient, so after Java deserialization it is null and the next call rebuilds it.
 */
package de.belmevan.pulsschlag.core.domain;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.util.HtmlUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Comment implements Serializable {
    @JsonProperty("id")
    private Long id;

    @JsonProperty("author")
    private User author;

    @JsonProperty("text")
    private String comment;

    @JsonIgnore
    private Date date;

    @JsonIgnore
    private transient SpannableStringBuilder formattedComment;

    @JsonIgnore
    private String formattedDate;

    /**
     * Starts as an empty map, so getLinkMap does not return null before formatting.
     * getFormattedComment then replaces it with the parse result.
     */
    @JsonIgnore
    private Map<String, Map<Range, String>> linkMap=new HashMap<>();

    private static final long serialVersionUID = 1L;

    public Long getId() {
        return id;
    }

    public Comment setId(Long id) {
        this.id = id;
        return this;
    }

    public User getAuthor() {
        return author;
    }

    public Comment setAuthor(User author) {
        this.author = author;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public Comment setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Jackson routes "post_date" through this setter rather than the ignored field. The seconds
     * value is converted by UnixTimestampDeserializer, and formattedDate is updated together with
     * date.
     */
    @JsonProperty("post_date")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    public Comment setDate(Date date) {
        this.date = date;
        // The relative string, such as "5 minutes ago", is measured against the time of this call
        // and does not advance later. A null date clears it.
        formattedDate= date != null ? DateUtils.getRelativeTimeSpanString(date.getTime()).toString() : null;
        return this;
    }

    public SpannableStringBuilder getFormattedComment(Resources resources) {

        // Built only once. Later calls return the same builder, so a setComment after the first
        // call is not reflected in it or in linkMap.
        if (formattedComment==null){
            formattedComment=new SpannableStringBuilder(comment);
            linkMap = HtmlUtils.parse(formattedComment, resources);
        }
        return formattedComment;
    }

    public Map<String, Map<Range, String>> getLinkMap() {
        return linkMap;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    // Builder
    public static Comment Builder() {
        return new Comment();
    }
}
