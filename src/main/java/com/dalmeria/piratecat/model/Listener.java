/*
 * Callback with no arguments, fired through its single event method.
 */
package com.dalmeria.piratecat.model;

public interface Listener {

    void event();
}
