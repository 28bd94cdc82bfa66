/*
 * Starts a new thread for each instance as soon as it is constructed.
 */
package com.elravo.giservices.utils;

/**
 * Runs the given task on a thread of its own.
 */
public class GIAsync {
    public GIAsync(Runnable runnable) {
        new Thread(runnable).start();
    }
}
