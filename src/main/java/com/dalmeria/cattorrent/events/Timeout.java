package com.dalmeria.cattorrent.events;

public class Timeout extends Task {
    public Timeout(String title, int len, int numbers) {
        super(title, len, numbers);
    }
}
