package com.stringee;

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
import org.robolectric.RuntimeEnvironment;

import app.stub.SignalingServer;

/**
 * Records what the client reports, in order, for the tests.
 */
public class Recorder implements StringeeConnectionListener, CallbackListener<Conversation> {
    public final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * The stand-in, on any free port, with the conversations of conversations.json.
     */
    public static SignalingServer server() throws Exception {
        InputStream in = Recorder.class.getResourceAsStream("/conversations.json");
        return new SignalingServer(0, new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }

    public static String token(String userId, long secondsFromNow) {
        return SignalingServer.token(userId, System.currentTimeMillis() / 1000 + secondsFromNow);
    }

    public StringeeClient client(SignalingServer server) {
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        client.setConnectionListener(this);
        client.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress(), server.port());
        client.setStatsAddress(server.statsAddress());
        return client;
    }

    public Object next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void onConnectionConnected(StringeeClient client, boolean isReconnecting) {
        events.add("connected " + isReconnecting);
    }

    @Override
    public void onConnectionError(StringeeClient client, StringeeError error) {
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
