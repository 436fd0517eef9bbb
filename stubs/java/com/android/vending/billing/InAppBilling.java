/*
 * Stand-in for Google Play in-app billing: there is no store here, so nothing can be bought. Every
 * product counts as not bought, and a purchase attempt fails with "Abrechnung nicht verfügbar".
 */
package com.android.vending.billing;

public final class InAppBilling {

    /** Hears how a purchase attempt ended. */
    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean purchased, String message);
    }

    public static final String MESSAGE_UNAVAILABLE = "Abrechnung nicht verfügbar";

    private InAppBilling() {
    }

    /** Whether the product was bought; always false here. */
    public static boolean isPurchased(String productId) {
        return false;
    }

    /** Tries to buy the product; the listener hears at once that billing is not available. */
    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(productId, false, MESSAGE_UNAVAILABLE);
    }
}
