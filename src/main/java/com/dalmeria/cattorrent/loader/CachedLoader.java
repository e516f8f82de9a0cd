/*
 * Loader that checks a subclass cache first and, on a miss, fills it from the next loader in the
 * chain or, when there is none, from the creator.
 */
package com.dalmeria.cattorrent.loader;

import android.content.Context;

public abstract class CachedLoader<T> implements Loader<T> {
    private final Loader<T> delegate;

    public CachedLoader(Loader<T> delegate) {
        this.delegate = delegate;
    }

    protected abstract T lookup(Context context);

    protected abstract void store(Context context, T value);

    @Override
    public final synchronized T load(Context ctx, Creator<T> creator) throws Exception {
        T value = lookup(ctx);
        if(null == value) {
            if(null != delegate) {
                value = delegate.load(ctx, creator);
            } else {
                value = creator.create(ctx);
            }
            storeNonNull(ctx, value);
        }
        return value;
    }

    private void storeNonNull(Context ctx, T t) {
        // A null result throws here, and nothing is stored.
        if(null == t) {
            throw new NullPointerException();
        }
        store(ctx, t);
    }
}
