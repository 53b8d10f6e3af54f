/*
 * Handles a conversation-list response and, unlike the info handler, runs directly on the calling
 * thread. It walks the conversations array and skips every group conversation. The first
 * one-to-one conversation it finds is stored and returned, going through the same participant,
 * sequence-number and merge steps as the single-conversation path. The callback registered under
 * requestId gets onSuccess with that conversation. It gets onError with -100 when nothing usable
 * is found, or with code r when r is non-zero. A JSONException ends the call with no callback.
 */
package app.signaling.response;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.database.ConversationDatabase;
import app.core.signaling.connection.message.SignalingResponse;

public class ConversationListHandler extends BaseResponseHandler {
    @Override
    public void handle(StringeeClient client, SignalingResponse response) {
        response.reset();
        try {
            int requestId = response.getInt("requestId");
            int status = response.getInt("r");
            // The callback can be null when nothing is registered under this request id; each call
            // on it below is guarded.
            CallbackListener callbackListener = client.d().get(requestId);
            if (status == 0) {
                ConversationDatabase database = ConversationDatabase.getInstance(client.i());
                JSONArray array = (JSONArray) response.get("conversations");
                if (array != null && array.length() > 0) {
                    // Only the first non-group conversation is stored and returned
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        boolean isGroup = obj.getBoolean("isGroup");
                        if (isGroup) {
                            continue;
                        }

                        // Keys read with get... are required, and a missing one throws a
                        // JSONException that ends the whole call with no callback, even when later
                        // conversations are valid.
                        String convId = obj.getString("convId");
                        String localId = obj.getString("localDbId");
                        long lastTimeNewMsg = obj.getLong("lastTimeNewMsg");
                        int lastMsgType = obj.getInt("lastMsgType");
                        int unReadCount = obj.getInt("unread");
                        long updateAt = obj.getLong("lastUpdate");
                        JSONObject lastMsgObj = obj.getJSONObject("lastMsg");
                        String lastMsg = lastMsgObj.optString("content", "");
                        String creator = obj.getString("creator");
                        long createAt = obj.getLong("created");
                        String lastMsgSender = obj.optString("lastMsgSender");
                        String convName = obj.getString("convName");
                        JSONArray participants = obj.getJSONArray("participants");
                        long lastMsgSeq = obj.getLong("convLastSeq");
                        String lastMsgId = obj.optString("lastMsgId");
                        long lastMsgSeqReceived = obj.optLong("lastMsgSeqReceived");

                        Conversation conversation = new Conversation();
                        conversation.c(convId);
                        conversation.g(localId);
                        conversation.d(lastTimeNewMsg);
                        conversation.c(lastMsgType);
                        conversation.e(unReadCount);
                        conversation.e(updateAt);
                        conversation.h(lastMsg);
                        conversation.b(isGroup);
                        // Groups never reach this point, so isGroup is always false here and the
                        // conversation is always marked distinct.
                        conversation.a(true);
                        conversation.f(lastMsgSender);
                        conversation.setName(convName);
                        conversation.c(lastMsgSeq);
                        conversation.e(lastMsgId);
                        conversation.b(lastMsgSeqReceived);
                        List<User> participantList = new ArrayList<>();
                        long maxSeqReceived = 0;
                        // Both maxima start at 0, so a conversation whose only participant is the
                        // current user writes 0 for both sequence values.
                        long maxSeqSeen = 0;

                        for (int j = 0; j < participants.length(); j++) {
                            JSONObject object = participants.getJSONObject(j);
                            String userId = object.getString("user");
                            long seqReceived = object.getLong("lastMsgSeqReceived");
                            long seqSeen = object.getLong("lastMsgSeqSeen");
                            // Track the highest sequence numbers among the other participants
                            if (!userId.equals(client.getUserId())) {
                                // Example: the current user has received 12, B has received 10 and
                                // C has received 8, giving maxSeqReceived = 10.
                                if (seqReceived > maxSeqReceived) {
                                    maxSeqReceived = seqReceived;
                                }

                                if (seqSeen > maxSeqSeen) {
                                    maxSeqSeen = seqSeen;
                                }
                            }

                            // Missing display names and avatars become "", and they overwrite any
                            // stored values for that user.
                            String userName = object.optString("displayName", "");
                            String userAvatar = object.optString("avatarUrl", "");

                            User user = database.getUser(userId);
                            boolean isUpdate = false;
                            if (user == null) {
                                user = new User(userId);
                            } else {
                                isUpdate = true;
                            }
                            user.setName(userName);
                            user.setAvatarUrl(userAvatar);

                            if (isUpdate) {
                                database.updateUser(user);
                            } else {
                                database.insertUser(user);
                            }

                            // Participant rows are keyed by conversation id and user id, so a
                            // repeated list response updates the existing rows.
                            boolean hasParticipant = database.hasParticipant(convId, userId);
                            if (hasParticipant) {
                                database.updateParticipant(convId, userId, seqReceived, seqSeen);
                            } else {
                                database.insertParticipant(convId, userId, seqReceived, seqSeen);
                            }

                            participantList.add(user);
                        }

                        // The first argument 1 pairs with the received maximum and 2 with the seen
                        // maximum, both saved for the current user.
                        database.updateLastSeq(1, maxSeqReceived, convId, client.getUserId(), 0);
                        database.updateLastSeq(2, maxSeqSeen, convId, client.getUserId(), 0);

                        conversation.a(participantList);
                        conversation.b(creator);
                        conversation.a(createAt);
                        conversation.a(client.getUserId());
                        conversation.d(lastMsgObj.toString());

                        // The stored conversation is looked up by conversation id together with
                        // the current user id.
                        Conversation oldConv = database.getConversation(convId, client.getUserId());
                        if (oldConv == null) {
                            long id = database.insertConversation(conversation);
                            conversation.a((int)id);
                        } else {
                            conversation.a(oldConv.a());
                            // Keep the newer last-message data already stored locally
                            if (oldConv.getUpdateAt() > conversation.getUpdateAt()) {
                                // Example: a stored update time of 3000 against a server value of
                                // 2500 keeps 3000, along with the stored message type and
                                // new-message time; all other fields take the server's values.
                                conversation.e(oldConv.getUpdateAt());
                                conversation.c(oldConv.getLastMsgType());
                                conversation.d(oldConv.getLastTimeNewMsg());
                            }
                            database.updateConversation(conversation);
                            String oldLocalId = oldConv.getLocalId();
                            // A changed local id from the server moves rows tied to the old local
                            // id over to the new one.
                            if (!localId.equals(oldLocalId)) {
                                database.updateLocalId(oldLocalId, localId);
                            }
                        }

                        if (callbackListener != null) {
                            callbackListener.onSuccess(conversation);
                        }
                        // Returning here means any conversations after the first one-to-one entry
                        // are never stored or reported.
                        return;
                    }
                    if (callbackListener != null) {
                        // An array that holds only group conversations is reported as error -100.
                        callbackListener.onError(new StringeeError(-100, "No conversation found."));
                    }
                } else {
                    if (callbackListener != null) {
                        // A missing or empty conversations array is reported with the same -100
                        // code as an array holding only groups.
                        callbackListener.onError(new StringeeError(-100, "No conversation found."));
                    }
                }
            } else {
                if (callbackListener != null) {
                    // A non-zero r is passed through as the error code, which keeps it distinct
                    // from the -100 used for empty results.
                    callbackListener.onError(new StringeeError(status, "Failed to get conversations."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
