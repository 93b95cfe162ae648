/*
 * Creates non-daemon threads named from a fixed prefix plus a running counter, with the priority
 * supplied by a subclass.
 */
package com.alrotra.in.g;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public NamedThreadFactory(String name) {
        this.namePrefix = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The atomic counter starts at 1, so prefix "io" yields io-1, io-2 and so on, even under
        // concurrent creation.
        Thread t = new Thread(runnable, this.namePrefix + "-" + this.threadNumber.getAndIncrement());
        // A new thread inherits daemon status from the thread creating it, so that status is reset
        // here.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        t.setPriority(getThreadPriority());
        return t;
    }

    protected abstract int getThreadPriority();
}
