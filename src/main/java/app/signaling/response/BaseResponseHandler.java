package app.signaling.response;

import com.stringee.StringeeClient;

import app.core.signaling.connection.message.SignalingResponse;

/**
 * Handles one kind of reply from the signaling server; ConnectionSession picks the handler by the
 * reply's service.
 */
public abstract class BaseResponseHandler {
    /**
     * Called on the session's reader thread, once for each reply whose service maps to this
     * handler.
     */
    public abstract void handle(StringeeClient client, SignalingResponse response);
}
