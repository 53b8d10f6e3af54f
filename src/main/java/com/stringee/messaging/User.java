/*
 * Holds a user id that is fixed at construction, plus a name and an avatar URL that stay null
 * until their setters are called.
 */
package com.stringee.messaging;

/**
 * A user as stored in ConversationDatabase.
 */
public class User {
    private final String userId;
    private String name;
    private String avatarUrl;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
