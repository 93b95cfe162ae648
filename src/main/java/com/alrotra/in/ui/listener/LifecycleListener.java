package com.alrotra.in.ui.listener;

/**
 * Hooks a view gets from its host; MainTopView calls init on a tab before resume.
 */
public interface LifecycleListener {
    void init();

    void resume();

    void pause();

    void release();
}
