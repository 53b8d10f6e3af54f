/*
 * Checks how the client handles connecting. It covers the first connect, a reconnect that
 * re-subscribes rooms, an expired token, and every refusal code fed straight into
 * ConnectionHandler. Each test asserts on the queued reports and on what the server received.
 */
package com.stringee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.stringee.conference.StringeeRoom;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import app.core.database.ConversationDatabase;
import app.core.signaling.connection.message.SignalingResponse;
import app.network.api.request.PushApi;
import app.signaling.response.ConnectionHandler;

public class ConnectTest extends ClientTestBase {
    @Test
    public void firstConnectKeepsTheUserAndSendsWhatWaited() throws Exception {
        client.connect(token("alice", 3600));
        // Issued before the connect reply arrives. The test expects it to be sent anyway, once the
        // connection is up.
        PushApi.subscribeRoom(client, 3, "");
        assertEquals("connected false", next());
        assertEquals("alice", client.getUserId());
        assertNotNull(ConversationDatabase.getInstance(client.i()).getUser("alice"));
        assertEquals(3, server.received("subscribeRoom", 1).get(0).getInt("roomId"));
    }

    @Test
    public void reconnectSubscribesRoomsWithAnId() throws Exception {
        connect();
        // Room 0 is stored too, but only rooms 5 and 7 are expected to be subscribed again.
        client.o().put(0, new StringeeRoom(0));
        client.o().put(5, new StringeeRoom(5));
        client.o().put(7, new StringeeRoom(7));
        client.connect(token("alice", 3600));
        // true because the client is already connected from connect().
        assertEquals("connected true", next());
        List<JSONObject> subscribes = server.received("subscribeRoom", 2);
        assertEquals(5, subscribes.get(0).getInt("roomId"));
        assertEquals(7, subscribes.get(1).getInt("roomId"));
    }

    @Test
    public void expiredTokenClosesTheSessionAndAsksForANewOne() throws Exception {
        // exp is 60 seconds in the past, so the server's connect answers r = 6.
        client.connect(token("alice", -60));
        assertEquals("error 6 Access token is expired or invalid.", next());
        assertEquals("new token", next());
        assertFalse(client.r().state.active);
    }

    @Test
    public void refusedConnectReportsEachCode() throws Exception {
        // Indexed by code - 1. Slot 6 is null because code 6 is skipped in the loop and covered by
        // the expired-token test.
        String[] messages = {"Access token is missing.", "Access token can not be decoded.",
                "Access token format is invalid.", "HS256 must be used to generate the access token.",
                "API key is not found.", null, "Access token payload is incorrect.", "Project is not found.",
                "Authentication failed.", "Invalid signature.", "Account expired.", "Account deactivated."};
        for (int code = 1; code <= 12; code++) {
            if (code != 6) {
                // The handler is driven directly with result code r = code, with no server round
                // trip.
                new ConnectionHandler().handle(client, SignalingResponse.create("r", code));
                assertEquals("error " + code + " " + messages[code - 1], next());
            }
        }
        // No extra report may follow within 200 ms. In particular, none of these codes may ask for
        // a new token the way code 6 does.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }
}
