/*
 * Stand-in for Google Play services GooglePlayServicesUtil, part of the sign-in stand-in: the
 * stand-in services are always there; the error dialog is a plain AlertDialog naming the error.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message = errorCode == ConnectionResult.SIGN_IN_REQUIRED
                ? "Anmeldung nicht möglich: Auf dem Gerät ist kein Google-Konto eingerichtet."
                : "Google Play-Dienste nicht verfügbar (Fehler " + errorCode + ").";
        return new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
