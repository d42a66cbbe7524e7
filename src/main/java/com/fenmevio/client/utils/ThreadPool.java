/*
 * Declares starting, stopping and scheduling Runnables on a background pool.
 */
package com.fenmevio.client.utils;

import java.util.concurrent.TimeUnit;

public interface ThreadPool {
    void start();
    void stop();
    void background(Runnable runnable);
    void background(Runnable runnable, long delay, TimeUnit unit);
}
