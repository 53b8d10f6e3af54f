/*
 * Owns the state of one signaling client: the current session, the two send queues with their
 * worker, open rooms and pending request callbacks. connect replaces any open session with a new
 * one, and marks the client as not connected. Requests from getConversation and
 * getConversationWithUser get a process-wide request id and a stored callback, then go through
 * sendMessage. sendMessage puts each message on incoming while disconnected and on outgoing once
 * connected, and the QueueWorker sends outgoing through r(). The short-named accessors expose
 * these fields to the code that handles replies.
 */
package com.stringee;

import android.content.Context;

import com.stringee.conference.StringeeRoom;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.core.signaling.connection.ConnectionSession;
import app.core.signaling.connection.MessageQueue;
import app.core.signaling.connection.QueueWorker;
import app.core.signaling.connection.message.SignalingResponse;
import app.core.util.RequestCounter;

/**
 * The app's entry point: connects to the signaling server and asks it for conversations. The
 * server's host and port, and the address that stats are posted to, are set by the app.
 */
public class StringeeClient {
    private final Context context;
    /**
     * One thread, so tasks handed out through l() run one at a time in the order they are
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MessageQueue queue = new MessageQueue();
    private final QueueWorker queueWorker = new QueueWorker(this);
    /**
     * Concurrent maps, since the session thread and the app's threads can both reach them.
     */
    private final ConcurrentHashMap<Integer, StringeeRoom> rooms = new ConcurrentHashMap<>();
    /**
     * Pending callbacks keyed by request id, filled by sendRequest.
     */
    private final ConcurrentHashMap<Integer, CallbackListener> callbacks = new ConcurrentHashMap<>();
    private StringeeConnectionListener connectionListener;
    private String host;
    private int port;
    private String statsAddress;
    /**
     * Read by the QueueWorker through r() on its own thread, so a session swapped in by connect is
     * seen there.
     */
    private volatile ConnectionSession session;
    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile boolean hasConnected;
    private volatile String userId;
    private int projectId;
    private JSONObject connectionInfo;

    public StringeeClient(Context context) {
        this.context = context;
    }

    public void setConnectionListener(StringeeConnectionListener listener) {
        connectionListener = listener;
    }

    public void setServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setStatsAddress(String address) {
        statsAddress = address;
    }

    /**
     * Returns at once: the session opens the socket on its own thread. A session still open is
     * closed first.
     */
    public void connect(String token) {
        // The old session's active is cleared before its socket is closed, so its run takes the
        // resulting exception as expected.
        ConnectionSession old = session;
        if (old != null) {
            old.state.active = false;
            old.close();
        }
        // From here until something calls c(true), sendMessage puts messages on incoming.
        connected = false;
        connecting = true;
        // host and port come from setServerAddress; without it the session is built with a null
        // host and port 0.
        session = new ConnectionSession(this, host, port, token);
        session.start();
    }

    /**
     * Asks for one conversation by its id.
     */
    public void getConversation(String convId, CallbackListener<Conversation> callback) {
        sendRequest("getConversation", "convId", convId, callback);
    }

    /**
     * Asks for the first one-to-one conversation with the given user.
     */
    public void getConversationWithUser(String userId, CallbackListener<Conversation> callback) {
        sendRequest("getConversationsWithUser", "userId", userId, callback);
    }

    private void sendRequest(String service, String key, String value, CallbackListener callback) {
        int requestId;
        // The counter is static and shared by every client in the process. Under the lock, the
        // first request gets 1, the next 2, and so on.
        synchronized (RequestCounter.lock) {
            requestId = ++RequestCounter.count;
        }
        // The callback is stored before the request is queued, so a reply cannot arrive before its
        // entry exists.
        callbacks.put(requestId, callback);
        // getConversation("conv-team") sends an object with service "getConversation", the next
        // requestId and convId "conv-team".
        sendMessage(SignalingResponse.create("service", service, "requestId", requestId, key, value));
    }

    /**
     * Queues a message: it waits on incoming until the client is connected, then goes out from
     * outgoing.
     */
    public void sendMessage(SignalingResponse message) {
        try {
            // connected is read once per message. The queues are unbounded, so put does not block
            // here.
            if (connected) {
                queue.outgoing.put(message);
            } else {
                queue.incoming.put(message);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public String getUserId() {
        return userId;
    }

    public ExecutorService l() {
        return executor;
    }

    public StringeeConnectionListener h() {
        return connectionListener;
    }

    /**
     * Marks the client connected or not, which decides the queue that sendMessage picks.
     */
    public void c(boolean connected) {
        this.connected = connected;
    }

    public void b(String userId) {
        this.userId = userId;
    }

    public void a(int projectId) {
        this.projectId = projectId;
    }

    public void a(JSONObject connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public Context i() {
        return context;
    }

    public MessageQueue n() {
        return queue;
    }

    public boolean u() {
        return hasConnected;
    }

    public void a(boolean hasConnected) {
        this.hasConnected = hasConnected;
    }

    public ConcurrentHashMap<Integer, StringeeRoom> o() {
        return rooms;
    }

    public QueueWorker g() {
        return queueWorker;
    }

    public String s() {
        return statsAddress;
    }

    public ConnectionSession r() {
        return session;
    }

    /**
     * d(boolean) sets the connecting flag, while d() below returns the callback map; only the
     * arguments tell them apart.
     */
    public void d(boolean connecting) {
        this.connecting = connecting;
    }

    public ConcurrentHashMap<Integer, CallbackListener> d() {
        return callbacks;
    }
}
