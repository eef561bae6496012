/*
 * Holds one recommendation or advertisement entry that Jackson reads from the Plista JSON
 * response. Its setters can be chained because each returns the item itself. Fields map to JSON
 * keys through annotations, and an item counts as an advertisement only when the response supplies
 * a type.
 */
package de.belmevan.pulsschlag.addon.plista;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;

import java.util.Date;

/**
 * Abstraction of a Plista Element.
 *
 */
public class PlistaItem {

    @JsonProperty("objectid")
    private String mId;
    @JsonProperty("url")
    private String mUrl;
    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("text")
    private String mText;
    /**
     * This field has no annotation of its own; Jackson fills it through setCreated, which reads
     * created_at as a Unix timestamp.
     */
    private Date mCreated;
    @JsonProperty("img")
    private String mImage;
    @JsonProperty("tracking_url")
    private String mTrackingUrl;

    private String mType;
    /**
     * No JSON key maps to this field directly. It becomes true only as a side effect of setType,
     * or when setAd is called.
     */
    private boolean mAd = false;

    public String getId() {
        return mId;
    }

    public PlistaItem setId(String id) {
        mId = id;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public PlistaItem setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public PlistaItem setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getText() {
        return mText;
    }

    public PlistaItem setText(String text) {
        mText = text;
        return this;
    }

    public Date getCreated() {
        return mCreated;
    }
    @JsonProperty("created_at")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    public PlistaItem setCreated(Date created) {
        mCreated = created;
        return this;
    }

    public String getImage() {
        return mImage;
    }

    public PlistaItem setImage(String imageUrl) {
        mImage = imageUrl;
        return this;
    }


    public String getTrackingUrl() {
        return mTrackingUrl;
    }

    public PlistaItem setTrackingUrl(String trackingUrl) {
        mTrackingUrl = trackingUrl;
        return this;
    }

    public boolean isAd() {
        return mAd;
    }

    /**
     * Calling setAd(false) after setType clears the flag again, so the order of calls decides the
     * result.
     */
    public PlistaItem setAd(boolean ad) {
        mAd = ad;
        return this;
    }

    public String getType() {
        return mType;
    }

    /**
     * Any type key in the JSON, whatever its value, including an empty string or null, flags the
     * item as an ad. Plista's sorting relies on isAd to interleave recommendations and ads.
     */
    @JsonProperty("type")
    public PlistaItem setType(String type) {
        mType = type;
        mAd = true;

        return this;
    }
}
