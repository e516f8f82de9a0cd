package com.dalmeria.cattorrent.events;

public class Key {
    private final String key;

    public Key(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
