/*
 * Three named constants, with no fields, constructors or methods.
 */
package com.dalmeria.cattorrent.model;

public enum Condition {
    NO_WIFI, NO_CHARGER, BATTERY_LOW
}
