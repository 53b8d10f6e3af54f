/*
 * Checks what the client sends right after connecting, based on what was saved earlier in the
 * PushStorage preferences. That covers a push registration still pending, pending unregistrations,
 * and stored stats posted to the stats address in chunks. Each test writes the preferences before
 * connect() and then reads the requests the server recorded.
 */
package com.stringee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.core.util.PushStorage;
import app.core.util.RequestCounter;

public class PushTest extends ClientTestBase {
    private void store(String key, String value) {
        // commit() writes synchronously, so the value is in place before the client reads it
        // during connect.
        client.i().getSharedPreferences(PushStorage.NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void unregisteredTokenIsSentAgain() throws Exception {
        // The status "pending" means the token must be registered again after connecting.
        store("push_register_" + client.i().getPackageName(), "{\"token\": \"push-1\", \"status\": \"pending\"}");
        // The register request is expected to use a request id beyond this count, that is, a fresh
        // one.
        int lastId = RequestCounter.count;
        connect();
        JSONObject register = server.received("pushRegister", 1).get(0);
        assertEquals("push-1", register.getString("token"));
        assertEquals(client.i().getPackageName(), register.getString("packageName"));
        assertTrue(register.getInt("requestId") > lastId);
    }

    @Test
    public void eachPendingUnregistrationIsSent() throws Exception {
        // Each entry becomes one pushUnregister request. The stored keys user_id and project_id
        // arrive as userId and projectId.
        store("push_unregister", "[{\"token\": \"old-1\", \"user_id\": \"bob\", \"project_id\": 3},"
                + " {\"token\": \"old-2\", \"user_id\": \"carol\", \"project_id\": 4}]");
        connect();
        List<JSONObject> unregisters = server.received("pushUnregister", 2);
        assertEquals("old-1 bob 3", unregisters.get(0).getString("token") + " " + unregisters.get(0).getString("userId") + " " + unregisters.get(0).getInt("projectId"));
        assertEquals("old-2 carol 4", unregisters.get(1).getString("token") + " " + unregisters.get(1).getString("userId") + " " + unregisters.get(1).getInt("projectId"));
    }

    @Test
    public void statsGoInChunksOfSixty() throws Exception {
        JSONArray calls = new JSONArray();
        JSONArray chats = new JSONArray();
        // 150 call entries and 60 chat entries, numbered from 0 so each chunk can be traced by its
        // first n.
        for (int i = 0; i < 150; i++) {
            calls.put(new JSONObject().put("n", i));
            if (i < 60) {
                chats.put(new JSONObject().put("n", i));
            }
        }
        store("stats", new JSONArray().put(new JSONObject().put("calls", calls)).put(new JSONObject().put("chats", chats)).toString());
        connect();
        List<String> chunks = new ArrayList<>();
        // Stats arrive over HTTP, and the server tags each body with service "stats". Four bodies
        // are expected.
        for (JSONObject stats : server.received("stats", 4)) {
            String key = stats.has("calls") ? "calls" : "chats";
            chunks.add(key + " " + stats.getJSONArray(key).length() + " from " + stats.getJSONArray(key).getJSONObject(0).getInt("n"));
        }
        // 150 calls give 60 + 60 + 30, starting at 0, 60 and 120. Exactly 60 chats give one full
        // chunk and no empty second one.
        assertEquals("[calls 60 from 0, calls 60 from 60, calls 30 from 120, chats 60 from 0]", chunks.toString());
    }

    @Test
    public void registeredStatusAndMalformedEntrySendNothingMore() throws Exception {
        store("push_register_" + client.i().getPackageName(), "{\"token\": \"push-1\", \"status\": \"registered\"}");
        // The middle entry has no token and no project_id.
        store("push_unregister", "[{\"token\": \"old-1\", \"user_id\": \"bob\", \"project_id\": 3},"
                + " {\"user_id\": \"carol\"}, {\"token\": \"old-3\", \"user_id\": \"dave\", \"project_id\": 5}]");
        connect();
        // A reply to a later request shows that everything sent before it has arrived.
        client.getConversation("conv-team", this);
        // Discards the conversation reply. It matters only as proof that earlier sends arrived.
        next();
        // A count of 0 makes received() return after one scan without waiting, which is why the
        // round trip above comes first.
        assertEquals(0, server.received("pushRegister", 0).size());
        // Only old-1 is expected. Nothing after the malformed entry is sent, not even the
        // well-formed old-3.
        assertEquals(1, server.received("pushUnregister", 0).size());
    }
}
