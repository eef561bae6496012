/*
 * Callback pair for an asynchronous request: a typed result on success, or the Throwable on
 * failure.
 */
package de.belmevan.pulsschlag.core.network;

public interface ResponseHandler<T> {

    public void onSuccess(T object);

    public void onFailure(Throwable error);
}
