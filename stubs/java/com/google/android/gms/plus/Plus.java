/*
 * Stand-in for Google Play services Plus (the Google+ sign-in API): part of the sign-in stand-in
 * (see common/api/GoogleApiClient), not a rebuilt service. The account is the device's
 * "com.google" account that the client connected with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    /** Stands in for com.google.android.gms.plus.Account, the type of Plus.AccountApi. */
    public static final class Account {

        private Account() {
        }

        /** The connected account's name, which is its mail address. */
        public String getAccountName(GoogleApiClient client) {
            checkConnected(client);
            return client.getAccountName();
        }

        /** Nothing to clear: connect() takes the builder's account name or the device's account. */
        public void clearDefaultAccount(GoogleApiClient client) {
            checkConnected(client);
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            checkConnected(client);
            client.revokeAccess();
            return new PendingResult<Status>(new Status(0));
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }
}
