/*
 * Shows the export dialog whose buttons write the current scene out as a video or GIF, or start a
 * YouTube upload. Each button stores its destination in mShareData, asks for the runtime
 * permissions it needs through EasyPermissions, and on grant either builds a conversion intent
 * from SceneManager and starts it as a service, or starts a YoutubeProcessor. The processor's
 * authorization outcome arrives as EventBus events, which are delivered only between onStart and
 * onStop. A successful token lets the processor continue into processVideo, so a YouTube upload
 * goes through the same video conversion with the YouTube destination in the bundle.
 */
package ru.prinoto.stickman.share;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.share.events.FailedAuthEvent;
import ru.prinoto.stickman.share.events.SuccessfulAuthEvent;
import ru.prinoto.stickman.utils.Constants;
import ru.prinoto.stickman.utils.Crash;

public class ShareFragment extends DialogFragment implements View.OnClickListener, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    private static final String TAG = "ShareFragment";

    /**
     * Collects the chosen destination and whatever the YouTube processor adds to it; only
     * processVideo passes it on, as the share_data extra of the conversion intent.
     */
    private Bundle mShareData = new Bundle();

    /**
     * Destination values stored under ShareService.SHARE_DESTINATION; ShareService treats a
     * missing or empty value as SDCARD.
     */
    public final static String GIF = "gif";
    public final static String YOUTUBE = "youtube";
    public final static String SDCARD = "sdcard";

    public static final Uri CREATE_CHANNEL_URI = Uri.parse("https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252Fm.youtube.com%252Fcreate_channel");

    private View mRoot;

    private Button mExportGif;
    private Button mExportVideo;
    private Button mYt;

    private ProgressDialog mPd;

    /**
     * Each button has its own request code, so onPermissionsGranted can resume the export that
     * asked for permission.
     */
    private static final int REQUEST_PERMISSION_VIDEO = 87;
    private static final int REQUEST_PERMISSION_GIF = 88;
    private static final int REQUEST_PERMISSION_YOUTUBE = 89;

    private static final String[] mStoragePermission =
        {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * YouTube export needs account access as well as storage, so its button requests both at once.
     */
    private static final String[] mYTPermissions =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mRoot because onViewCreated looks the buttons up from it rather than from the
        // view it is given.
        mRoot = inflater.inflate(R.layout.post_shoot_frag, null);
        return mRoot;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.export));
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        mExportVideo = (Button) mRoot.findViewById(R.id.post_prod_video);
        mExportGif = (Button) mRoot.findViewById(R.id.post_prod_gif);
        mYt = (Button) mRoot.findViewById(R.id.post_prod_yt);

        mExportVideo.setOnClickListener(this);
        mExportGif.setOnClickListener(this);

        // The YouTube button gets a listener only when Play Services report SUCCESS; otherwise
        // tapping it does nothing.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(StickmanApp.sInstance) == ConnectionResult.SUCCESS) {
            mYt.setOnClickListener(this);
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (!Constants.USE_FEATURE_SHARE) {
            mYt.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so auth events posted while the dialog is stopped are
        // not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread; once the fragment is detached it does nothing, otherwise it closes
     * the progress dialog and hands the failed token request to the processor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FailedAuthEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (mPd != null) {
            mPd.dismiss();
        }
        if (mYTProcessor != null) {
            mYTProcessor.onAuthException(this, event.exception, event.token);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SuccessfulAuthEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (mPd != null) {
            mPd.dismiss();
        }
        if (mYTProcessor != null) {
            // The callback lets the processor continue into processVideo with mShareData; the
            // reference is cleared so a later event cannot run the same processor again.
            mYTProcessor.onTokenReceived(getActivity(), event.token, mShareData, () -> processVideo());
            mYTProcessor = null;
        }
    }

    private YoutubeProcessor mYTProcessor;

    /**
     * When Play Services are unusable it returns before any progress dialog is shown; otherwise
     * the dialog stays up until one of the auth events dismisses it.
     */
    private void processYoutube() {
        if (!YoutubeProcessor.checkGPSAvailable(getActivity())) {
            return;
        }
        mPd = new ProgressDialog(getActivity());
        mPd.show();
        mYTProcessor = YoutubeProcessor.make(this);
        if (mYTProcessor != null) {
            mYTProcessor.launch();
        }
    }

    @Override
    public void onClick(View v) {
        // The destination is written before the permission check, so if a request is needed, the
        // later grant callback still finds it in mShareData.
        if (v.getId() == R.id.post_prod_video) {
            mShareData.putString(ShareService.SHARE_DESTINATION, SDCARD);
            if (requirePermission(mStoragePermission, REQUEST_PERMISSION_VIDEO)) {
                processVideo();
            }
        } else if (v.getId() == R.id.post_prod_yt) {
            Analytics2.event("youtube_share_clicked", true);
            mShareData.putString(ShareService.SHARE_DESTINATION, YOUTUBE);
            if (requirePermission(mYTPermissions, REQUEST_PERMISSION_YOUTUBE)) {
                processYoutube();
            }
        } else if (v.getId() == R.id.post_prod_gif) {
            mShareData.putString(ShareService.SHARE_DESTINATION, GIF);
            if (requirePermission(mStoragePermission, REQUEST_PERMISSION_GIF)) {
                processGif();
            }
        }
    }

    /**
     * Returns true only when every permission is already held; otherwise it starts the request
     * with a rationale and returns false, and the export resumes in onPermissionsGranted under the
     * same request code.
     */
    private boolean requirePermission(String[] perms, int requestCode) {
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    getString(com.zalivka.commons.R.string.rationale_ask),
                    requestCode,
                    perms);
            return false;
        }
    }

    /**
     * Unlike processVideo, the GIF intent carries no share_data bundle.
     */
    private void processGif() {
        Intent convertIntent;

        try {
            // Any failure while preparing is reported, shown as a short error toast, and nothing
            // is started.
            convertIntent = SceneManager.prepareForConverting();
        } catch (Exception e) {
            e.printStackTrace();
            Crash.report(e);
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        convertIntent.putExtra("format", "format_gif");

        if (getActivity() != null) {
            getActivity().startService(convertIntent);
        }

        // The hint names the output from the intent's name extra, e.g. a name of walk gives
        // walk.gif.
        String destName = convertIntent.getStringExtra("name") + ".gif";

        // Pressing OK in the hint also closes this export dialog.
        showVideoHint(getActivity(), (dialog, which) -> dismiss(), destName);
    }

    private void processVideo() {

        Intent convertIntent;

        try {
            convertIntent = SceneManager.prepareForConverting();
        } catch (Exception e) {
            e.printStackTrace();
            Crash.report(e);
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        convertIntent.putExtra("format", "format_video");
        // The bundle is what lets ShareService choose between a local notification and a YouTube
        // upload.
        convertIntent.putExtra("share_data", mShareData);

        if (getActivity() != null) {
            getActivity().startService(convertIntent);
        }

        String destName = convertIntent.getStringExtra("name") + ".mp4";

        showVideoHint(getActivity(), (dialog, which) -> dismiss(), destName);
    }

    /**
     * The storage line is added only when external storage is mounted, and the file name only when
     * it is non-empty, e.g. walk.mp4 appends " (walk.mp4)" to the message.
     */
    public static void showVideoHint(Activity activity, DialogInterface.OnClickListener clickCallback, String destName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.video_can_be_long_title);
        String msg = activity.getString(R.string.video_can_be_long);
        boolean exportToSdcard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (exportToSdcard) {
            // The localized string takes the folder name as its format argument.
            msg = msg + String.format("\n" + activity.getString(R.string.video_can_be_long_sd), "Movies");
            if (!TextUtils.isEmpty(destName)) {
                msg = msg + String.format(" (%1$s)", destName);
            }
        }
        builder.setMessage(msg);
        ImageView iv = new ImageView(activity);
        iv.setImageResource(R.drawable.notif_example);
        iv.setPadding(0, 0, 0, 15);
        builder.setView(iv);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (clickCallback != null) {
                clickCallback.onClick(dialog, which);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode);
        // Any cancelled or failed result closes the whole export dialog, whatever the request
        // code.
        if (resultCode != Activity.RESULT_OK) {
            this.dismiss();
            return;
        }
        switch (requestCode) {
            // account picker result
            case 995:
                if (data != null && data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // The picked account is stored under account_name in the share preferences
                    // before the YouTube flow restarts; a result without extras is ignored.
                    prefs().edit().putString("account_name", accountName).apply();
                    processYoutube();
                }
                break;
            // retry after the user resolved an authorization or Play Services problem
            case 993:
            case 994:
                processYoutube();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwarding to EasyPermissions turns the raw result into onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Permissions are checked again because this callback can fire when only some were
        // granted; YouTube proceeds only when storage and accounts are both held.
        switch (requestCode) {
            case REQUEST_PERMISSION_GIF:
                if (EasyPermissions.hasPermissions(getContext(), mStoragePermission)) {
                    processGif();
                }
                break;
            case REQUEST_PERMISSION_VIDEO:
                if (EasyPermissions.hasPermissions(getContext(), mStoragePermission)) {
                    processVideo();
                }
                break;
            case REQUEST_PERMISSION_YOUTUBE:
                if (EasyPermissions.hasPermissions(getContext(), mYTPermissions)) {
                    processYoutube();
                }
                break;
        }
    }

    /**
     * Shows each denied permission on its own line in a short toast; the pending export is not
     * started.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "SOME PERMISSIONS DENIED");
        StringBuilder builder = new StringBuilder();
        builder.append("Permission denied: ");
        for (String s : perms) {
            builder.append(s);
            builder.append("\n");
        }
        Toast.makeText(getContext(), builder, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveInstanceState(Bundle saveBundle) {
        // Workaround for bug 19917
        saveBundle.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(saveBundle);
    }

    /**
     * Package-visible access to the private share preferences file, where the picked account name
     * is kept.
     */
    static SharedPreferences prefs() {
        return StickmanApp.sInstance.getSharedPreferences("share", Context.MODE_PRIVATE);
    }
}
