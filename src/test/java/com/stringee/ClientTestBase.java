/*
 * Gives every test a fresh SignalingServer on a free loopback port, loaded from
 * conversations.json, and a new StringeeClient aimed at its socket and stats address. setUp
 * creates both and tearDown closes the server. The class is both the connection listener and the
 * conversation callback, so every report goes into one queue as a string or a Conversation, and
 * tests read them in arrival order with next(). connect() is the usual first step: it connects as
 * alice and consumes the resulting report.
 */
package com.stringee;

import static org.junit.Assert.assertEquals;

import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.listeners.CallbackListener;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stub.SignalingServer;

/**
 * Starts the stand-in and a client for each test, and records what the client reports, in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase implements StringeeConnectionListener, CallbackListener<Conversation> {
    /**
     * Shared by both listener roles. The order of items matches the order of callbacks, and tests
     * depend on that order.
     */
    protected final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    protected SignalingServer server;
    protected StringeeClient client;

    /**
     * The stand-in, on any free port, with the conversations of conversations.json.
     */
    public static SignalingServer server() throws Exception {
        InputStream in = ClientTestBase.class.getResourceAsStream("/conversations.json");
        // Port 0 lets the OS choose a free port, so tests never collide on a fixed one.
        // getResourceAsStream gives null when the resource is missing, which fails here.
        return new SignalingServer(0, new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }

    public static StringeeClient client(SignalingServer server, StringeeConnectionListener listener) {
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        client.setConnectionListener(listener);
        client.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress(), server.port());
        client.setStatsAddress(server.statsAddress());
        return client;
    }

    public static String token(String userId, long secondsFromNow) {
        // Expiry is in epoch seconds. A negative secondsFromNow gives a token that has already
        // expired: -60 expires one minute ago.
        return SignalingServer.token(userId, System.currentTimeMillis() / 1000 + secondsFromNow);
    }

    @Before
    public void setUp() throws Exception {
        server = server();
        client = client(server, this);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    protected Object next() throws InterruptedException {
        // Returns null after ten seconds with no report, so a missing event fails the following
        // assertEquals rather than hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    protected void connect() throws InterruptedException {
        client.connect(token("alice", 3600));
        // false because this is the client's first connection in the test.
        assertEquals("connected false", next());
    }

    @Override
    public void onConnectionConnected(StringeeClient client, boolean isReconnecting) {
        events.add("connected " + isReconnecting);
    }

    @Override
    public void onConnectionError(StringeeClient client, StringeeError error) {
        // Connection errors and callback errors share the "error code message" format, so a test
        // tells them apart only by their order in the queue.
        onError(error);
    }

    @Override
    public void onRequestNewToken(StringeeClient client) {
        events.add("new token");
    }

    @Override
    public void onSuccess(Conversation conversation) {
        events.add(conversation);
    }

    @Override
    public void onError(StringeeError error) {
        events.add("error " + error.getCode() + " " + error.getMessage());
    }
}
