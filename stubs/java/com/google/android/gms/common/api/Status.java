/*
 * Stand-in for Google Play services Status, part of the sign-in stand-in: the outcome of a call
 * (status code 0 is success).
 */
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
