/*
 * Holds the serializable data of one content item: title, text, images, tags, a category and a
 * POI, set through chainable setters that return this. The constructor seeds the tag list from a
 * comma-separated string resource, so a new instance starts with predefined tags. BaseFragment
 * stores instances in a Bundle through Java serialization, so each non-transient field value must
 * itself be serializable at runtime.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.content.res.Resources;

import com.google.common.base.Splitter;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.domain.Tag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Content implements Serializable {

    private static final long serialVersionUID = 1L;
    private String title;
    private String text;
    private List<ImageItem> images = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();
    private Category category;
    private Poi poi;

    public Content(Resources resources) {
        String predefinedTags = resources.getString(R.string.content_predefined_tags);
        // Splits on commas without trimming or dropping empty pieces, so "a, b" yields "a" and "
        // b".
        List<String> tags = Splitter.on(",").splitToList(predefinedTags);
        for (String tag : tags) {
            // Name and normalized form both get the raw piece unchanged.
            this.tags.add(Tag.Builder().setName(tag).setNormalized(tag));
        }
    }

    /**
     * Static factory method
     */
    public static Content Builder(Resources resources) {
        return new Content(resources);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Builder like method for title
     */
    public Content setTitle(String title) {
        this.title = title;

        return this;
    }

    public String getText() {
        return text;
    }

    /**
     * Builder like method for text
     */
    public Content setText(String text) {
        this.text = text;

        return this;
    }

    public Poi getPoi() {
        return poi;
    }

    /**
     * Builder like method for POI
     */
    public Content setPoi(Poi poi) {
        this.poi = poi;

        return this;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    /**
     * Builder like method for images
     */
    public Content setImages(List<ImageItem> images) {
        // Stored by reference, so later changes to the passed list show here.
        this.images = images;

        return this;
    }

    public List<Tag> getTags() {
        return tags;
    }

    /**
     * Builder like method for tags
     */
    public Content setTags(List<Tag> tags) {
        // Replaces the list by reference, discarding the predefined tags seeded by the
        // constructor.
        this.tags = tags;

        return this;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Builder like method for category
     */
    public Content setCategory(Category category) {
        this.category = category;

        return this;
    }
}
