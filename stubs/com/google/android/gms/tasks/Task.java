// Stand-in for Google Play services (tasks), which is not served here: only the members the app calls.
package com.google.android.gms.tasks;

/** A task that is complete when created; a null result stands for a task that failed. */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (result != null && listener != null) listener.onSuccess(result);
        return this;
    }
}
