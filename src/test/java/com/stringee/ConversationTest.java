package com.stringee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;

import com.stringee.messaging.Conversation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.database.ConversationDatabase;
import app.stub.SignalingServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private final Recorder recorder = new Recorder();
    private SignalingServer server;
    private StringeeClient client;
    private ConversationDatabase database;

    @Before
    public void setUp() throws Exception {
        server = Recorder.server();
        client = recorder.client(server);
        database = ConversationDatabase.getInstance(client.i());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private String row(String sql, String... args) {
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        String row = cursor.getString(0) + " " + cursor.getString(1);
        cursor.close();
        return row;
    }

    private Conversation getTeam() throws Exception {
        client.getConversation("conv-team", recorder);
        return (Conversation) recorder.next();
    }

    @Test
    public void conversationAskedBeforeTheConnectReplyIsStoredAndReturned() throws Exception {
        client.connect(Recorder.token("alice", 3600));
        client.getConversation("conv-team", recorder);
        assertEquals("connected false", recorder.next());
        Conversation conversation = (Conversation) recorder.next();
        assertEquals("Team 1200 hello team alice", conversation.getName() + " " + conversation.getUpdateAt() + " " + conversation.getLastMsg() + " " + conversation.getClientId());
        assertEquals("Carol", conversation.getParticipants().get(2).getName());
        assertEquals("Carol ", row("SELECT name, avatar_url FROM users WHERE user_id = 'carol'"));
        assertEquals("7 5", row("SELECT seq_received, seq_seen FROM participants WHERE conv_id = 'conv-team' AND user_id = 'bob'"));
        assertEquals("8 5", row("SELECT seq_received, seq_seen FROM last_seqs WHERE conv_id = 'conv-team' AND user_id = 'alice'"));
        assertEquals(conversation.a(), database.getConversation("conv-team", "alice").a());
    }

    @Test
    public void laterReplyKeepsNewerStoredDataAndUnknownIdFails() throws Exception {
        client.connect(Recorder.token("alice", 3600));
        assertEquals("connected false", recorder.next());
        int rowId = getTeam().a();
        database.getWritableDatabase().execSQL("UPDATE conversations SET updated = 1500, last_msg_type = 4, last_time_new_msg = 1400, local_id = NULL");
        database.getWritableDatabase().execSQL("UPDATE last_seqs SET seq_received = 0, seq_seen = 0");
        Conversation conversation = getTeam();
        assertEquals(rowId + " 1500 4 1400", conversation.a() + " " + conversation.getUpdateAt() + " " + conversation.getLastMsgType() + " " + conversation.getLastTimeNewMsg());
        assertEquals("local-team 1500", row("SELECT local_id, updated FROM conversations WHERE id = ?", String.valueOf(rowId)));
        assertEquals("8 5", row("SELECT seq_received, seq_seen FROM last_seqs WHERE conv_id = 'conv-team' AND user_id = 'alice'"));
        client.getConversation("conv-none", recorder);
        assertEquals("error 1 Fail to get the conversation info.", recorder.next());
    }

    @Test
    public void conversationWithAUserIsTheFirstOneToOne() throws Exception {
        client.connect(Recorder.token("alice", 3600));
        assertEquals("connected false", recorder.next());
        client.getConversationWithUser("bob", recorder);
        assertEquals("Alice and Bob", ((Conversation) recorder.next()).getName());
        assertNotNull(database.getConversation("conv-bob", "alice"));
        client.getConversationWithUser("dave", recorder);
        assertEquals("error -100 No conversation found.", recorder.next());
    }
}
