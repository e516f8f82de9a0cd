/*
 * Shared do-nothing tracker; every track call discards its argument.
 */
package com.dalmeria.cattorrent.analytics;

public final class Tracker {

    public static final Tracker instance = new Tracker();

    private Tracker(){}

    public void track(Object object){}
}
