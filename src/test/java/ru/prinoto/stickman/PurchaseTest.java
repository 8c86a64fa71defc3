/*
 * Exercises purchases, ad timing and the licence check under Robolectric. With no billing service
 * bound, Checkout reports purchases as unavailable. The signed-purchase test binds the inner
 * Store, an IInAppBillingService binder, to the intent Checkout uses for Play billing. It also
 * gives Checkout a verifier for a freshly generated RSA key, so only results signed with that key
 * pass. buy drives one purchase by clicking the first listed item and feeding a billing result to
 * the screen's onActivityResult, and waitFor pumps the main looper between checks.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.Stuff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.PurchaseVerifier;
import org.solovyev.android.checkout.ResponseCodes;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import checkout.app.PurchaseActivity3;

import ru.prinoto.stickman.ui.landing.Landing4;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.DbUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Purchases, ads and the licence check. With no Play Store, Checkout answers unpaid; the paid case
 * is answered by the test's own store, bound where Checkout looks for Google Play's billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The application under test, used for strings, preferences, Checkout's Billing object and the
     * service binding.
     */
    private StickmanApp mApp;

    @Before
    public void setUp() {
        // Robolectric creates the application class named in the manifest, so the cast to
        // StickmanApp holds.
        mApp = (StickmanApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void unpaidTheStoreOffersNothingAndSlotsBackupAndAdsStayLocked() throws Exception {
        PurchaseActivity3 act = Robolectric.buildActivity(PurchaseActivity3.class,
                purchase()).setup().get();
        TextView status = act.findViewById(R.id.purchase_status);
        // contentEquals is used because getText returns a CharSequence, not necessarily a String.
        waitFor(() -> mApp.getString(R.string.purchase_unavailable).contentEquals(status.getText()));
        // No store answered, so no product rows were added to the list.
        assertEquals(0, ((LinearLayout) act.findViewById(R.id.purchase_list)).getChildCount());
        // Each of the three unlock checks stays negative: the database's, the shared purchases
        // interface's and the ads one.
        assertFalse(DbUtils.isUnlocked());
        assertFalse(Stuff.sPurchasesInterface.isUnlocked(""));
        assertFalse(AdsUtils.hideAds());
    }

    @Test
    public void adsWaitOutTheGraceAfterFirstLaunchAndTheInterval() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        long now = System.currentTimeMillis();
        // Granting the grace hides ads and holds back interstitials straight away.
        AdsUtils.grantGrace();
        assertTrue(AdsUtils.hideAds());
        assertFalse(AdsUtils.shouldLoadInterstitial());

        // The test relies on AdsUtils reading these same preference keys. apply updates the
        // in-memory preferences at once, so the next read sees the value. The grace start moves
        // 901 seconds back, which the next assertion expects to be past the grace.
        prefs.edit().putLong("ads_grace", now - 901_000).apply();
        assertTrue(AdsUtils.shouldLoadInterstitial());
        // Recording a shown interstitial starts the interval, so none loads right after it.
        AdsUtils.onInterstitialShown(false);
        assertFalse(AdsUtils.shouldLoadInterstitial());
        // An interstitial shown 151 seconds ago is expected to lie outside the interval, so
        // loading is allowed again.
        prefs.edit().putLong("interstitial", now - 151_000).apply();
        assertTrue(AdsUtils.shouldLoadInterstitial());
    }

    @Test
    public void aPurchaseTheStoreSignedUnlocksAllAndTheCrownShows() throws Exception {
        // A new key pair is made each run; the public half goes to Checkout and the private half
        // signs the purchase below.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The app carries no real key; the test's store signs, so the test tells Checkout its key.
        Method setVerifier = Billing.class.getDeclaredMethod("setPurchaseVerifier", PurchaseVerifier.class);
        // setAccessible lets the reflective call go through whatever the method's visibility.
        setVerifier.setAccessible(true);
        // The verifier takes the public key as Base64 of its X.509 encoding, which getEncoded
        // returns for an RSA public key.
        setVerifier.invoke(mApp.getBilling(), Billing.newPurchaseVerifier(
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        // Any bindService for the Play billing action and package now connects to a Store instead
        // of finding no service.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new Store());

        PurchaseActivity3 act = Robolectric.buildActivity(PurchaseActivity3.class,
                purchase()).setup().get();
        LinearLayout list = act.findViewById(R.id.purchase_list);
        TextView status = act.findViewById(R.id.purchase_status);
        // Store returns one detail per requested SKU, so two rows means two products were asked
        // for and listed.
        waitFor(() -> list.getChildCount() == 2);

        // One purchase record for "all", sent twice: first with a signature the key did not make,
        // then with a real one.
        String data = "{\"productId\":\"all\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\"}";
        // A result the store did not sign is refused.
        buy(act, list, data, "AAAA");
        // The expected failure text is purchase_failed filled in with the name of WRONG_SIGNATURE.
        String refused = mApp.getString(R.string.purchase_failed, ResponseCodes.toString(ResponseCodes.WRONG_SIGNATURE));
        waitFor(() -> refused.contentEquals(status.getText()));
        // The refused purchase must leave the app locked.
        assertFalse(DbUtils.isUnlocked());

        // The verifier set above checks SHA1withRSA over the exact JSON bytes. getBytes uses the
        // default charset, which matches here because the data is plain ASCII.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        buy(act, list, data, Base64.getEncoder().encodeToString(signer.sign()));
        // The unlock is recorded after verification on Checkout's side, so the test waits for it
        // instead of asserting at once.
        waitFor(DbUtils::isUnlocked);
        assertEquals(mApp.getString(R.string.purchase_unlocked), status.getText().toString());
        assertTrue(AdsUtils.hideAds());

        // A new landing screen reads the unlocked state and ends its version label with the crown.
        Landing4 landing = Robolectric.buildActivity(Landing4.class).setup().get();
        assertTrue(((TextView) landing.findViewById(R.id.landing4_version)).getText().toString().endsWith("👑"));
    }

    @Test
    public void thePaidBuildStaysBehindTheLicenceCheck() {
        // Sets the paid Play build type before the landing screen is created, since that screen
        // reads it.
        BuildType.init("gplayPaid");
        Landing4 landing = Robolectric.buildActivity(Landing4.class).setup().get();
        // The assets come from UnpackService, run here as the system runs it; the licence check follows.
        Launch.settle(() -> landing.getFragmentManager().findFragmentByTag("licensing") != null);
        // The assets are ready, but the loading view stays up and nothing is unlocked while
        // licensing is pending.
        assertTrue(StickmanApp.sInstance.assetsAreReady());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.landing4_loading).getVisibility());
        assertFalse(DbUtils.isUnlocked());
    }

    /** The screen as IntentConnections.purchase, SlotsFragment and BackupUI start it: by class name. */
    private Intent purchase() {
        // Targets the purchase screen by class name within the app's own package.
        return new Intent().setClassName(mApp.getPackageName(), "checkout.app.PurchaseActivity3");
    }

    private void buy(PurchaseActivity3 act, LinearLayout list, String data, String signature) throws Exception {
        // The activity's shadow records each IntentSender request Checkout starts from it.
        ShadowActivity store = shadowOf(act);
        // Kept so the wait below can tell a new request from one left by an earlier purchase in
        // the same test.
        Object last = store.getLastIntentSenderRequest();
        // Clicking the first row starts a purchase through the pending intent from
        // Store.getBuyIntent.
        list.getChildAt(0).performClick();
        // Compared by identity: any newly recorded request ends the wait.
        waitFor(() -> store.getLastIntentSenderRequest() != last);
        // The result goes back under the request's own code, with the extras Play billing returns:
        // response code 0, the purchase JSON and its signature.
        store.callOnActivityResult(store.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    /** Checkout works on its own thread and answers on the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of looper idle plus a 10 ms sleep, about 10 s in all; the loop stops
        // as soon as done holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final check turns a timeout into an assertion failure.
        assertTrue(done.getAsBoolean());
    }

    /** Play's billing service as this test answers it: both items on sale, nothing bought yet. */
    private class Store extends IInAppBillingService.Stub {
        /**
         * Every answer built from this carries RESPONSE_CODE 0, which the billing protocol treats
         * as success.
         */
        private Bundle ok() {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            return b;
        }

        @Override
        public int isBillingSupported(int api, String pkg, String type) {
            // 0 reports billing as supported for any API level and type.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            // Each requested SKU gets a JSON detail that uses the SKU as both product id and
            // title, with one fixed price.
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"$2.99\",\"title\":\"" + sku + "\"}");
            }
            Bundle b = ok();
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getPurchases(int api, String pkg, String type, String token) {
            Bundle b = ok();
            // Three empty lists mean nothing is owned, so no purchase is found when Checkout first
            // loads.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return b;
        }

        @Override
        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            Bundle b = ok();
            // Store is an inner class so this line can reach mApp. The pending intent wraps an
            // empty intent because the shadow only records the request and buy sends the result
            // itself.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public int consumePurchase(int api, String pkg, String token) {
            // 0 reports the consumption as successful.
            return 0;
        }

        @Override
        public int stub(int api, String pkg, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int api, String pkg, java.util.List<String> old, String sku, String type, String payload) {
            return null;
        }

        @Override
        public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload, Bundle extra) {
            // Delegates, so both buy calls yield the same kind of intent.
            return getBuyIntent(api, pkg, sku, type, payload);
        }

        @Override
        public Bundle getPurchaseHistory(int api, String pkg, String type, String token, Bundle extra) {
            return null;
        }

        @Override
        public int isBillingSupportedExtraParams(int api, String pkg, String type, Bundle extra) {
            return 0;
        }
    }
}
