package checkout.app;

import android.app.Activity;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

/**
 * The purchase screen. Here only what the landing screens call: doUnlock.
 */
public class PurchaseActivity3 extends Activity {

    /**
     * Records the unlock of everything ("all") and lets the catalogue drop its locks.
     */
    public static void doUnlock(Activity activity) {
        DbUtils.unlock(activity, "all");
        Manifest.getInstance().postPrepare();
    }
}
