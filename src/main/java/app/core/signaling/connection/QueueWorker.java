package app.core.signaling.connection;

import com.stringee.StringeeClient;

import app.core.signaling.connection.message.SignalingResponse;

/**
 * Sends each message that lands on the client's outgoing queue through its current session.
 */
public class QueueWorker extends Thread {
    /**
     * Volatile, so other threads can read it to tell whether start() has been called.
     */
    public volatile boolean started;
    private final StringeeClient client;

    public QueueWorker(StringeeClient client) {
        this.client = client;
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts, so a reader never sees false once the thread is running.
        started = true;
        super.start();
    }

    @Override
    public void run() {
        // Runs until interrupted while waiting on the queue.
        while (true) {
            try {
                // Taken first, so that a message waiting here goes out on the session that is
                // current once it arrives.
                SignalingResponse message = client.n().outgoing.take();
                // The session is read after take, so a message goes out on the session that is
                // current when it leaves the queue.
                client.r().send(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
