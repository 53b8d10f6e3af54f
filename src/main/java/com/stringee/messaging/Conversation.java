/*
 * Holds one conversation's fields as plain values, with public getters and short-named setters.
 * ConversationDatabase fills the setters from a row in getConversation and reads the getters to
 * write a row. Many setters share a name and differ only by parameter type, so the type of the
 * argument chooses the field.
 */
package com.stringee.messaging;

import java.util.List;

/**
 * One conversation as the local user sees it, with its last message and participants.
 */
public class Conversation {
    /**
     * The SQLite row id; 0 means it has not been loaded from a row.
     */
    private int rowId;
    private String id;
    private String localId;
    private String clientId;
    private String name;
    private boolean isGroup;
    private boolean isDistinct;
    private String creator;
    private long createAt;
    private long updateAt;
    private int lastMsgType;
    private long lastTimeNewMsg;
    private String lastMsg;
    private String lastMsgJson;
    private String lastMsgSender;
    private long lastMsgSeq;
    private String lastMsgId;
    private long lastMsgSeqReceived;
    private int unreadCount;
    /**
     * Null until a(List) is called; getConversation in ConversationDatabase does not set it.
     */
    private List<User> participants;

    public int a() {
        return rowId;
    }

    /**
     * a(3) sets the row id, while a(3L) picks a(long) and sets createAt.
     */
    public void a(int rowId) {
        this.rowId = rowId;
    }

    public String getId() {
        return id;
    }

    /**
     * c takes three types: a String sets the id, an int sets lastMsgType, and a long sets
     * lastMsgSeq. c(5) and c(5L) therefore change different fields.
     */
    public void c(String id) {
        this.id = id;
    }

    public String getLocalId() {
        return localId;
    }

    public void g(String localId) {
        this.localId = localId;
    }

    public String getClientId() {
        return clientId;
    }

    public void a(String clientId) {
        this.clientId = clientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void b(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public void a(boolean isDistinct) {
        this.isDistinct = isDistinct;
    }

    public String getCreator() {
        return creator;
    }

    public void b(String creator) {
        this.creator = creator;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void a(long createAt) {
        this.createAt = createAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    /**
     * e(long) sets updateAt, e(int) sets the unread count and e(String) sets the last message id.
     */
    public void e(long updateAt) {
        this.updateAt = updateAt;
    }

    public int getLastMsgType() {
        return lastMsgType;
    }

    public void c(int lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    /**
     * d(long) sets lastTimeNewMsg and d(String) sets the last message's JSON.
     */
    public void d(long lastTimeNewMsg) {
        this.lastTimeNewMsg = lastTimeNewMsg;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void h(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public String getLastMsgJson() {
        return lastMsgJson;
    }

    public void d(String lastMsgJson) {
        this.lastMsgJson = lastMsgJson;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public void f(String lastMsgSender) {
        this.lastMsgSender = lastMsgSender;
    }

    public long getLastMsgSeq() {
        return lastMsgSeq;
    }

    public void c(long lastMsgSeq) {
        this.lastMsgSeq = lastMsgSeq;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public void e(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    /**
     * b(long) sets this, b(boolean) the group flag and b(String) the creator.
     */
    public void b(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void e(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public void a(List<User> participants) {
        this.participants = participants;
    }
}
