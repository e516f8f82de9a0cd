/*
 * Declares one no-argument refresh() method for implementing classes to supply.
 */
package com.dalmeria.piratecat.model;

public interface Refreshable {
    void refresh();
}
