/*
 * Hosts the landing screen: three pages titled from the create, load and watch strings in a
 * ViewPager, behind a loader that stays up until the embedded assets are ready. Readiness leads
 * into a build-specific path: free builds start billing and look for an unlock purchase, paid
 * builds run license checks, and Amazon builds unlock outright; each success ends in proceedApp.
 * proceedApp starts the first-launch tutorial or the privacy dialog, hides the loader and reloads
 * the first two pages. The activity also serves the saved-scene context menu, an optional reward
 * button and EventBus events for loaded scenes and granted rewards, and releases billing, the
 * checker, the receiver and its EventBus registration in onDestroy.
 */
package ru.prinoto.stickman;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import checkout.app.PurchaseActivity3;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.PiracyCheckerUtils;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.viewpagerindicator.TabPageIndicator;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BitmapUtils;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import licensing.LicenseCheckerCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.internalads.Rewards;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.DialogUtils;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.ui.landing.MakeFragment;
import ru.prinoto.stickman.ui.landing.SavedFragment;
import ru.prinoto.stickman.widgets.LicensingFragment;
import ru.prinoto.stickman.widgets.WatchFragment;

@Deprecated
public class NewLandingActivity3 extends BaseActivity {

    private static final String TAG = "NewLandingActivity3";

    public static final String EXTRA_FIRST_LAUNCH = "first_launch";
    public static final String PREF_FIRST_LAUNCH = "firstLaunch";

    private Adapter mAdapter;
    private ViewPager mPager;
    private RelativeLayout mLoading;

    /**
     * Kept so onDestroy can release it; stays null until the block given to oneShot in
     * silentlyVerify has run.
     */
    private PiracyChecker checker;

    /**
     * Created only on free builds through initBilling, so it may be null in onDestroy.
     */
    private ActivityCheckout mCheckout;

    /**
     * A missing or empty error extra counts as success; any non-empty error leaves the loader up
     * with nothing else done.
     */
    private BroadcastReceiver mAssetsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(intent.getStringExtra("error"))) {
                onEmbeddedAssetsReady();
            }
        }
    };

    /**
     * Both touch hooks return false, so the pager neither intercepts nor consumes touches and
     * swiping never changes the page; pages change only through setCurrentItem, as the tab
     * indicator and onBackPressed use it.
     */
    public static class NoSwipeViewPager extends ViewPager {
        public NoSwipeViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_tabbed_landing);

        // Interstitial setup is skipped once the app is unlocked.
        if (!DbUtils.isUnlocked()) {
            InterstitialCallback.init(this);
        }

        AdsUtils.onInterstitialShown(false);

        // The adapter builds all three page fragments up front; mainFragment and
        // savedChooserFragment read them back from its map.
        mAdapter = new Adapter(getSupportFragmentManager());
        mPager = findViewById(R.id.landing_pager);
        mPager.setAdapter(mAdapter);

        mLoading = findViewById(R.id.first_launch_loader);

        if (BuildType.isGPlayPaid()) {
            mLoading.setBackgroundColor(Color.parseColor("#e5c100"));
        }

        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.landing_tab_indicator);
        indicator.setViewPager(mPager);

        // Without ready assets, the loader stays up until a "stickman.assets" broadcast arrives.
        // The receiver is registered before the check, so a broadcast sent meanwhile is not
        // missed. onDestroy unregisters either way, which LocalBroadcastManager ignores for a
        // receiver no longer registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAssetsReceiver, new IntentFilter("stickman.assets"));
        if (!StickmanApp.sInstance.assetsAreReady()) {
            showLoading();
        } else {
            // With assets already ready the receiver is dropped at once, so a later broadcast
            // cannot run onEmbeddedAssetsReady a second time.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssetsReceiver);
            onEmbeddedAssetsReady();
        }

        // Matched by the unregister in onDestroy; both onMessageEvent methods receive on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs a piracy check whose results only feed analytics: allow marks the user as not a pirate,
     * dontAllow marks them as one and puts the error's ordinal in the event name, so ordinal 2
     * logs LICENSE_silent_check_2. Neither outcome unlocks, blocks or proceeds the app.
     */
    private void silentlyVerify() {
        DialogUtils.oneShot(this, "piracy", ()-> {

            Log.e(TAG, "silentlyVerify: " + PiracyCheckerUtils.getAPKSignature(NewLandingActivity3.this));

            checker = new PiracyChecker(NewLandingActivity3.this)
                    .enableGooglePlayLicensing("YOUR_LICENSE_KEY")
                    .enableUnauthorizedAppsCheck()
                    .enableInstallerId(InstallerID.GOOGLE_PLAY)
                    .enableStoresCheck()
                    .callback(new PiracyCheckerCallback() {
                        @Override
                        public void allow() {
                            Analytics2.userData().setPirate(false);
                            Analytics2.event("LICENSE_silent_check_OK", false);
                        }

                        @Override
                        public void dontAllow(@NonNull PiracyCheckerError piracyCheckerError, @Nullable PirateApp pirateApp) {
                            Analytics2.userData().setPirate(true);
                            Analytics2.event("LICENSE_silent_check_" + piracyCheckerError.ordinal(), false);
                        }
                    });
            checker.start();
        });
    }

    private void showPrivacyDialogIfNeeded() {
        if (StickmanApp.sInstance.shouldAskCrashReporting()) {
            Analytics2.event("privacy_dialog_crash_show", false);
            DialogUtils.showPrivacyDialog(this);
        }
    }

    /**
     * The silent check starts first but its result is not awaited. If quickCheck passes, the app
     * is unlocked and proceeds with no dialog; otherwise the licensing dialog is shown and only
     * its success callback unlocks and proceeds, while a failure just logs and leaves the loader
     * on screen.
     */
    private void initGplayLicenseCheck() {
        silentlyVerify();

        LicensingFragment fragment = new LicensingFragment();
        if (fragment.quickCheck()) {
            PurchaseActivity3.doUnlock(this);
            proceedApp();
        } else {
            fragment.mUnlockCallback = new LicensingFragment.OnLicenseChecked() {
                @Override
                public void onSuccess() {
                    PurchaseActivity3.doUnlock(NewLandingActivity3.this);
                    proceedApp();
                }

                @Override
                public void onFail(String reason) {
                    Log.e(TAG, "License check error");
                }
            };
            fragment.show(getFragmentManager(), "licensing");
        }
    }

    private void initBilling() {
        mCheckout = Checkout.forActivity(this, StickmanApp.get(this).getBilling());
        mCheckout.start();
        mCheckout.loadInventory(Inventory.Request.create().loadAllPurchases(), new InventoryCallback());
    }

    private void showLoading() {
        // Picture height is the screen height divided by 1.2, truncated: a 1920-pixel screen gives
        // 1600.
        int height = (int) (ScrProps.screenHeight / 1.2);
        Bitmap bmp = BitmapUtils.rasterizeSvgFromAssets("loading_dino.svg", 100, height, Color.TRANSPARENT);
        ImageView iv = findViewById(R.id.loading_sidepic_left);
        iv.setImageBitmap(bmp);

        mLoading.setVisibility(View.VISIBLE);
    }

    private void onEmbeddedAssetsReady() {
        // A build that matches none of the three branches leaves the loader up and never proceeds.
        if (BuildType.isGplayFree()) {
            // The inventory request is asynchronous and proceedApp follows at once, so a found
            // purchase may be applied after the pages have already reloaded.
            initBilling();
            proceedApp();
        } else if (BuildType.isGPlayPaid()) {
            initGplayLicenseCheck();
        } else if (BuildType.isAmazon()) {
            PurchaseActivity3.doUnlock(this);
            proceedApp();
        }
    }

    private boolean isFirstLaunch() {
        // A missing or zero timestamp means first launch; redeemFirstLaunch stores the current
        // time, which is nonzero, so every later call returns false.
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_FIRST_LAUNCH, 0) == 0;
    }

    private void redeemFirstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis()).apply();
    }

    private void proceedApp() {
        // runOnUiThread runs the body at once when already on the main thread and posts it there
        // otherwise, so callbacks from any thread can call this.
        runOnUiThread(() -> {
            if (isFirstLaunch()) {
                // The launch is recorded before the tutorial starts, so the tutorial is not
                // offered again on the next start even if this one is left unfinished.
                redeemFirstLaunch();

                if (BuildType.isGPlayPaid()) {
                    licenseWarmup();
                }

                Analytics2.event("first_tutorial");
                launchTutorial();
            } else {
                showPrivacyDialogIfNeeded();
            }

            // The loader is hidden on both paths, after any tutorial or dialog has been started.
            mLoading.setVisibility(View.GONE);

            mainFragment().reload();
            savedChooserFragment().reload();

        });
    }

    /**
     * Key 0 of the adapter's map is the MakeFragment made in its constructor and key 1 the
     * SavedFragment; both casts depend on that order.
     */
    private MakeFragment mainFragment() {
        return (MakeFragment) mAdapter.mFrags.get(0);
    }

    private SavedFragment savedChooserFragment() {
        return (SavedFragment) mAdapter.mFrags.get(1);
    }

    /**
     * Titles and fragments are fixed at construction: three titles from string resources and three
     * fragments keyed 0 to 2, with the watch page kept across configuration changes through
     * setRetainInstance.
     */
    class Adapter extends FragmentPagerAdapter {
        private String CONTENT[];

        private Map<Integer, Fragment> mFrags;

        public Adapter(FragmentManager fm) {
            super(fm);
            List<String> titles = new ArrayList<>();

            titles.add(getString(R.string.create));
            titles.add(getString(R.string.load));
            titles.add(getString(R.string.watch));

            CONTENT = titles.toArray(new String[titles.size()]);

            mFrags = new HashMap<>();
            Fragment newFragment = new MakeFragment();
            Fragment savedChooserFragment = new SavedFragment();
            Fragment watchFragment = new WatchFragment();
            watchFragment.setRetainInstance(true);

            mFrags.put(0, newFragment);
            mFrags.put(1, savedChooserFragment);
            mFrags.put(2, watchFragment);
        }

        @Override
        public Fragment getItem(int position) {
            // Looks the fragment up by position; any position outside 0 to 2 gives null.
            return mFrags.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo wraps any position onto the three titles, so position 4 shows the load
            // title; toUpperCase uses the default locale.
            return CONTENT[position % CONTENT.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }

    private void startExpansionCheck() {
        Intent intent = IntentConnections.checkExpansion(StickmanApp.sInstance);
        startActivity(intent);
    }

    private void launchExpansionDownloaderIfNeeded() {
    }

    private void launchTutorial() {
        mainFragment().doLoad(true);
    }

    /**
     * Starts a separate license check whose three outcomes are only logged; it is called on the
     * first launch of paid builds.
     */
    private void licenseWarmup() {
        Log.e("licenseWarmup", "LicensingFragment starting warm up check");
        LicensingFragment.createChecker().checkAccess(new LicenseCheckerCallback() {

            @Override
            public void allow(int reason) {
                Log.e("licenseWarmup", "LicensingFragment starting OK "+ reason);
            }

            @Override
            public void dontAllow(int reason) {
                Log.e("licenseWarmup", "LicensingFragment no: " + reason);
            }

            @Override
            public void applicationError(int errorCode) {
                Log.e("licenseWarmup", "LicensingFragment errorCode " + errorCode);
            }
        });
    }

    private class InventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            // Only the in-app product type is read; if the store reports it unsupported, the
            // callback returns without unlocking.
            Inventory.Product product = products.get("inapp");

            if (!product.supported) {
                Log.d(TAG, "cannot connect to GP");
                return;
            }

            // A purchased all SKU is checked first, with all_discounted as the fallback; either
            // one unlocks the all key and then calls postPrepare on the manifest.
            Purchase unlockAll = product.getPurchaseInState("all", Purchase.State.PURCHASED);
            if (unlockAll == null) {
                unlockAll = product.getPurchaseInState("all_discounted", Purchase.State.PURCHASED);
            }
            if (unlockAll != null) {
                Log.d(TAG, unlockAll.sku + ": purchased");

                DbUtils.unlock(StickmanApp.sInstance, "all");
                Manifest.getInstance().postPrepare();

            } else {
                Log.d(TAG, "no purchases found");
            }
        }
    }

    /**
     * The long-pressed view must carry its list position as an Integer tag. That position becomes
     * the group id of all three entries, and the item id picks the action: 0 open, 1 delete, 2
     * share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = (Integer) v.getTag();
        menu.add(position, 0, 0, getString(R.string.open));
        menu.add(position, 1, 0, getString(R.string.delete));
        menu.add(position, 2, 0, getString(R.string.share));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Maps the choice back through the saved page: long-pressing row 4 and picking delete
        // gives group 4 and item 1, so the scene named at position 4 is deleted. Every selection
        // reports handled, even an unknown item id.
        SavedFragment frag = (SavedFragment) mAdapter.mFrags.get(1);
        String name = frag.getNameByPosition(item.getGroupId());

        if (item.getItemId() == 0) {
            frag.openSceneByName(name);
        } else if (item.getItemId() == 1) {
            frag.deleteScene(name);
        } else if (item.getItemId() == 2) {
            frag.share(name);
        }
        return true;
    }

    /**
     * Does not call super, so the default saving of views and fragments is skipped and nothing is
     * added to outState.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onBackPressed() {
        // From any page but the first, back animates to the first page and is consumed; only from
        // the first page does it reach the default handling.
        if (mPager.getCurrentItem() != 0) {
            mPager.setCurrentItem(0, true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both may still be null: billing starts only on free builds, and the checker exists only
        // once silentlyVerify's block has run.
        if (mCheckout != null) {
            mCheckout.stop();
        }
        if (checker != null) {
            checker.destroy();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssetsReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Button rewardBtn = findViewById(R.id.landing_reward);
        // Layouts without a reward button skip the whole setup.
        if (rewardBtn == null) {
            return;
        }
        String rwId = Rewards.embeddedReward();
        // The button shows only when a rewarded ad is loaded and an embedded reward exists; the
        // check reruns on each resume, so visibility follows the current state.
        if (!InterstitialCallback.isRewardedLoaded() || rwId == null) {
            rewardBtn.setVisibility(View.GONE);
        } else {
            rewardBtn.setVisibility(View.VISIBLE);
            rewardBtn.setCompoundDrawables(null, null, null, Rewards.rewardThumb(rwId));
            // The listener keeps the reward id read during this resume.
            rewardBtn.setOnClickListener((v) -> {
                InterstitialCallback.showRewarded(this, rwId);
                Analytics2.event("reward_click");
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SceneManager.SceneLoadedEvent sceneLoadedEvent) {
        savedChooserFragment().onSceneLoaded(sceneLoadedEvent.autoplay);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Rewards.RewardedEvent event) {
        Analytics2.event("reward_rewarded");
        Rewards.showHelp(this);
    }

}
