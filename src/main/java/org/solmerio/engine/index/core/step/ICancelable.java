package org.solmerio.engine.index.core.step;

/**
 * Interface for objects that can be canceled.
 */
public interface ICancelable {
    /**
     * Implementations decide how maysInterruptIfRunning affects work already running.
     */
    void cancel(boolean maysInterruptIfRunning);
    boolean isCanceled();
}
