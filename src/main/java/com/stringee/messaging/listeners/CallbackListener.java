package com.stringee.messaging.listeners;

import com.stringee.exception.StringeeError;

/**
 * Implemented by the app to get the result of one request.
 */
public interface CallbackListener<T> {
    /**
     * Each request ends in a call to one of the two methods.
     */
    void onSuccess(T result);

    void onError(StringeeError error);
}
