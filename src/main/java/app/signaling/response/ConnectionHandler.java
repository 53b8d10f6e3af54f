/*
 * Handles the server's reply to a connection attempt; the work is wrapped in a Runnable and passed
 * to client.l() instead of being done inside handle. When the result code r is 0, it stores the
 * user and project on the client and makes sure a local user row exists. It then moves queued
 * messages from the incoming to the outgoing queue and replays stored push register and unregister
 * requests. Next it notifies the connection listener on a branch chosen by client.u(), and finally
 * sends stored stats. Any other r closes the current session and reports an error whose code is r.
 * Both paths end with client.d(false) unless a JSONException is thrown first.
 */
package app.signaling.response;

import android.content.Context;

import com.stringee.StringeeClient;
import com.stringee.conference.StringeeRoom;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.User;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.api.request.PushApi;
import app.core.util.PushStorage;
import app.core.util.RequestCounter;
import app.core.database.ConversationDatabase;
import app.core.signaling.connection.ConnectionSession;
import app.core.signaling.connection.MessageQueue;
import app.core.signaling.connection.QueueWorker;
import app.core.signaling.connection.SessionState;
import app.core.signaling.connection.message.SignalingResponse;

public class ConnectionHandler extends BaseResponseHandler {
    @Override
    public void handle(final StringeeClient client, final SignalingResponse response) {
        // Everything below runs inside this Runnable, so handle can return before any client state
        // has changed; a caller cannot rely on the user id or the queues being updated when handle
        // returns.
        client.l().execute(new Runnable() {
            @Override
            public void run() {
                response.reset();
                // The listener can be null, so every call on it below is guarded by a null check.
                StringeeConnectionListener connectionListener = client.h();
                try {
                    // Only 0 counts as success; every other value, including negative ones, takes
                    // the error branch at the bottom.
                    int r = response.getInt("r");
                    if (r == 0) {
                        client.c(true);
                        JSONObject connectionInfo = new JSONObject();
                        String userId = response.getString("userId");
                        // projectId falls back to 0 when the response omits it, while userId and
                        // connectionId are read with no default.
                        int projectId = response.optInt("projectId", 0);
                        int connectionId = response.getInt("connectionId");
                        // connectionInfo carries only these two values, for example
                        // {"userId":"u1","connectionId":42}, and is handed to client.a after the
                        // user id and project id have been set on their own.
                        connectionInfo.put("userId", userId);
                        connectionInfo.put("connectionId", connectionId);

                        client.b(userId);
                        client.a(projectId);
                        client.a(connectionInfo);

                        ConversationDatabase database = ConversationDatabase.getInstance(client.i());
                        // A row is inserted only when none exists, so reconnecting with the same
                        // user adds no duplicate and leaves a stored name or avatar untouched.
                        if (database.getUser(userId) == null) {
                            User user = new User(userId);
                            database.insertUser(user);
                        }

                        // Move pending messages from the incoming queue to the outgoing queue
                        MessageQueue queue = client.n();
                        if (queue != null) {
                            // Messages move one at a time, each going to outgoing in the order
                            // take returns them. An interrupt during one transfer is printed and
                            // the loop goes on to the next isEmpty check.
                            while (!queue.incoming.isEmpty()) {
                                try {
                                    SignalingResponse signalingMessage = queue.incoming.take();
                                    queue.outgoing.put(signalingMessage);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Context context = client.i();
                        String packageName = context.getPackageName();
                        // The key is specific to the app package, so a package named x.y reads the
                        // entry stored under "push_register_x.y".
                        String key = "push_register_" + packageName;

                        // Retry a push registration that is not yet marked as registered
                        String jsonString = PushStorage.getPrefs(context).get(key);
                        if (jsonString != null) {
                            try {
                                JSONObject jsonData = new JSONObject(jsonString);
                                String status = jsonData.getString("status");
                                // Any status other than "registered" re-sends the stored token. If
                                // the entry has no "status" or "token", getString throws a
                                // JSONException that is caught just below, so the unregister step
                                // and the rest still run.
                                if (status == null || !status.equals("registered")) {
                                    String token = jsonData.getString("token");
                                    int requestId;
                                    // The pre-increment runs inside the lock, so this
                                    // read-modify-write stays atomic against any other code that
                                    // takes the same lock; a count of 0 yields the id 1.
                                    synchronized (RequestCounter.lock) {
                                        requestId = ++RequestCounter.count;
                                    }

                                    PushApi.register(client, token, packageName, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        jsonString = PushStorage.getPrefs(context).get("push_unregister");
                        if (jsonString != null) {
                            try {
                                // The stored value is an array of objects, each holding token,
                                // user_id and project_id. Each entry gets its own request id and
                                // its own call. A malformed entry throws, which ends the loop and
                                // skips the entries after it.
                                JSONArray array = new JSONArray(jsonString);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    String token = obj.getString("token");
                                    String udid = obj.getString("user_id");
                                    int pId = obj.getInt("project_id");

                                    int requestId;
                                    synchronized (RequestCounter.lock) {
                                        requestId = ++RequestCounter.count;
                                    }

                                    // The user and project sent here come from the stored entry,
                                    // not from the userId and projectId of the connection that
                                    // just succeeded.
                                    PushApi.unregister(client, token, packageName, udid, pId, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The boolean passed to onConnectionConnected always matches client.u().
                        // Only the true branch re-subscribes rooms, and only the false branch sets
                        // client.a(true) and starts the queue worker.
                        if (client.u()) {
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, true);
                            }

                            ConcurrentHashMap<Integer, StringeeRoom> rooms = client.o();
                            for (int roomId : rooms.keySet()) {
                                StringeeRoom room = rooms.get(roomId);
                                int id = room.getId();
                                // Rooms whose id is 0 or below are skipped, so only rooms with a
                                // positive id are re-subscribed, each with an empty string as the
                                // last argument.
                                if (id > 0) {
                                    PushApi.subscribeRoom(client, id, "");
                                }
                            }
                        } else {
                            client.a(true);
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, false);
                            }

                            QueueWorker queueWorker = client.g();
                            // Checking the started flag keeps this handler from starting the same
                            // worker a second time on a later successful connection.
                            if (!queueWorker.started) {
                                queueWorker.start();
                            }
                        }

                        // Send stored stats, splitting large arrays into chunks of 60 entries
                        String stats = PushStorage.getPrefs(context).get("stats");
                        // Stats are sent only when the stored string is present and non-empty.
                        // Each array element is an object whose key names a stats group, and the
                        // array under that key is what gets sent.
                        if (stats != null && stats.length() > 0) {
                            JSONArray statsArr = new JSONArray(stats);
                            if (statsArr.length() > 0) {
                                for (int i = 0; i < statsArr.length(); i++) {
                                    JSONObject jsonObject = statsArr.getJSONObject(i);
                                    // Only the first key returned by keys() is used, so any
                                    // further keys in the same object are never sent.
                                    String firstKey = jsonObject.keys().next();

                                    JSONArray arr = jsonObject.getJSONArray(firstKey);
                                    if (arr != null && arr.length() > 0) {

                                        // Arrays of 60 entries or fewer go out in one call. Larger
                                        // ones flush after every 60 entries and after the last
                                        // entry, so 150 entries are sent as 60, 60 and 30.
                                        if (arr.length() > 60) {
                                            JSONArray chunk = new JSONArray();
                                            for (int j = 0; j < arr.length(); j++) {
                                                JSONObject obj = arr.getJSONObject(j);
                                                chunk.put(obj);

                                                if (((j + 1) % 60 == 0) || (j == arr.length() - 1)) {
                                                    PushApi.sendStats(context, client.s(), firstKey, chunk);
                                                    chunk = new JSONArray();
                                                }
                                            }
                                        } else {
                                            PushApi.sendStats(context, client.s(), firstKey, arr);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // On failure the session's state is marked inactive before close is
                        // called, so the state reads inactive by the time the session is closed.
                        ConnectionSession connectionSession = client.r();
                        if (connectionSession != null) {
                            SessionState sessionState = connectionSession.state;
                            if (sessionState != null) {
                                sessionState.active = false;
                            }
                            connectionSession.close();
                        }

                        if (connectionListener != null) {
                            String message;
                            // Codes 1 to 8, 10, 11 and 12 get their own message. Any other
                            // non-zero code, for example r = 9, falls to the default
                            // "Authentication failed." message with that code.
                            switch (r) {
                                case 1:
                                    message = "Access token is missing.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 2:
                                    message = "Access token can not be decoded.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 3:
                                    message = "Access token format is invalid.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 4:
                                    message = "HS256 must be used to generate the access token.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 5:
                                    message = "API key is not found.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 6:
                                    message = "Access token is expired or invalid.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    // A new token is requested only for code 6, and only after
                                    // onConnectionError, so the listener sees the error first.
                                    connectionListener.onRequestNewToken(client);
                                    break;
                                case 7:
                                    message = "Access token payload is incorrect.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 8:
                                    message = "Project is not found.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 10:
                                    message = "Invalid signature.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 11:
                                    message = "Account expired.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                case 12:
                                    message = "Account deactivated.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                                    break;
                                default:
                                    message = "Authentication failed.";
                                    connectionListener.onConnectionError(client, new StringeeError(r, message));
                            }
                        }
                    }

                    // Runs after both the success and the failure branch, but is skipped whenever
                    // a JSONException escapes to the catch below.
                    client.d(false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
