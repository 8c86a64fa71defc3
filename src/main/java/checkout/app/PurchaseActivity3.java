/*
 * Shows the store's offer for the "all" and "all_discounted" products and unlocks the app once
 * either is owned. onCreate starts an ActivityCheckout on the application's billing object and
 * requests the inventory. onInventoryLoaded then does one of three things: it reports that the
 * store is unavailable, unlocks at once when a product is already owned, or fills the list with
 * one buy button per product. A button starts the purchase flow, and its result reaches
 * PurchaseListener only after onActivityResult hands the returned data to Checkout. Both the owned
 * case and a successful purchase end in onPurchased.
 */
package checkout.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.analytics2.Analytics2;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

/**
 * Purchase screen: lists what the store offers of "all" and "all_discounted" with its prices and
 * buys through Checkout. Only a purchase that Checkout has verified unlocks the app.
 */
public class PurchaseActivity3 extends BaseActivity {

    private static final String TAG = "PurchaseActivity3";
    /**
     * These are the product ids asked of the store; doUnlock records only SKU_ALL, so buying
     * either product unlocks the same way.
     */
    public static final String SKU_ALL = "all";
    public static final String SKU_ALL_DISCOUNTED = "all_discounted";

    private ActivityCheckout mCheckout;
    private TextView mStatus;
    private LinearLayout mList;

    /**
     * Records the unlock of everything ("all") and lets the catalogue drop its locks.
     */
    public static void doUnlock(Activity activity) {
        // Only SKU_ALL is recorded, even after a purchase of SKU_ALL_DISCOUNTED.
        DbUtils.unlock(activity, SKU_ALL);
        Manifest.getInstance().postPrepare();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase3);
        mStatus = findViewById(R.id.purchase_status);
        mList = findViewById(R.id.purchase_list);
        findViewById(R.id.purchase_close).setOnClickListener(v -> finish());

        mCheckout = Checkout.forActivity(this, StickmanApp.get(this).getBilling());
        // The checkout must be started before loadInventory and startPurchaseFlow are used;
        // onDestroy pairs this with stop.
        mCheckout.start();
        // Asks for owned purchases as well as the details of both products, so a single callback
        // can both detect an earlier purchase and price the buttons.
        mCheckout.loadInventory(Inventory.Request.create().loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, SKU_ALL, SKU_ALL_DISCOUNTED), this::onInventoryLoaded);
    }

    private void onInventoryLoaded(@Nonnull Inventory.Products products) {
        Inventory.Product product = products.get(ProductTypes.IN_APP);
        // The list is emptied before either branch, so a later inventory callback replaces the
        // buttons instead of adding to them.
        mList.removeAllViews();
        // Without a store there is nothing to offer, and the app stays locked.
        if (!product.supported) {
            Log.d(TAG, "cannot connect to GP");
            mStatus.setText(R.string.purchase_unavailable);
            return;
        }
        // Owned already (e.g. bought on another device): the verified purchase unlocks.
        if (product.isPurchased(SKU_ALL) || product.isPurchased(SKU_ALL_DISCOUNTED)) {
            onPurchased();
            return;
        }
        mStatus.setText(R.string.purchase_offer);
        // Adds one button for each product in the loaded inventory, labelled with its display
        // title and price.
        for (final Sku sku : product.getSkus()) {
            Button btn = new Button(this);
            btn.setText(sku.getDisplayTitle() + "  " + sku.price);
            // Each button captures its own sku, and each click gets a fresh listener that reports
            // the outcome of that purchase.
            btn.setOnClickListener(v -> mCheckout.startPurchaseFlow(sku, null, new PurchaseListener()));
            mList.addView(btn);
        }
    }

    private void onPurchased() {
        doUnlock(this);
        mList.removeAllViews();
        mStatus.setText(R.string.purchase_unlocked);
        // RESULT_OK tells the calling activity that the unlock happened, whether the product was
        // owned already or bought just now.
        setResult(RESULT_OK);
    }

    /**
     * Checkout calls onSuccess only for a purchase whose signature it has verified.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(@Nonnull Purchase purchase) {
            Log.d(TAG, purchase.sku + ": purchased");
            Analytics2.event("purchase_done_" + purchase.sku);
            onPurchased();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            Log.e(TAG, "purchase error " + response, e);
            // A cancel by the user is only logged; any other error also shows the name of the
            // response code in the status line.
            if (response != ResponseCodes.USER_CANCELED) {
                mStatus.setText(getString(R.string.purchase_failed, ResponseCodes.toString(response)));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the billing result to Checkout so that it can finish the purchase flow and call
        // PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Ends the checkout that onCreate started.
        mCheckout.stop();
        super.onDestroy();
    }
}
