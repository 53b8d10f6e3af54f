package app.core.util;

/**
 * The last request id given out; ids are taken by incrementing count under lock.
 */
public class RequestCounter {
    public static final Object lock = new Object();
    /**
     * Read and written only under lock. It starts at 0, so the first id is 1.
     */
    public static int count;
}
