package com.alrotra.in.ui.listener;

/**
 * Hooks a view gets from its host; MainTopView calls init on a tab before resume2.
 */
public interface LifecycleListener {
    void init();

    void resume2();

    void pause2();

    void release();
}
