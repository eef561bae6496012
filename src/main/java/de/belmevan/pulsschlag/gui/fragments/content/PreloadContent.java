/*
 * Holds the category list, which starts empty and is replaced once the request started in the
 * constructor answers: with the response on success, or DataUtils.emptyCategories() on failure.
 * Reads made before that answer return the initial empty list.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class PreloadContent {
    private List<Category> categories = new ArrayList<>();

    public PreloadContent() {
        // The request starts as soon as the object is built, including through Builder().
        HttpClient.shared().getCategories(new ResponseHandler<List<Category>>() {
            @Override
            public void onSuccess(List<Category> response) {
                categories = response;
            }

            @Override
            public void onFailure(Throwable throwable) {
                categories = DataUtils.emptyCategories();
            }
        });
    }

    public static PreloadContent Builder() {
        return new PreloadContent();
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
