/*
 * Stand-in for Google Play services' Task, as Firebase Cloud Messaging returns it: the stand-in's
 * tasks are already complete, so a listener runs at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
