/*
 * FutureTask that carries a fixed priority and compares on it, so a PriorityBlockingQueue hands
 * out tasks with higher priorities first.
 */
package com.dalmeria.cattorrent.priority;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Future task ordered by its priority, higher priority first.
 *
 */
class PriorityTask<V> extends FutureTask<V> implements Prioritized,
        Comparable {

    private final long priority;

    PriorityTask(final Runnable runnable, final V result, final long priority) {
        super(runnable, result);
        this.priority = priority;
    }

    PriorityTask(final Callable<V> callable, final long priority) {
        super(callable);
        this.priority = priority;
    }

    /**
     * Never returns 0. With this task at 5 and the other at 3, 3 - 5 < 0 gives -1, so this task
     * comes first; equal priorities give 1.
     */
    public int comparePriority(Prioritized task) {
        return task.getPriority() - this.priority < 0 ? -1 : 1;
    }

    @Override
    public long getPriority() {
        return priority;
    }

    @Override
    public int compareTo(Object o) {
        return comparePriority((Prioritized) o);
    }

    @Override
    public String toString() {
        return "PriorityTask{" + priority + "}";
    }
}
