/*
 * Supplies the priority that PriorityExecutor attaches to a task; larger values run earlier.
 */
package com.dalmeria.cattorrent.priority;

public interface Prioritized {
    long getPriority();
}
