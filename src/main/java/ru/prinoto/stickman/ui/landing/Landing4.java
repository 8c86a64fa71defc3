/*
 * Runs the start screen, where three tab buttons swap the make, saved and watch fragments in one
 * container. Start-up waits until embedded assets are ready. Readiness is known at once from the
 * app or arrives later through the "stickman.assets" local broadcast. Either way
 * onEmbeddedAssetsReady picks a path by build type, unlocking or license-checking where needed.
 * proceedApp then reloads saved items, handles the first launch and hides the splash. A second
 * receiver reloads the saved list on "action_saved". Context-menu calls are forwarded to the saved
 * fragment, and back returns to the make tab before leaving.
 */
package ru.prinoto.stickman.ui.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import checkout.app.PurchaseActivity3;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BitmapUtils;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.analytics2.Analytics2;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.DialogUtils;
import ru.prinoto.stickman.widgets.LicensingFragment;
import ru.prinoto.stickman.widgets.WatchFragment;

public class Landing4 extends BaseActivity implements View.OnClickListener {
    /**
     * Preference key holding the first-launch timestamp; a value of 0 or no value means the first
     * launch has not been redeemed yet.
     */
    public static final String PREF_FIRST_LAUNCH = "firstLaunch";
    private static final String TAG = "Landing4";
    private Button mWatch;
    private Button mMake;
    private Button mLoad;

    /**
     * Each fragment is created once and reused, so tab switches show the same instances, and
     * proceedApp can reach them even when they are not displayed.
     */
    private MakeFragment mMakeFragment = new MakeFragment();
    private SavedFragment mSavedFragment = new SavedFragment();
    private WatchFragment mWatchFragment = new WatchFragment();

    /**
     * Only created while the app is locked, which is why onDestroy checks it for null.
     */
    private PurchaseRestore mPurchaseRestore;

    private BroadcastReceiver mAssetsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast without an error extra continues start-up; after an error the
            // splash stays visible.
            if (TextUtils.isEmpty(intent.getStringExtra("error"))) {
                onEmbeddedAssetsReady();
            }
        }
    };

    /**
     * Reloads the saved list whenever a save is broadcast, whichever tab is showing.
     */
    private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSavedFragment.reload();
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.landing4);

        AdsUtils.onInterstitialShown(false);

        mWatch = findViewById(R.id.landing_watch);
        mMake = findViewById(R.id.landing_make);
        mLoad = findViewById(R.id.landing_load);

        mWatch.setOnClickListener(this);
        mLoad.setOnClickListener(this);
        mMake.setOnClickListener(this);

        // Selecting the make tab through the click handler gives the same highlight and fragment
        // swap as a user tap, so the screen opens on that tab.
        mMake.performClick();


        // Assets may still be unpacking: show the splash and continue when the broadcast arrives.
        // The receiver is registered before the check, so a broadcast sent meanwhile is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAssetsReceiver,
                new IntentFilter("stickman.assets"));
        if (!StickmanApp.sInstance.assetsAreReady()) {
            showSplashScreen();
        } else {
            // The assets are already ready, so the receiver is dropped again and start-up
            // continues directly.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssetsReceiver);
            onEmbeddedAssetsReady();
        }

        // Registered and later unregistered on the application context, matching the call in
        // onDestroy.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mMsgReceiver,
                new IntentFilter("action_saved"));

        // The background is rasterized at two thirds of the screen height; a 1920-pixel screen
        // gives 1280.
        Bitmap bg = BitmapUtils.rasterizeSvgFromAssets("bg_main.svg", 100, (int) (ScrProps.screenHeight / 1.5f), 0);
        Glide.with(this).load(bg).into((ImageView) findViewById(R.id.landing4_bg));

        // A purchase restore is only attempted while the app is still locked.
        if (!DbUtils.isUnlocked()) {
            mPurchaseRestore = new PurchaseRestore();
            mPurchaseRestore.initBilling(this);
        }

        Analytics2.dailyPing();
    }

    private void showPrivacyDialogIfNeeded() {
        if (StickmanApp.sInstance.shouldAskCrashReporting()) {
            DialogUtils.showPrivacyDialog(this);
        }
    }

    private void showSplashScreen() {
        findViewById(R.id.landing4_loading).setVisibility(View.VISIBLE);
        // The paid Google Play build shows the full artwork; the image height is a third of the
        // screen.
        Bitmap dino = BitmapUtils.rasterizeSvgFromAssets(
                BuildType.isGPlayPaid() ? "dino2_full.svg" : "dino2.svg",
                100,
                ScrProps.screenHeight / 3, 0);
        // dontTransform stops Glide from applying a transformation such as scaling to the already
        // sized bitmap.
        Glide.with(this).load(dino).apply(new RequestOptions().dontTransform()).into((ImageView) findViewById(R.id.dino_crisp));
    }

    /**
     * Free builds go straight on, paid Google Play builds pass a license check first, and Amazon
     * builds are unlocked and then go on. A build matching none of these neither proceeds nor
     * hides the splash.
     */
    private void onEmbeddedAssetsReady() {
        if (BuildType.isGplayFree()) {
            proceedApp();
        } else if (BuildType.isGPlayPaid()) {
            initGplayLicenseCheck();
        } else if (BuildType.isAmazon()) {
            PurchaseActivity3.doUnlock(this);
            proceedApp();
        }
    }

    /**
     * True until redeemFirstLaunch has stored a non-zero timestamp.
     */
    private boolean isFirstLaunch() {
        return PreferenceManager.getDefaultSharedPreferences(this).
                getLong(PREF_FIRST_LAUNCH, 0) == 0;
    }

    private void redeemFirstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(this).
                edit().
                putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis()).
                apply();
    }

    /**
     * The UI part runs through runOnUiThread, so it executes on the main thread whichever thread
     * calls proceedApp, including a licensing callback.
     */
    private void proceedApp() {
        mSavedFragment.reload();
        runOnUiThread(() -> {
            // On the first launch, the timestamp is stored before the intro tutorial is loaded, so
            // the intro runs only once; MakeFragment opens the editor when the scene arrives.
            // Later launches may show the privacy dialog instead.
            if (isFirstLaunch()) {
                redeemFirstLaunch();
                AdsUtils.grantGrace();
                mMakeFragment.doLoad(true);
            } else {
                showPrivacyDialogIfNeeded();
            }
            findViewById(R.id.landing4_loading).setVisibility(View.GONE);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // instance state is intentionally not saved
    }

    @Override
    public void onClick(View v) {
        // Every button loses its highlight first, and then only the tapped one gets the orange
        // background.
        mWatch.setBackground(null);
        mMake.setBackground(null);
        mLoad.setBackground(null);

        switch (v.getId()) {
            case R.id.landing_watch:
                mWatch.setBackgroundResource(R.drawable.orange_btn);
                // commitAllowingStateLoss avoids the exception a plain commit throws after the
                // state has been saved, for example when performClick runs late from
                // onBackPressed.
                getSupportFragmentManager().
                        beginTransaction().
                        replace(R.id.landing4_container, mWatchFragment, "watch").
                        commitAllowingStateLoss();
                break;
            case R.id.landing_load:
                mLoad.setBackgroundResource(R.drawable.orange_btn);
                getSupportFragmentManager().
                        beginTransaction().
                        replace(R.id.landing4_container, mSavedFragment).
                        commitAllowingStateLoss();
                break;
            case R.id.landing_make:
                mMake.setBackgroundResource(R.drawable.orange_btn);
                getSupportFragmentManager().
                        beginTransaction().
                        replace(R.id.landing4_container, mMakeFragment).
                        commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The clicked view's tag must hold an Integer, which is handed on to the saved fragment
        // with the menu.
        mSavedFragment.onCreateContextMenu(menu, (Integer) v.getTag());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return mSavedFragment.onContextItemSelected(item);
    }

    /**
     * Receives scene-loaded events on the main thread and does nothing with them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SceneManager.SceneLoadedEvent event) {
    }


    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the make tab; from any other tab it switches to the
        // make tab first.
        if (getSupportFragmentManager().findFragmentById(R.id.landing4_container) == mMakeFragment) {
            super.onBackPressed();
        } else {
            mMake.performClick();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPurchaseRestore != null) {
            mPurchaseRestore.stop();
        }
        // Unregistering the assets receiver again is harmless when onCreate already removed it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssetsReceiver);
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mMsgReceiver);
    }



    private void initGplayLicenseCheck() {
        LicensingFragment licensingFragment = new LicensingFragment();
        // A passing quick check unlocks at once. Otherwise the licensing dialog is shown, and only
        // its success callback unlocks and continues. On failure, only an error is logged, so the
        // splash stays up.
        if (licensingFragment.quickCheck()) {
            PurchaseActivity3.doUnlock(this);
            proceedApp();
        } else {
            licensingFragment.mUnlockCallback = new LicensingFragment.OnLicenseChecked() {
                @Override
                public void onSuccess() {
                    PurchaseActivity3.doUnlock(Landing4.this);
                    proceedApp();
                }

                @Override
                public void onFail(String reason) {
                    Log.e(TAG, "License check error");
                }
            };
            // Uses the framework fragment manager, not the support manager that the tabs use.
            licensingFragment.show(getFragmentManager(), "licensing");
        }
    }
}
