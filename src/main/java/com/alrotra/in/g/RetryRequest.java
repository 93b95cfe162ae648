/*
 * A NamedThreadFactory variant that reports thread priority 3.
 */
package com.alrotra.in.g;

public class RetryRequest extends NamedThreadFactory {

    public RetryRequest(String name) {
        super(name);
    }

    @Override
    protected int getThreadPriority() {
        return 3;
    }
}
