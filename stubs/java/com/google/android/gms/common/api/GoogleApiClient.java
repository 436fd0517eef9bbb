/*
 * Stand-in for Google Play services GoogleApiClient: the sign-in service is not rebuilt; this is a
 * plain stand-in that lets the code run. The signed-in account is the device's first account of
 * type "com.google" in AccountManager whose access the app has not revoked (revokeAccess() marks
 * it in the account's data, as the service remembered it; an account set up anew is taken again).
 * A client built with setAccountName connects with that account if the device holds it, revoked
 * or not, and the access counts as granted again: choosing the account is the user's consent.
 * connect() posts to the main looper: with such an account the client is connected and
 * onConnected(null) is called, without one onConnectionFailed gets
 * ConnectionResult.SIGN_IN_REQUIRED.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners =
                new ArrayList<OnConnectionFailedListener>();
        private boolean hasApi;
        private String accountName;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            hasApi = true;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        /** Only what the account gives is known here, so a scope asks for nothing more. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            if (!hasApi) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private static final String REVOKED = "com.google.android.gms.revoked";
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final String accountName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private Account account;

    private GoogleApiClient(Builder builder) {
        context = builder.context.getApplicationContext();
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
        accountName = builder.accountName;
    }

    public void connect() {
        if (connecting || account != null) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected meanwhile
                }
                connecting = false;
                for (Account a : AccountManager.get(context).getAccountsByType("com.google")) {
                    if (accountName != null ? a.name.equals(accountName)
                            : account == null && AccountManager.get(context).getUserData(a, REVOKED) == null) {
                        account = a;
                    }
                }
                if (account != null && accountName != null) {
                    AccountManager.get(context).setUserData(account, REVOKED, null);
                }
                if (account != null) {
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(
                                new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        account = null;
    }

    /** For the stand-in's Plus.AccountApi: revokes the app's access to the account, then disconnects. */
    public void revokeAccess() {
        AccountManager.get(context).setUserData(account, REVOKED, "true");
        disconnect();
    }

    public boolean isConnected() {
        return account != null;
    }

    /** For the stand-in's Plus.AccountApi: the signed-in account's name (its mail), or null. */
    public String getAccountName() {
        return account != null ? account.name : null;
    }
}
