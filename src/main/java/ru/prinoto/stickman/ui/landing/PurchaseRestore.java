/*
 * Checks the store for an earlier full-app purchase and unlocks the app if one is found.
 * initBilling binds Checkout to the activity, starts it and asks for the in-app inventory; the
 * callback either unlocks through PurchaseActivity3 or only logs. stop ends the Checkout and does
 * nothing before initBilling.
 */
package ru.prinoto.stickman.ui.landing;

import android.app.Activity;
import android.util.Log;

import checkout.app.PurchaseActivity3;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;

import ru.prinoto.stickman.StickmanApp;

/**
 * Restores an earlier purchase: loads the store's inventory through Checkout and unlocks the app
 * only when it holds a purchased "all" or "all_discounted".
 */
public class PurchaseRestore {
    private static final String TAG = "PurchaseRestore";

    private ActivityCheckout mCheckout;

    public void initBilling(Activity activity) {
        mCheckout = Checkout.forActivity(activity, StickmanApp.get(activity).getBilling());
        mCheckout.start();
        mCheckout.loadInventory(Inventory.Request.create().loadAllPurchases(), products -> {
            Inventory.Product product = products.get(ProductTypes.IN_APP);
            // Unsupported in-app billing means the store could not be reached, so nothing is
            // unlocked.
            if (!product.supported) {
                Log.d(TAG, "cannot connect to GP");
            } else if (product.isPurchased("all") || product.isPurchased("all_discounted")) {
                Log.d(TAG, "purchase restored");
                PurchaseActivity3.doUnlock(activity);
            } else {
                Log.d(TAG, "no purchases found");
            }
        });
    }

    public void stop() {
        if (mCheckout != null) {
            mCheckout.stop();
        }
    }
}
