/*
 * A one-way flag: once cancel is called, isCancelled stays true; there is no reset, so each task
 * needs a new token.
 */
package com.dormevel.com;

/**
 * A CancelToken holding a volatile flag, so a cancel from the main thread is seen by the worker.
 */
public class DefaultCancelToken implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
