/*
 * Cancellation is cooperative: nothing is interrupted, so a task stops only where it checks.
 */
package com.dormevel.com;

/**
 * Lets one thread ask a task running on another thread to stop; the task polls isCancelled.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
