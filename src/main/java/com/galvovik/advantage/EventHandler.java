/*
 * Callbacks an ad view sends to the host app: Core sends adError and adClosed, and ToolBox sends
 * adExpanded, adResized and adClosed after a collapse.
 */
package com.galvovik.advantage;

import com.galvovik.advantage.util.ENUM;

/**
 * Listener of an ad view (Core.setEventHandler). Called on the UI thread.
 */
public interface EventHandler {

    /** The ad's page has finished loading, with the status of its download. */
    void adLoaded(ENUM.LOADING_STATUS loadingStatus);

    /** The ad failed; the ad view is in state ERROR. */
    void adError(String error);

    /** The ad was closed: back from expanded or resized to default, or hidden. */
    void adClosed();

    void adExpanded();

    void adResized();

    void adNotify(Object adNotificationObject);
}
