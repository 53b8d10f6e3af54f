package com.stringee.conference;

/**
 * A room that the client has joined, kept in StringeeClient.o() under its id.
 */
public class StringeeRoom {
    /**
     * Also the room's key in StringeeClient.o().
     */
    private final int id;

    public StringeeRoom(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
