/*
 * A callback interface that the client's connection code reports to, implemented by the app.
 */
package com.stringee.listener;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;

/**
 * Implemented by the app and set with StringeeClient.setConnectionListener.
 */
public interface StringeeConnectionListener {
    /**
     * isReconnecting tells the app whether this is the first connection or a later one.
     */
    void onConnectionConnected(StringeeClient client, boolean isReconnecting);

    void onConnectionError(StringeeClient client, StringeeError error);

    /**
     * Takes no error; the app is expected to answer by calling connect again with a fresh token.
     */
    void onRequestNewToken(StringeeClient client);
}
