/*
 * Thread pool that takes its queued tasks in priority order. Every task is wrapped in a
 * PriorityTask that carries the priority of the submitted object if it implements Prioritized, or
 * the pool's default otherwise. The PriorityBlockingQueue orders these wrappers through their
 * compareTo.
 */
package com.dalmeria.cattorrent.priority;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed-size thread pool that runs queued tasks by priority.
 *
 */
public class PriorityExecutor extends ThreadPoolExecutor {

    private final long defaultPriority;

    public PriorityExecutor(int poolSize, long defaultPriority,
                            ThreadFactory threadFactory) {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // poolSize. While fewer than poolSize threads exist, a new task starts at once without
        // passing through the queue, so the ordering applies only to waiting tasks.
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), threadFactory);
        this.defaultPriority = defaultPriority;
    }

    public PriorityExecutor(int poolSize,
                            ThreadFactory threadFactory) {
        // The default priority here is 0.
        this(poolSize, 0, threadFactory);
    }

    private long priorityOf(Object task) {
        if (task instanceof Prioritized)
            return ((Prioritized) task).getPriority();
        else
            return this.defaultPriority;
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Runnable runnable,
                                               final T value) {
        return new PriorityTask<T>(runnable, value, priorityOf(runnable));
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Callable<T> callable) {
        return new PriorityTask<T>(callable, priorityOf(callable));
    }

    /**
     * A plain runnable is wrapped as submit() would wrap it, since the priority queue only takes
     * PriorityTasks.
     */
    @Override
    public void execute(Runnable command) {
        // submit() builds its PriorityTask through newTaskFor and then calls execute, so such
        // tasks pass through without being wrapped again.
        super.execute(command instanceof PriorityTask ? command : newTaskFor(command, null));
    }
}
