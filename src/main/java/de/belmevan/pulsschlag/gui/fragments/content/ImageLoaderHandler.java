package de.belmevan.pulsschlag.gui.fragments.content;

/**
 * Handler for image loading results
 */
public interface ImageLoaderHandler {
    /**
     * Called once loading has finished and the items are ready.
     */
    void onImagesLoaded();

    /**
     * Called instead when loading doesn't complete.
     */
    void onFailedLoadingImages();
}
