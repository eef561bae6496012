/*
 * Holds one device image as a serializable record whose Bitmap and Uri are transient and rebuilt
 * on demand. getUri parses the stored path string when no Uri was set, and getBitmap decodes from
 * that Uri at the stored width and height, caching both. Every setter returns this, so items are
 * built by chaining from Builder(). Equality and hash rest on uriAsString alone, so two items for
 * the same path compare equal whatever their name, date or flags.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.graphics.Bitmap;
import android.net.Uri;

import de.belmevan.pulsschlag.util.BitmapUtils;

import java.io.Serializable;
import java.util.Date;

public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    // not serializable
    private transient Bitmap bitmap;
    /**
     * Both transient fields are null after deserialization; getUri and getBitmap rebuild them on
     * first access.
     */
    private transient Uri uri;

    // serializable
    private Integer width;
    private Integer height;
    private Long uploadId;
    private boolean isUploaded = false;
    private boolean upload = false;

    // From file
    private String uriAsString;
    private String name;
    private Float latitude;
    private Float longitude;
    private Date date;

    public Integer getWidth() {
        return width;
    }

    public ImageItem setWidth(Integer width) {
        this.width = width;
        return this;
    }

    public Integer getHeight() {
        return height;
    }

    public ImageItem setHeight(Integer height) {
        this.height = height;
        return this;
    }

    public Long getUploadId() {
        return uploadId;
    }

    public ImageItem setUploadId(Long uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public ImageItem setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
        return this;
    }

    public boolean isUpload() {
        return upload;
    }

    public ImageItem setUpload(boolean upload) {
        this.upload = upload;
        return this;
    }

    public Bitmap getBitmap() {
        // Decoded once and cached; later calls return the same Bitmap until setBitmap replaces it,
        // even if width or height change afterwards.
        if (bitmap == null) this.bitmap = BitmapUtils.bitmap(getUri(), width, height);
        return bitmap;
    }

    public ImageItem setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    /**
     * Returns a plain new instance; the chained setters fill it in.
     */
    public static ImageItem Builder() {
        return new ImageItem();
    }

    public Uri getUri() {
        if (uri == null) {
            // Parsed only when no Uri was set directly; setUri and setUriAsString are independent,
            // so setting one leaves the other as it was.
            uri = Uri.parse(uriAsString);
        }
        return uri;
    }

    public ImageItem setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public String getUriAsString() {
        return uriAsString;
    }

    public ImageItem setUriAsString(String uriAsString) {
        this.uriAsString = uriAsString;
        return this;
    }

    public String getName() {
        return name;
    }

    public ImageItem setName(String name) {
        this.name = name;
        return this;
    }

    public Float getLatitude() {
        return latitude;
    }

    public ImageItem setLatitude(Float latitude) {
        this.latitude = latitude;
        return this;
    }

    public Float getLongitude() {
        return longitude;
    }

    public ImageItem setLongitude(Float longitude) {
        this.longitude = longitude;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public ImageItem setDate(Date date) {
        this.date = date;
        return this;
    }

    @Override
    public String toString() {
        // Prints the uri field, not getUri, so it shows null while the Uri has not been set or
        // parsed yet.
        return "{uri:" + uri + ",uriAsString:" + uriAsString + ",name:" + name + ",latitude:" + latitude + ",longitude:" + longitude + ",date:" + date + "}";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only uriAsString enters the hash, matching equals, so items with the same path share a
        // bucket.
        result = prime * result + ((uriAsString == null) ? 0 : uriAsString.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ImageItem other = (ImageItem) obj;
        // Two items whose uriAsString is null count as equal.
        if (uriAsString == null) {
            if (other.uriAsString != null) return false;
        } else if (!uriAsString.equals(other.uriAsString)) return false;
        return true;
    }
}
