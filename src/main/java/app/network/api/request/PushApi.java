/*
 * Builds the push registration, push removal and room subscription requests as JSON messages and
 * hands them to StringeeClient.sendMessage. They are therefore queued there until the client is
 * connected. sendStats instead posts one JSON object straight over HTTP, on the calling thread,
 * and reports failures only to the log.
 */
package app.network.api.request;

import android.content.Context;

import com.stringee.StringeeClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.signaling.connection.message.SignalingResponse;

/**
 * Push and room requests, sent through the client's send path, and the stats upload, posted by
 * HTTP.
 */
public class PushApi {
    /**
     * The caller supplies requestId; nothing here records a callback for it.
     */
    public static void register(StringeeClient client, String token, String packageName, int requestId) {
        client.sendMessage(SignalingResponse.create("service", "pushRegister", "requestId", requestId,
                "token", token, "packageName", packageName));
    }

    public static void unregister(StringeeClient client, String token, String packageName, String userId, int projectId, int requestId) {
        client.sendMessage(SignalingResponse.create("service", "pushUnregister", "requestId", requestId,
                "token", token, "packageName", packageName, "userId", userId, "projectId", projectId));
    }

    /**
     * Unlike the push requests, a room subscription carries no requestId.
     */
    public static void subscribeRoom(StringeeClient client, int roomId, String data) {
        client.sendMessage(SignalingResponse.create("service", "subscribeRoom", "roomId", roomId, "data", data));
    }

    /**
     * Posts {key: entries} as JSON to address. Runs on the caller's thread.
     */
    public static void sendStats(Context context, String address, String key, JSONArray entries) {
        try {
            // openConnection does not contact the server yet; the connection is made once the
            // output stream is opened.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            // Key "stats" with entries [1,2] sends the body {"stats":[1,2]} as UTF-8.
            out.write(new JSONObject().put(key, entries).toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // The status code is read so that the request completes; the response body and the
            // code itself are ignored.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
