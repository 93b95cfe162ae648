/*
 * Named thread factory that reports Thread.MIN_PRIORITY from its priority hook.
 */
package com.alrotra.in.g;

public class FixedTypeRequest extends  NamedThreadFactory {
    public FixedTypeRequest(String name) {
        super( name);
    }

    @Override
    protected int getThreadPriority() {
        return Thread.MIN_PRIORITY;
    }
}
