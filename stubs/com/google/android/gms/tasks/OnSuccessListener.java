// Stand-in for Google Play services (tasks), which is not served here: only the members the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
