/*
 * Stand-in for Google Play services ResultCallback, part of the sign-in stand-in: hears the result
 * of a PendingResult on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
