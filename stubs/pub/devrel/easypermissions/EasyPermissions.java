// Stand-in for EasyPermissions (pub.devrel:easypermissions; Maven Central serves only the androidx-based
// 3.0.0, which cannot host the support-library and platform fragments used here). A small working
// replacement: real permission checks and requests, results dispatched to the callbacks.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * The host is an Activity, a platform Fragment or a support Fragment; its onRequestPermissionsResult
     * gets the answer. The rationale is shown first when the system says the user should see one.
     */
    public static void requestPermissions(Object host, String rationale, int requestCode, String... perms) {
        Activity activity = host instanceof Activity ? (Activity) host
                : host instanceof android.app.Fragment ? ((android.app.Fragment) host).getActivity()
                : ((android.support.v4.app.Fragment) host).getActivity();
        Runnable request = () -> {
            if (host instanceof android.app.Fragment)
                ((android.app.Fragment) host).requestPermissions(perms, requestCode);
            else if (host instanceof android.support.v4.app.Fragment)
                ((android.support.v4.app.Fragment) host).requestPermissions(perms, requestCode);
            else
                ActivityCompat.requestPermissions(activity, perms, requestCode);
        };
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                new AlertDialog.Builder(activity).setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, (d, w) -> request.run())
                        .setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
        }
        request.run();
    }

    /**
     * Tells each receiver which permissions were granted and which denied; when all were granted, its
     * methods annotated with this request code are called.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                if (!denied.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
            if (denied.isEmpty() && !granted.isEmpty()) {
                for (Method m : receiver.getClass().getDeclaredMethods()) {
                    AfterPermissionGranted ann = m.getAnnotation(AfterPermissionGranted.class);
                    if (ann != null && ann.value() == requestCode) {
                        try {
                            m.setAccessible(true);
                            m.invoke(receiver);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }
}
