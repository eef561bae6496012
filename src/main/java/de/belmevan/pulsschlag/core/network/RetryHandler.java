/*
 * Callback for a request that can be retried: reports the final error or signals that a retry is
 * happening.
 */
package de.belmevan.pulsschlag.core.network;

public interface RetryHandler {

    public void onFailure(Throwable error);

    public void onRetry();
}
