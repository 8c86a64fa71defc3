/*
 * Screen that collects items in a SlotsFragment loaded from an export directory on external
 * storage, plus a pack name, version code and poster image, and builds a pack file from them. A
 * tap builds a plain pack and a long tap first asks for a key. savePack validates on the UI
 * thread, then runs doSavePack on a one-off background thread and posts the result as a
 * SavedPackEvent through EventBus. The event is handled on the main thread only while the activity
 * is registered between onResume and onPause. A plain pack leads to an offer to open it in the
 * app's entry activity, and a keyed pack leads to a dialog showing the returned password.
 */
package ru.prinoto.stickman.editor2.pack;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalivka.commons.utils.BitmapUtils;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.DevTools;
import com.zalivka.fingerpaint.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.skeleton.SlotsFragment;

/**
 * Выбор вещей для создания пака
 *
 * созвать SlotsFragment,
 * поле SysName |str. validated
 * поле Version |int
 */
public class CreatePackActivity extends BaseActivity {

    /**
     * Path relative to the external storage root; it is also shown as a label and used to build
     * mInitDir.
     */
    public static final String SD_DIR = "AnimatingTouch/exported_items";

    /**
     * Created with the activity and configured in the constructor and in onCreate before it is
     * attached.
     */
    private SlotsFragment mSlotsFragment = new SlotsFragment();

    private static final String TAG = "createpack";

    private static final int REQUEST_PHOTO = 42;

    private RecyclerView mItemsList;
    private EditText mName;
    private EditText mVersion;

    private ImageView mPickLogo;
    private Bitmap mLogoBitmap;

    private Button mDoCreate;
    private Button mLoad;

    private TextView mSD;

    private Pattern mNamePattern;

    private File mInitDir;

    public CreatePackActivity() {
        super();
        mSlotsFragment.PREF_SLOTS_CONFIG = "slots_pack_creator";
        // Two groups of lowercase Latin letters joined by a single dot: "lala.test" matches, while
        // "Lala.test", "lala", "a.b.c" and "lala.test1" do not.
        mNamePattern = Pattern.compile("^[a-z]+\\.[a-z]+$");
        mInitDir = new File(Environment.getExternalStorageDirectory(), SD_DIR);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.pack_creator1);

        mName = (EditText) findViewById(R.id.pack_creator_name);
        mVersion = (EditText) findViewById(R.id.pack_creator_version);
        mPickLogo = (ImageView)findViewById(R.id.pack_creator_logo);
        mDoCreate = (Button) findViewById(R.id.pack_creator_apply);
        mLoad = (Button)findViewById(R.id.pack_creator_load);
        mSD = (TextView)findViewById(R.id.pack_creator_sd);

        mPickLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromAlbums();
            }
        });

        mLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadFromSD();
            }
        });

        mSD.setText(SD_DIR);

        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whole-input match, used only for live colouring; typing is never blocked, and
                // validate repeats the check before saving.
                Matcher m = mNamePattern.matcher(s);
                if (m.matches()) {
                    mName.setTextColor(Color.WHITE);
                } else {
                    mName.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mDoCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null key requests a plain pack.
                savePack(null);
            }
        });

        mDoCreate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(CreatePackActivity.this);
                final EditText et = new EditText(CreatePackActivity.this);
                et.setHint("Paste the key here, it looks like aee5bcdc15f1c065");
                builder.setView(et);
                builder.setTitle("Creating password-protected pack");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String key = et.getText().toString().trim();
                        Log.d(TAG, "key entered");
                        // A key that is blank after trimming builds nothing.
                        if (!TextUtils.isEmpty(key)) {
                            savePack(key);
                            dialog.dismiss();
                        }
                    }
                });
                builder.create().show();
                return true;
            }
        });

        // The fragment is configured before it is added to the layout, in place of the one a
        // recreated activity brings back.
        mSlotsFragment.mForceAddSlot = true;
        mSlotsFragment.setup(mInitDir, null, null, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.pack_creator_list_cont, mSlotsFragment).commit();

        // load from SD initially
        reloadFromSD();

    }

    private void savePack(final String password) {
        // Input is checked on the UI thread before any background work starts; each failed check
        // shows its own toast as well.
        if (validate()) {
            final CreatePackActivity activity = CreatePackActivity.this;
            // A new executor per save; shutdown right after execute lets the queued build finish
            // and then releases the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    Pair<File, String> result = doSavePack(password);
                    // The result goes through EventBus because the dialogs that follow must be
                    // shown on the main thread.
                    EventBus.getDefault().post(new SavedPackEvent(result.first, result.second));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors during the build come back to the UI thread as a toast.
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show());
                }
            });
            executor.shutdown();
        } else {
            Toast.makeText(this, "Check input", Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SavedPackEvent event) {
        File f = event.file;
        // A null or vanished output file counts as a failed build.
        if (f == null || !f.exists()) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        // TextUtils.isEmpty treats both null and "" as no password, so the install offer appears
        // for a plain pack.
        if (TextUtils.isEmpty(event.password)) {
            showPackInstallDialog(event.file);
        } else {
            showPassword(event.password);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so a SavedPackEvent posted while
        // paused reaches no subscriber here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void reloadFromSD() {
        // If the directory is missing or is a plain file, the slots are left as they are.
        if (!mInitDir.exists() || !mInitDir.isDirectory()) {
            Toast.makeText(this, "No " + SD_DIR, Toast.LENGTH_LONG).show();
            return;
        }
        mSlotsFragment.makeSlotsFromInitDir();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The poster is kept in a field and applied again when the activity restarts, for example
        // after returning from the picker.
        if (mLogoBitmap != null) {
            mPickLogo.setImageBitmap(mLogoBitmap);
        }
    }

    private void pickFromAlbums() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or an empty result keeps the previous poster.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null &&
                data.getData() != null) {
            // Loaded through BitmapUtils with a 400 by 400 target size.
            Bitmap newStamp = BitmapUtils.getReasonableBitmap(data.getData(),
                    400, 400, null);
            mPickLogo.setImageBitmap(newStamp);
            mLogoBitmap = newStamp;
        }
    }

    /**
     * Checks the version code, the pack name and the poster.
     */
    private boolean validate() {
        try {
            // For example, "7" passes, while "0" and "-3" fail the range check and "", "abc" or
            // "99999999999" throw NumberFormatException.
            int version = Integer.parseInt(mVersion.getText().toString());
            if (version < 1) {
                Toast.makeText(this, "Illegal version code", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this, "Illegal version code", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!mNamePattern.matcher(mName.getText()).matches()) {
            Toast.makeText(this, "Illegal pack name. Should be in format \"lala.test\"",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // A poster is required; it becomes the pack logo in doSavePack.
        if (mLogoBitmap == null) {
            Toast.makeText(this, "Poster is missing", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * @return the built pack file and its password
     * @throws Exception if failed
     */
    private Pair<File, String> doSavePack(String key) throws Exception {
        // The human-readable name is simply the system name.
        PackMeta meta = new PackMeta();
        meta.mAuthor = "<author>";
        meta.mSysName = mName.getText().toString();
        meta.mHumanName = meta.mSysName;
        // Parsed again here; validate already checked this text before the build thread started.
        meta.version = Integer.parseInt(mVersion.getText().toString());

        // Output goes to a "PACK" directory under the external storage root, and the builder
        // returns the file together with its password.
        File out = new File(Environment.getExternalStorageDirectory(), "PACK");
        PackBuilder builder = new PackBuilder(out);
        builder.addItems(mSlotsFragment.getAllFiles());
        builder.setMeta(meta);
        builder.setLogo(mLogoBitmap);
        // The key is null for a plain tap.
        builder.setKey(key);
        return builder.build();
    }

    private void showPassword(String password) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText et = new EditText(this);
        // Shown in an EditText so the user can select and copy it.
        et.setText(password);
        builder.setView(et);
        builder.setTitle(R.string.pack_password_long);
        builder.setIcon(android.R.drawable.star_on);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void showPackInstallDialog(File file) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The displayed file name is rebuilt from the current name field, not taken from the
        // returned file.
        builder.setMessage(String.format(Locale.getDefault(), "Pack %s is ready. Install it?",
                mName.getText().toString() + ".atp"));
        final CreatePackActivity currentActivity = CreatePackActivity.this;
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            try {
                Intent i = new Intent();
                // FileProvider.getUriForFile throws IllegalArgumentException unless the chosen
                // authority is declared for this file's location; the authority depends on the
                // build type.
                i.setData(FileProvider.getUriForFile(currentActivity, BuildType.isGPlayPaid() ?
                        "com.zalivka.animatioo.paid.fileprovider" : "com.zalivka.animatioo.fileprovider", file));
                // Lets the receiving activity read the content URI without storage permission.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // An explicit component in this app's own package, with no action set.
                i.setClassName(currentActivity.getPackageName(), "ru.prinoto.stickman.EntryActivity");
                currentActivity.startActivity(i);
                dialog.dismiss();
                // This screen closes once the pack has been handed off.
                currentActivity.finish();
            } catch (final Exception e) {
                e.printStackTrace();
                // Any failure here sends the stack trace through DevTools and shows a toast, and
                // the activity stays open.
                DevTools.sendStacktrace(currentActivity, e);
                Toast.makeText(currentActivity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Intent i = new Intent();
        // The view's tag must be non-null; it carries the item name to onContextItemSelected
        // through the menu item's Intent.
        i.putExtra("name", v.getTag().toString()); // procede all the work in onContextItemSelected()
        // Only a delete entry is added to the menu.
        menu.add(0, SlotsFragment.ACTION_DELETE, 0, getString(R.string.delete)).setIntent(i);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads back the name stored in onCreateContextMenu.
        String name = item.getIntent().getStringExtra("name");
        switch (item.getItemId()) {
            case SlotsFragment.ACTION_DELETE:
                mSlotsFragment.delete(name);
                break;
            case SlotsFragment.ACTION_RENAME:
                mSlotsFragment.rename(name);
                break;
        }

        // Returns true for every item, so the selection is always consumed here.
        return true;
    }

    /**
     * Carries the build result from the background thread to onMessageEvent; the password may be
     * null for a plain pack.
     */
    private static class SavedPackEvent {
        File file;
        String password;

        SavedPackEvent(File file, String password) {
            this.file = file;
            this.password = password;
        }
    }
}
