package licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play licence library's checker (the licence server cannot be had here). It
 * always refuses: every check answers "not licensed", and no answer is cached as allowed.
 */
public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, String publicKey) {
    }

    /**
     * The last answer the server gave, as the library keeps it; here there never was a yes.
     */
    public boolean allowAccess() {
        return false;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        mHandler.post(() -> callback.dontAllow(NOT_LICENSED));
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
