/*
 * Builds a value from a context; it may throw.
 */
package com.dalmeria.cattorrent.loader;

import android.content.Context;

public interface Creator<T> {

    T create(Context ctx) throws Exception;
}
