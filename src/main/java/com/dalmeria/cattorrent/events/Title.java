package com.dalmeria.cattorrent.events;

public class Title {
    private final String title;

    public Title(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
