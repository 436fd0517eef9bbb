/*
 * Stand-in for Google Play services PendingResult, part of the sign-in stand-in: the result of a
 * call that the stand-in has already finished; the callback gets it on the main looper.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {

    private final R result;

    /** Made by the stand-in's calls, with their finished result. */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
