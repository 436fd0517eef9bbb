/*
 * Stand-in for Google Play services ConnectionResult, part of the sign-in stand-in (see
 * common/api/GoogleApiClient): why a connection failed. There is never a resolution to start.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return false;
    }
}
