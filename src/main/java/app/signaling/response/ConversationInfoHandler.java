/*
 * Applies the server's answer to a single-conversation info request to the local conversation
 * database, then reports to the callback registered under the response's requestId. The work runs
 * in a Runnable handed to client.l(). On success only the first entry of listConvs is used. Its
 * participants are upserted as user and participant rows, the highest received and seen sequence
 * numbers among the other participants are saved, and the conversation row is inserted or merged
 * with the stored one. An empty result and a non-zero r are both reported through onError. A
 * JSONException ends the run without calling the callback at all.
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

public class ConversationInfoHandler extends BaseResponseHandler {
    @Override
    public void handle(final StringeeClient client, final SignalingResponse response) {
        client.l().execute(new Runnable() {
            @Override
            public void run() {
                response.reset();
                try {
                    int r = response.getInt("r");
                    int requestId = response.getInt("requestId");
                    // The callback is looked up by the request id the response echoes back; when
                    // none is registered it is null, and every callback call below is guarded.
                    CallbackListener callbackListener = client.d().get(requestId);

                    if (r == 0) {
                        ConversationDatabase database = ConversationDatabase.getInstance(client.i());
                        JSONArray arr = (JSONArray) response.get("listConvs");
                        if (arr != null && arr.length() > 0) {
                            // Only index 0 is read; any further conversations in the array are
                            // ignored.
                            JSONObject obj = arr.getJSONObject(0);
                            String convId = obj.getString("convId");
                            String localId = obj.getString("localDbId");
                            // Keys read with get... are required, and a missing one throws a
                            // JSONException that ends the run with no callback. optString and
                            // optLong fall back to "" and 0 instead.
                            long lastTimeNewMsg = obj.getLong("lastTimeNewMsg");
                            int lastMsgType = obj.getInt("lastMsgType");
                            int unReadCount = obj.getInt("unread");
                            long updateAt = obj.getLong("lastUpdate");
                            JSONObject lastMsgObj = obj.getJSONObject("lastMsg");
                            String lastMsg = lastMsgObj.optString("content", "");
                            String creator = obj.getString("creator");
                            long createAt = obj.getLong("created");
                            boolean isGroup = obj.getBoolean("isGroup");
                            // A one-to-one conversation is always distinct. A group reads
                            // isDistinct from the response and defaults to true when the key is
                            // absent.
                            boolean isDistinct = true;
                            if (isGroup) {
                                isDistinct = obj.optBoolean("isDistinct", true);
                            }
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
                            conversation.a(isDistinct);
                            conversation.f(lastMsgSender);
                            conversation.setName(convName);
                            conversation.c(lastMsgSeq);
                            conversation.e(lastMsgId);
                            conversation.b(lastMsgSeqReceived);
                            List<User> participantList = new ArrayList<>();
                            // Both maxima start at 0, so a conversation with no other participants
                            // writes 0 for both sequence values below.
                            long maxSeqReceived = 0;
                            long maxSeqSeen = 0;

                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject object = participants.getJSONObject(i);
                                String userId = object.getString("user");
                                long seqReceived = object.getLong("lastMsgSeqReceived");
                                // Example: the current user has seen 9, B has seen 5 and C has
                                // seen 7, giving maxSeqSeen = 7; the current user's own 9 is not
                                // counted.
                                long seqSeen = object.getLong("lastMsgSeqSeen");
                                // Track the highest sequence numbers among the other participants
                                if (!userId.equals(client.getUserId())) {
                                    if (seqReceived > maxSeqReceived) {
                                        maxSeqReceived = seqReceived;
                                    }

                                    if (seqSeen > maxSeqSeen) {
                                        maxSeqSeen = seqSeen;
                                    }
                                }

                                // Missing display names and avatars become "", and they overwrite
                                // whatever the stored user row held.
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
                                // repeated response updates the existing row instead of adding
                                // another.
                                boolean hasParticipant = database.hasParticipant(convId, userId);
                                if (hasParticipant) {
                                    database.updateParticipant(convId, userId, seqReceived, seqSeen);
                                } else {
                                    database.insertParticipant(convId, userId, seqReceived, seqSeen);
                                }

                                participantList.add(user);
                            }

                            // The first argument 1 pairs with the received maximum and 2 with the
                            // seen maximum; both use the current user id and 0 as the last
                            // argument.
                            database.updateLastSeq(1, maxSeqReceived, convId, client.getUserId(), 0);
                            database.updateLastSeq(2, maxSeqSeen, convId, client.getUserId(), 0);

                            conversation.a(participantList);
                            conversation.b(creator);
                            conversation.a(createAt);
                            conversation.a(client.getUserId());
                            conversation.d(lastMsgObj.toString());

                            // The stored conversation is looked up by conversation id together
                            // with the current user id, so each signed-in user keeps a separate
                            // row.
                            Conversation oldConv = database.getConversation(convId, client.getUserId());
                            if (oldConv == null) {
                                long id = database.insertConversation(conversation);
                                // The id returned by the insert is narrowed to int before it is
                                // set on the conversation.
                                conversation.a((int)id);
                            } else {
                                conversation.a(oldConv.a());
                                // Keep the newer last-message data already stored locally
                                if (oldConv.getUpdateAt() > conversation.getUpdateAt()) {
                                    conversation.e(oldConv.getUpdateAt());
                                    conversation.c(oldConv.getLastMsgType());
                                    conversation.d(oldConv.getLastTimeNewMsg());
                                }
                                database.updateConversation(conversation);
                                String oldLocalId = oldConv.getLocalId();
                                // When the server reports a different local id from the stored
                                // one, rows tied to the old local id are moved to the new one
                                // through updateLocalId.
                                if (!localId.equals(oldLocalId)) {
                                    database.updateLocalId(oldLocalId, localId);
                                }
                            }

                            if (callbackListener != null) {
                                callbackListener.onSuccess(conversation);
                            }
                        } else {
                            if (callbackListener != null) {
                                // A missing or empty listConvs is reported as code -100, separate
                                // from a non-zero r, which is reported with r itself.
                                callbackListener.onError(new StringeeError(-100, "No conversation found."));
                            }
                        }
                    } else {
                        if (callbackListener != null) {
                            callbackListener.onError(new StringeeError(r, "Fail to get the conversation info."));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
