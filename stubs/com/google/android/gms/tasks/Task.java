// Stand-in for the Play services Tasks API's Task (no registry serves it as a jar): a task that has already finished.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The task is already complete, so the listener runs at once. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
