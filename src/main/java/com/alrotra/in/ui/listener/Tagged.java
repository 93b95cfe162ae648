/*
 * Interface with no methods, so implementing it adds no behavior.
 */
package com.alrotra.in.ui.listener;

public interface Tagged {
}
