/*
 * Checks that getConversation and getConversationWithUser fill the conversation database from the
 * server's reply and return the stored conversation. Raw SQL reads through row() compare the
 * users, participants, last_seqs and conversations tables with the values expected from
 * conversations.json. The tests cover a request sent before the connect reply, a later reply over
 * newer stored data, unknown ids, empty replies, and lookups by user.
 */
package com.stringee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;

import com.stringee.messaging.Conversation;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import app.core.database.ConversationDatabase;
import app.core.signaling.connection.message.SignalingResponse;
import app.signaling.response.ConversationInfoHandler;

public class ConversationTest extends ClientTestBase {
    private ConversationDatabase database;

    @Before
    public void openDatabase() {
        database = ConversationDatabase.getInstance(client.i());
    }

    /**
     * Joins the first two columns of the first result row with a space. A null column prints as
     * "null". A query with no rows makes getString throw, because moveToFirst returns false.
     */
    private String row(String sql, String... args) {
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        String row = cursor.getString(0) + " " + cursor.getString(1);
        cursor.close();
        return row;
    }

    /**
     * Needs a connected client. next() returns the Conversation, or an error string that then
     * fails the cast.
     */
    private Conversation getTeam() throws Exception {
        client.getConversation("conv-team", this);
        return (Conversation) next();
    }

    @Test
    public void conversationAskedBeforeTheConnectReplyIsStoredAndReturned() throws Exception {
        client.connect(token("alice", 3600));
        // Asked before the connect reply. The test expects the connected event first and the
        // conversation after it.
        client.getConversation("conv-team", this);
        assertEquals("connected false", next());
        Conversation conversation = (Conversation) next();
        assertEquals("Team 1200 hello team alice", conversation.getName() + " " + conversation.getUpdateAt() + " " + conversation.getLastMsg() + " " + conversation.getClientId());
        assertEquals("Carol", conversation.getParticipants().get(2).getName());
        // The trailing space means avatar_url is stored as an empty string, not as null.
        assertEquals("Carol ", row("SELECT name, avatar_url FROM users WHERE user_id = 'carol'"));
        assertEquals("7 5", row("SELECT seq_received, seq_seen FROM participants WHERE conv_id = 'conv-team' AND user_id = 'bob'"));
        assertEquals("8 5", row("SELECT seq_received, seq_seen FROM last_seqs WHERE conv_id = 'conv-team' AND user_id = 'alice'"));
        // The returned conversation carries the same row id as the stored one.
        assertEquals(conversation.a(), database.getConversation("conv-team", "alice").a());
    }

    @Test
    public void laterReplyKeepsNewerStoredDataAndUnknownIdFails() throws Exception {
        connect();
        int rowId = getTeam().a();
        // Makes the stored row newer than the reply (updated 1500 against 1200) and clears
        // local_id.
        database.getWritableDatabase().execSQL("UPDATE conversations SET updated = 1500, last_msg_type = 4, last_time_new_msg = 1400, local_id = NULL");
        database.getWritableDatabase().execSQL("UPDATE last_seqs SET seq_received = 0, seq_seen = 0");
        Conversation conversation = getTeam();
        // Same row id, and the newer stored values survive the second reply.
        assertEquals(rowId + " 1500 4 1400", conversation.a() + " " + conversation.getUpdateAt() + " " + conversation.getLastMsgType() + " " + conversation.getLastTimeNewMsg());
        // local_id is filled again from the reply, while updated stays at 1500.
        assertEquals("local-team 1500", row("SELECT local_id, updated FROM conversations WHERE id = ?", String.valueOf(rowId)));
        // The zeroed sequence numbers are restored from the reply.
        assertEquals("8 5", row("SELECT seq_received, seq_seen FROM last_seqs WHERE conv_id = 'conv-team' AND user_id = 'alice'"));
        client.getConversation("conv-none", this);
        // The server answers r = 1 when no conversation has that id.
        assertEquals("error 1 Fail to get the conversation info.", next());
        // The callback is registered under key 99 so that the hand-made reply with requestId 99
        // reaches it. That reply has r = 0 but an empty listConvs.
        client.d().put(99, this);
        new ConversationInfoHandler().handle(client, SignalingResponse.create("r", 0, "requestId", 99, "listConvs", new JSONArray()));
        assertEquals("error -100 No conversation found.", next());
    }

    @Test
    public void conversationWithAUserIsTheFirstOneToOne() throws Exception {
        connect();
        // The server returns every conversation that has both alice and bob as participants. The
        // test expects the one-to-one conversation to be picked.
        client.getConversationWithUser("bob", this);
        assertEquals("Alice and Bob", ((Conversation) next()).getName());
        assertNotNull(database.getConversation("conv-bob", "alice"));
        client.getConversationWithUser("dave", this);
        assertEquals("error -100 No conversation found.", next());
        // carol is a participant of conv-team, yet the test expects no result, so a group
        // conversation does not count here.
        client.getConversationWithUser("carol", this);
        assertEquals("error -100 No conversation found.", next());
    }
}
