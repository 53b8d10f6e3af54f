/*
 * Stores users, conversation participants, per-user last seqs and conversation rows in one SQLite
 * file, all reached through a single shared helper from getInstance. Users and participants are
 * each written by a pair of calls: insert adds a row only when its key is new, and update changes
 * only a row that already exists. A Conversation is written from the columns that values() fills,
 * plus its three ids on insert. It is read back by conv_id and client_id, and later updates find
 * the row by the row id that getConversation loaded into it.
 */
package app.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;

/**
 * The local store of users, conversations, their participants and the last seqs, on SQLite. Each
 * conversation row is the copy of one local user.
 */
public class ConversationDatabase extends SQLiteOpenHelper {
    /**
     * The one helper shared by every caller; getInstance replaces it when asked with a different
     * application context.
     */
    private static ConversationDatabase instance;
    /**
     * The application context, kept only so getInstance can tell whether the cached helper belongs
     * to the same application.
     */
    private final Context context;

    private ConversationDatabase(Context context) {
        // A null factory gives the default cursors; version 1 is passed to onCreate on first open
        // and compared on later opens.
        super(context, "conversations.db", null, 1);
        this.context = context;
    }

    public static synchronized ConversationDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Comparing application contexts rather than the caller's context means an Activity and a
        // Service of one app get the same helper.
        if (instance == null || instance.context != app) {
            instance = new ConversationDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT)");
        // The composite key allows one participant row per conversation and user, so a second
        // insertParticipant for the pair adds nothing.
        db.execSQL("CREATE TABLE participants (conv_id TEXT, user_id TEXT, seq_received INTEGER, seq_seen INTEGER, PRIMARY KEY (conv_id, user_id))");
        // The defaults of 0 are what a row made by the INSERT OR IGNORE in updateLastSeq starts
        // with, before one of its two columns is set.
        db.execSQL("CREATE TABLE last_seqs (conv_id TEXT, user_id TEXT, seq_received INTEGER DEFAULT 0, seq_seen INTEGER DEFAULT 0, PRIMARY KEY (conv_id, user_id))");
        // The schema does not make conv_id and client_id unique together; getConversation reads
        // the first row that matches the pair.
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, conv_id TEXT, client_id TEXT, local_id TEXT, name TEXT, is_group INTEGER, is_distinct INTEGER, creator TEXT, created INTEGER, updated INTEGER, last_msg_type INTEGER, last_time_new_msg INTEGER, last_msg TEXT, last_msg_json TEXT, last_msg_sender TEXT, last_msg_seq INTEGER, last_msg_id TEXT, last_msg_seq_received INTEGER, unread INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    public User getUser(String userId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, avatar_url FROM users WHERE user_id = ?", new String[]{userId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The User keeps the id that was asked for; name and avatar come from columns 0 and 1
            // in the SELECT's order.
            User user = new User(userId);
            user.setName(cursor.getString(0));
            user.setAvatarUrl(cursor.getString(1));
            return user;
        } finally {
            cursor.close();
        }
    }

    /**
     * insert() leaves a row that is already there, such as one that another reply has just made.
     */
    public void insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("name", user.getName());
        values.put("avatar_url", user.getAvatarUrl());
        // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, and
        // that result is dropped here.
        getWritableDatabase().insert("users", null, values);
    }

    public void updateUser(User user) {
        // When no row has this user_id the statement changes nothing, so a new user needs
        // insertUser first.
        getWritableDatabase().execSQL("UPDATE users SET name = ?, avatar_url = ? WHERE user_id = ?",
                new Object[]{user.getName(), user.getAvatarUrl(), user.getUserId()});
    }

    public boolean hasParticipant(String convId, String userId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM participants WHERE conv_id = ? AND user_id = ?", new String[]{convId, userId});
        try {
            // moveToFirst is true only when at least one row matched.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void insertParticipant(String convId, String userId, long seqReceived, long seqSeen) {
        ContentValues values = new ContentValues();
        values.put("conv_id", convId);
        values.put("user_id", userId);
        values.put("seq_received", seqReceived);
        values.put("seq_seen", seqSeen);
        getWritableDatabase().insert("participants", null, values);
    }

    public void updateParticipant(String convId, String userId, long seqReceived, long seqSeen) {
        // Like updateUser, this changes nothing unless insertParticipant has already made the row.
        getWritableDatabase().execSQL("UPDATE participants SET seq_received = ?, seq_seen = ? WHERE conv_id = ? AND user_id = ?",
                new Object[]{seqReceived, seqSeen, convId, userId});
    }

    /**
     * Stores the last seq received (type 1) or seen (type 2) of the conversation for the user. The
     * row is made when there is none yet, so it does not wait for the conversation's own row. The
     * handlers pass 0 as the last argument, which is not stored.
     */
    public void updateLastSeq(int type, long seq, String convId, String userId, int flag) {
        SQLiteDatabase db = getWritableDatabase();
        // Makes the row with both seqs at 0 when it is missing and leaves an existing row as it
        // is, so the UPDATE below always has a row to change.
        db.execSQL("INSERT OR IGNORE INTO last_seqs (conv_id, user_id) VALUES (?, ?)", new Object[]{convId, userId});
        // Any type other than 1 writes seq_seen, so type 3 is treated like 2. The column name
        // always comes from one of these two literals.
        String column = type == 1 ? "seq_received" : "seq_seen";
        db.execSQL("UPDATE last_seqs SET " + column + " = ? WHERE conv_id = ? AND user_id = ?", new Object[]{seq, convId, userId});
    }

    public Conversation getConversation(String convId, String userId) {
        // Only six columns are read, and the getters take them by these positions 0 to 5.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, local_id, name, updated, last_msg_type, last_time_new_msg FROM conversations WHERE conv_id = ? AND client_id = ?",
                new String[]{convId, userId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Conversation conversation = new Conversation();
            // Column 0 is the row id, set through a(int); updateConversation later uses it to find
            // the row.
            conversation.a(cursor.getInt(0));
            conversation.c(convId);
            conversation.a(userId);
            // The lines below map column 1 to the local id, 2 to the name, 3 to updateAt, 4 to
            // lastMsgType and 5 to lastTimeNewMsg. The group flag, last message text, unread count
            // and participants keep their Java defaults.
            conversation.g(cursor.getString(1));
            conversation.setName(cursor.getString(2));
            conversation.e(cursor.getLong(3));
            conversation.c(cursor.getInt(4));
            conversation.d(cursor.getLong(5));
            return conversation;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the new row's id.
     */
    public long insertConversation(Conversation conversation) {
        // values() leaves out conv_id, client_id and local_id, so only insert sets them;
        // updateConversation never changes them.
        ContentValues values = values(conversation);
        values.put("conv_id", conversation.getId());
        values.put("client_id", conversation.getClientId());
        values.put("local_id", conversation.getLocalId());
        return getWritableDatabase().insert("conversations", null, values);
    }

    /**
     * Updates the row of conversation.a(); its local id is changed by updateLocalId.
     */
    public void updateConversation(Conversation conversation) {
        // A Conversation that never had a(int) called has row id 0, and AUTOINCREMENT ids start at
        // 1, so its update matches no row.
        getWritableDatabase().update("conversations", values(conversation), "id = ?", new String[]{String.valueOf(conversation.a())});
    }

    public void updateLocalId(String oldLocalId, String localId) {
        // IS rather than = lets a null oldLocalId match the rows whose local_id is null; with
        // null, every such row gets the new id.
        getWritableDatabase().execSQL("UPDATE conversations SET local_id = ? WHERE local_id IS ?", new Object[]{localId, oldLocalId});
    }

    /**
     * Shared by insert and update, so a column added here is written by both.
     */
    private static ContentValues values(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("name", conversation.getName());
        // Booleans go into the INTEGER columns as 1 or 0.
        values.put("is_group", conversation.isGroup());
        values.put("is_distinct", conversation.isDistinct());
        values.put("creator", conversation.getCreator());
        values.put("created", conversation.getCreateAt());
        values.put("updated", conversation.getUpdateAt());
        values.put("last_msg_type", conversation.getLastMsgType());
        values.put("last_time_new_msg", conversation.getLastTimeNewMsg());
        values.put("last_msg", conversation.getLastMsg());
        values.put("last_msg_json", conversation.getLastMsgJson());
        values.put("last_msg_sender", conversation.getLastMsgSender());
        values.put("last_msg_seq", conversation.getLastMsgSeq());
        values.put("last_msg_id", conversation.getLastMsgId());
        values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        values.put("unread", conversation.getUnreadCount());
        return values;
    }
}
