/*
 * Stand-in for Google Play services' task listener, as Firebase Cloud Messaging's Task takes it.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
