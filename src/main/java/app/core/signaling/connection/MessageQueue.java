package app.core.signaling.connection;

import java.util.concurrent.LinkedBlockingQueue;

import app.core.signaling.connection.message.SignalingResponse;

/**
 * Messages to send: they wait on incoming while the client is not connected, and go out from
 * outgoing through the QueueWorker.
 */
public class MessageQueue {
    /**
     * Unbounded, so put never blocks the sender.
     */
    public final LinkedBlockingQueue<SignalingResponse> incoming = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<SignalingResponse> outgoing = new LinkedBlockingQueue<>();
}
