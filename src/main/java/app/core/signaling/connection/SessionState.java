package app.core.signaling.connection;

/**
 * The state of one ConnectionSession: its reader stops once active is false.
 */
public class SessionState {
    /**
     * Volatile, so the reader thread sees a false set by connect() on another thread.
     */
    public volatile boolean active = true;
}
