/*
 * Obtains a value for a context, given a creator that can build one.
 */
package com.dalmeria.cattorrent.loader;

import android.content.Context;

public interface Loader<T> {
    T load(Context ctx, Creator<T> producer) throws Exception;
}
