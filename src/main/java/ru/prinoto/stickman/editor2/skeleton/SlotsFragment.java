/*
 * Shows a dialog grid of numbered save slots backed by .ati files in one directory, used either to
 * pick an item to open (read mode) or to pick a slot to save into. The slot layout lives in the
 * inner adapter's mSlots list. It is persisted to default SharedPreferences as a JSON string
 * array. Each update rebuilds it from that array, or from a directory scan when nothing is stored,
 * and then puts the "+" add entry at index 0. setup must supply the directory and listener before
 * any slots appear, because the adapter does nothing while mInitDir is null. Copy, delete and
 * share act on files in that directory and write slot changes back through onSlotChanged, while
 * adding slots needs the unlocked purchase state.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.CommonDialog;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.StaticContextHolder;
import com.zalivka.commons.utils.Stuff;
import com.zalivka.commons.utils.analytics2.Analytics2;
import com.zalivka.fingerpaint.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.images.TimestampSignature;

public class SlotsFragment extends DialogFragment {

    private static final String TAG = "SlotsFragment";

    public static final int ACTION_DELETE = 0;
    public static final int ACTION_COPY = 1;
    public static final int ACTION_SHARE = 2;
    public static final int ACTION_RENAME = 3;

    private static final int FREE_SLOTS_NUMBER = 4;
    /**
     * Preference key for the layout written by slotsToString: each entry is "index:fileName", with
     * "-" for an empty slot, and the indexes do not count the "+" entry.
     */
    public String PREF_SLOTS_CONFIG = "slots_config"; // JSON array of "slot num:file name" entries

    private File mInitDir;
    private File mInitRODir;
    private RecyclerView mGrid;

    private OnSlotClickListener mCallback; // on slot or file item click
    SlotsAdapter mAdapter = new SlotsAdapter();

    /**
     * True when opening items: empty slots are disabled and each item's more button is shown.
     * False when saving into slots.
     */
    private boolean mReadMode;
    /**
     * Refreshed from the purchases interface. It gates adding slots and picks the locked or
     * unlocked plus icon.
     */
    private boolean mUnlocked = true;

    // shows the add-slot button even in read mode
    public boolean mForceAddSlot = false;

    /**
     * @param readMode true if we are opening model, false when save model to slots
     */
    public static SlotsFragment instance(boolean readMode) {
        // The mode travels in the arguments bundle so it survives fragment re-creation, and
        // onCreate reads it back.
        SlotsFragment s = new SlotsFragment();
        Bundle args = new Bundle();
        args.putBoolean("mode", readMode);
        s.setArguments(args);
        return s;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-reads the unlock flag first. When unlocked this also rebuilds the adapter, which
        // returns at once until setup has given a directory.
        updatePurchasesState();

        Bundle args = getArguments();
        // Missing arguments fall back to read mode, and setup can still override the mode later.
        mReadMode = args == null || args.getBoolean("mode", true); //default
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.slots_save_dialog, null);
    }

    /**
     * Positions passed to these callbacks are adapter positions, which count the "+" entry at 0,
     * so the first real slot is position 1. pckName carries the slot's file name.
     */
    public static interface OnSlotClickListener {
        void onItemClick(int posOfSlot, String author, String pckName);

        void onSlotClick(int slotNum);

        void onItemLongClick(int posOfSlot, String author, String pckName);

        void onSlotLongClick(int slotNum);
    }

    @Override
    public void onViewCreated(final View view, Bundle b) {
        // The grid is created in code and added to rv_container, filling it.
        mGrid = new RecyclerView(getActivity());
        mGrid.setAdapter(mAdapter);

        boolean isTablet = EnvUtils.isTablet();

        GridLayoutManager layoutMgr = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        if (isTablet) {
            layoutMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mAdapter.getItemViewType(position) == SlotsAdapter.TYPE_ADD ? 1 : 1;
                }
            });
        }
        mGrid.setLayoutManager(layoutMgr);

        ((FrameLayout) view.findViewById(R.id.rv_container)).
                addView(mGrid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Records the dialog's measured width once, before the first draw, so onBindViewHolder can
        // size rows to it. Returning false skips that one draw pass, and the listener removes
        // itself so it runs only once.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mDialogWidth = view.getWidth();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(R.string.choose_slot);
        return d;
    }

    /**
     * Must run before slots can show. It sets the slot directory, the optional read-only directory
     * used to preserve deleted items that are still in use, the listener and the mode. Then it
     * rebuilds the adapter from preferences or from the directory.
     */
    public void setup(File initDir, @Nullable File initRODir, OnSlotClickListener callback, boolean readMode) {
        mCallback = callback;
        mInitDir = initDir;
        mInitRODir = initRODir;
        mReadMode = readMode;

        if (mAdapter != null) {
            mAdapter.update();
        }
    }

    public void update() {
        mAdapter.update();
    }

    /**
     * index is a position in mSlots that counts "+" at 0, and an empty fileName marks the slot
     * empty. The change is saved at once, then the scene refreshes its custom items in case a
     * shown item was edited.
     */
    public void onSlotChanged(int index, String fileName) {
        mAdapter.mSlots.set(index, fileName);
        mAdapter.commitSlotsConfig();
        mAdapter.notifyDataSetChanged();

        // if some item was edited
        if (Stuff.sSceneInterface != null) {
            Stuff.sSceneInterface.updateCustomItems();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the purchase screen, started with request code 0, lands here. The unlock
        // state is re-read whatever the request or result code.
        updatePurchasesState();
    }

    /**
     * Does nothing when no purchases interface is registered. An unlocked result triggers a full
     * rebuild so the rows are bound again.
     */
    public void updatePurchasesState() {
        if (Stuff.sPurchasesInterface != null) {
            mUnlocked = Stuff.sPurchasesInterface.isUnlocked("");

            if (mUnlocked) {
                update();
            }
        }
    }

    /**
     * Dialog width in pixels, captured on the first pre-draw. It stays 0 until then, and rows use
     * MATCH_PARENT while it is 0.
     */
    int mDialogWidth = 0;

    /**
     * If storage permission is missing this only requests it and returns. After a grant,
     * EasyPermissions runs perform instead, so the user has to share again.
     */
    public void share(String fileName) {
        if (wasPermissionGranted()) {
            try {
                doShare(fileName);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void doShare(String fileName) throws Exception {
        // The item is copied into the external util directory first so FileProvider can expose it.
        // The authority differs for the paid Google Play build and has to match a provider
        // declared for the app.
        final File src = new File(mInitDir, fileName);
        final File tmpDst = new File(AppStatic.EXTERNAL_UTIL_DIR, fileName);
        UnitDrawingScene.copyItem(src, tmpDst, true, null);



        Uri uri = FileProvider.getUriForFile(getActivity(),
                BuildType.isGPlayPaid() ? "com.zalivka.animatioo.paid.fileprovider" : "com.zalivka.animatioo.fileprovider",
                tmpDst);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The copied item is offered to other apps as application/zip through the system chooser.
        shareIntent.setType("application/zip");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));

    }

    public void rename(String fileName) {

    }

    /**
     * Deletes the file and clears its slot. A missing file is only logged, and the slots stay
     * unchanged.
     */
    public void delete(String fileName) {
        File file = new File(mInitDir, fileName);
        if (!file.exists()) {
            Log.d(TAG, "no such file: " + fileName);
            return;
        }

        // If the file we are going to delete is currently used,
        // copy it to the read-only dir to keep its state

        UnitMeta unitMeta = CustomUnitIO.loadMeta(file.getAbsolutePath());

        // The in-use key is "@:" plus the meta name, or the file name without ".ati" when the name
        // is empty. For example, "hero.ati" with no name gives "@:hero".
        String pckName = "@:" + (TextUtils.isEmpty(unitMeta.name) ? fileName.replace(".ati", "") : unitMeta.name);
        Log.w(TAG, "Deleting " + pckName);


        boolean inUse = Stuff.sSceneInterface != null ? Stuff.sSceneInterface.isItemInUse(pckName) : false;
        // When the scene still uses the item and a read-only directory was given, a copy is kept
        // there first. If that copy fails, the delete is abandoned so the item is not lost.
        if (inUse && mInitRODir != null) {
            Log.w(TAG, "Item " + pckName + " is in use");
            try {
                FileUtils.copyFile(new File(mInitDir, fileName), new File(mInitRODir, fileName), true);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        file.delete();
        // indexOf finds the first slot holding this name. It returns -1 when the file sits in no
        // slot, and then the layout is left as it is.
        int index = mAdapter.mSlots.indexOf(fileName);

        if (index != -1) {
            onSlotChanged(index, "");
        }
    }

    /**
     * Copies an item into the first empty slot. When no slot is empty it adds one if purchases are
     * unlocked, and otherwise opens the purchase screen.
     */
    public void copy(String fileName) {
        int index = -1;
        // The "+" entry is never empty, so this search never picks it.
        for (int i = 0; i < mAdapter.mSlots.size(); i++) {
            if (TextUtils.isEmpty(mAdapter.mSlots.get(i))) {
                index = i;
                break;
            }
        }

        // need more slots?
        if (index == -1 && mUnlocked) {
            // addSlot appends a slot, saves the layout, rebuilds it and returns the new last
            // index.
            index = mAdapter.addSlot();
        }

        // no slots && locked => buy
        if (index == -1) {
            Analytics2.event("purchase_lead_slots");
            Intent i = new Intent();
            i.setClassName(getActivity().getPackageName(), "checkout.app.PurchaseActivity3");
            startActivityForResult(i, 0);
        }
        // have what to copy to
        else {
            final int slotIndex = index;

            String initialName;
            UnitMeta unitMeta = CustomUnitIO.loadMeta(new File(mInitDir, fileName).getAbsolutePath());
            initialName = TextUtils.isEmpty(unitMeta.name) ? fileName.replace(".ati", "") : unitMeta.name;
            // Asks for a name prefilled with "<name>_copy", and checkEditText validates the input.
            // The lambda returns whether the copy succeeded.
            CommonDialog.askForInput2(getActivity(), getString(R.string.copy),
                    initialName + "_copy", this::checkEditText,
                    (String enteredName) -> {

                        File src = new File(mInitDir, fileName);
                        // The copy gets a timestamped file name, "item_<millis>.ati", independent
                        // of the entered text. The entered text is passed to copyItem as the new
                        // item's name.
                        String newFileName = "item_" + System.currentTimeMillis();
                        File dst = new File(mInitDir, newFileName + ".ati");

                        try {
                            UnitDrawingScene.copyItem(src, dst, true, enteredName);
                            onSlotChanged(slotIndex, dst.getName());
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }

                    });

        }
    }

    /**
     * Returns null for an acceptable name, and otherwise the illegal-symbols message.
     */
    private String checkEditText(String val) {
        return FileUtils.isGoodFileName(val) ? null : getString(R.string.illegal_symbols);
    }

    /**
     * Replaces the stored layout with one built from the directory listing and saves it.
     */
    public void makeSlotsFromInitDir() {
        mAdapter.makeSlotsFromInitDir();
    }

    /**
     * Places each file not already in a slot into the first empty slot, or appends it, then saves
     * the layout and rebuilds.
     */
    public void addFilledSlots(List<String> files) {
        mAdapter.addFilledSlots(files);
    }

    /**
     * slot is an mSlots position, so 0 returns "+" and an empty slot returns "".
     */
    public String getFileNameFromSlot(int slot) {
        return mAdapter.mSlots.get(slot);
    }

    /**
     * Returns the files of all filled slots, in slot order, resolved against mInitDir. The "+"
     * entry and empty slots are skipped.
     */
    public List<File> getAllFiles() {
        List<File> ret = new LinkedList<>();
        List<String> files = mAdapter.getFilledSlots();
        for (String fileName : files) {
            ret.add(new File(mInitDir, fileName));
        }

        return ret;
    }

    /**** RECYCLER VIEW STUFF *****/
    private class SlotsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final String PLUS_SUB = "+";
        private static final int TYPE_FULL = 0;
        private static final int TYPE_EMPTY = 1;
        private static final int TYPE_ADD = 2;
        /**
         * One entry per row: "+" for the add button, "" for an empty slot, otherwise a file name
         * relative to mInitDir.
         */
        private List<String> mSlots = new LinkedList<>();

        private SlotsAdapter() {
            // Runs during field initialisation, when mInitDir is still null, so it returns without
            // loading anything.
            update();
        }

        /**
         * Rebuilds mSlots from scratch. It parses the stored JSON, or on first use scans the
         * directory and stores the result, and then puts "+" in front.
         */
        public void update() {
            if (mInitDir == null) {
                return;
            }

            String res = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx).getString(PREF_SLOTS_CONFIG, "");
            if (TextUtils.isEmpty(res)) {
                readSlotsFromInitDir();
                commitSlotsConfig();
            } else {
                stringToSlots(res);
            }
            mSlots.add(0, PLUS_SUB);
            notifyDataSetChanged();
        }

        /**
         * Returns the first empty slot, skipping "+", or -1 when every slot is filled.
         */
        private int findVacantIndex() {
            for (int i = 0; i < mSlots.size(); i++) {
                String file = mSlots.get(i);
                if (!PLUS_SUB.equals(file)) {
                    if (TextUtils.isEmpty(file)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        private void makeSlotsFromInitDir() {
            readSlotsFromInitDir();
            mSlots.add(0, "+");
            commitSlotsConfig();
            notifyDataSetChanged();
        }

        /**
         * commit() writes the preference synchronously before returning.
         */
        private void commitSlotsConfig() {
            String json = slotsToString();
            PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx).edit().putString(PREF_SLOTS_CONFIG, json).commit();
            Log.i("slots", "saving config" + json);
        }

        /**
         * Drops "+" and numbers the remaining entries from 0. For example, ["+","a.ati",""]
         * becomes ["0:a.ati","1:-"].
         */
        private String slotsToString() {
            List<String> temp = new LinkedList<>();
            for (String s : mSlots) {
                if (!PLUS_SUB.equals(s)) {
                    temp.add(s);
                }
            }
            String[] ret = new String[temp.size()];
            for (int i = 0; i < ret.length; i++) {
                if (TextUtils.isEmpty(temp.get(i))) {
                    ret[i] = i + ":" + "-";
                } else {
                    ret[i] = i + ":" + temp.get(i);
                }
            }
            return Stuff.sGson.toJson(ret, String[].class);
        }

        private void readSlotsFromInitDir() {
            mSlots.clear();
            // Only .ati files not starting with "~" count as slots, and their order follows the
            // directory listing.
            String[] fileList = mInitDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".ati") && !filename.startsWith("~");
                }
            });

            // File.list gives null when the directory is missing or cannot be read, which is
            // treated like an empty directory.
            if (fileList == null || fileList.length == 0) {
                for (int i = 0; i < FREE_SLOTS_NUMBER; i++) {
                    mSlots.add("");
                }
            } else {
                // There are always at least FREE_SLOTS_NUMBER slots. For example, 2 files give
                // ["a.ati","b.ati","",""], while 6 files give six filled slots.
                int slotsNumber = Math.max(FREE_SLOTS_NUMBER, fileList.length);

                for (int i = 0; i < slotsNumber; i++) {
                    mSlots.add("");
                }

                for (int i = 0; i < fileList.length; i++) {
                    mSlots.set(i, fileList[i]);
                }
            }
        }

        /**
         * Allocates one empty slot per stored entry, then puts each entry's file name at its index
         * if that file still exists.
         */
        private void stringToSlots(String slotsString) {
            mSlots.clear();

            // Group 1 is the slot index and group 2 is the rest of the entry, so file names may
            // themselves contain colons.
            Pattern pat = Pattern.compile("([0-9]+):(.+)");
            String[] slotsArray = Stuff.sGson.fromJson(slotsString, String[].class);

            for (String s : slotsArray) {
                mSlots.add("");
            }

            for (String slot : slotsArray) {
                Matcher mat = pat.matcher(slot);
                if (mat.find()) {
                    int slotInd = Integer.parseInt(mat.group(1));
                    String fileName = mat.group(2);

                    // "-" marks a stored empty slot. A file deleted since the layout was saved
                    // also leaves its slot empty.
                    if (!"-".equals(fileName) && !TextUtils.isEmpty(fileName)) {
                        if (new File(mInitDir, fileName).exists()) {
                            mSlots.set(slotInd, fileName);
                        } else {
                            Log.e("slot", "no such file: " + fileName);
                        }
                    } // else take an empty slot again
                }
            }
        }

        /**
         * Appends an empty slot, saves the layout, then rebuilds, which re-adds "+" at 0. The
         * returned last index is the new slot's mSlots position.
         */
        private int addSlot() {
            mSlots.add("");
            commitSlotsConfig();
            mAdapter.update();

            return mSlots.size() - 1;
        }

        /**
         * A name already in a slot is skipped, so one file never takes two slots.
         */
        public int addFilledSlots(List<String> files) {
            for (String fileName : files) {
                if (mSlots.contains(fileName)) {
                    continue;
                }

                int emptyIndex = findVacantIndex();
                if (emptyIndex == -1) {
                    mSlots.add(fileName);
                } else {
                    mSlots.set(emptyIndex, fileName);
                }
            }
            commitSlotsConfig();
            mAdapter.update();

            return mSlots.size() - 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT
            );
            // Margins are in pixels: 10 on the top and the right.
            lp.setMargins(0, 10, 10, 0);

            LayoutInflater vi = LayoutInflater.from(getActivity());

            if (viewType == TYPE_FULL) {
                View v = vi.inflate(R.layout.saved_slot_items, null);
                v.setLayoutParams(lp);
                holder = new FullViewHolder(v);
                ((FullViewHolder) holder).mLabel = v.findViewById(R.id.saved_label);
                ((FullViewHolder) holder).mModified = v.findViewById(R.id.modified);
                ((FullViewHolder) holder).mThumb = v.findViewById(R.id.save_thumb);
                ((FullViewHolder) holder).mMore = v.findViewById(R.id.item_more);
            } else if (viewType == TYPE_EMPTY) {
                Button btn = new Button(getActivity());
                // Empty slots can only be saved into, so in read mode they are disabled and
                // dimmed.
                if (mReadMode) { // can't save to empty slots
                    btn.setEnabled(false);
                    btn.setAlpha(0.4f);
                }
                btn.setBackgroundResource(R.drawable.grey_btn_color);
                btn.setTextColor(getResources().getColor(R.color.light_grey));
                btn.setLayoutParams(lp);
                holder = new EmptyViewHolder(btn);
                ((EmptyViewHolder) holder).mBtn = btn;
            } else { // add btn
                Button btn = (Button) vi.inflate(R.layout.slots_plus, null);
                // The icon reflects mUnlocked at the moment this holder is created.
                btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(mUnlocked ? R.drawable.white_plus : R.drawable.locked_white_plus), null, null, null);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mUnlocked) {
                            Analytics.event("purchase", "purchase_screen_opened", mReadMode ? "from_open_slots" : "from_save_slots");
                            Intent i = new Intent();
                            i.setClassName(getActivity().getPackageName(), "checkout.app.PurchaseActivity3");
                            startActivityForResult(i, 0);
                        } else {
                            addSlot();
                        }
                    }
                });
                holder = new AddViewHolder(btn);
                ((AddViewHolder) holder).mBtn = btn;
                // In read mode the add button is hidden once unlocked, unless mForceAddSlot is
                // set. While locked it stays visible and leads to the purchase screen.
                if (mReadMode && mUnlocked && !mForceAddSlot) {
                    btn.setVisibility(View.GONE);
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Rows take the captured dialog width once it is known, and otherwise fill the parent.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    mDialogWidth == 0 ? ViewGroup.MarginLayoutParams.MATCH_PARENT : mDialogWidth,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT
            );
            lp.setMargins(0, 10, 10, 0);
            holder.itemView.setLayoutParams(lp);

            if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder eh = (EmptyViewHolder) holder;
                // The label number is the adapter position. Since "+" occupies position 0, slot
                // numbers start at 1.
                eh.mBtn.setText(String.format(Locale.getDefault(), "-- %d --", position));
                // These listeners capture this bind's position and are replaced on each rebind.
                eh.mBtn.setOnClickListener(v -> {
                    if (mCallback != null) {
                        mCallback.onSlotClick(position);
                    }
                });
                eh.mBtn.setOnLongClickListener(v -> {
                    if (mCallback != null) {
                        mCallback.onSlotLongClick(position);
                    }

                    return true;
                });
            } else if (holder instanceof FullViewHolder) {
                String fileName = mSlots.get(position);
                final FullViewHolder fh = (FullViewHolder) holder;

                File f = new File(mInitDir, fileName);

                // Loads the thumbnail through Glide from an "fitem:" model path. The request
                // signature is built from the file itself.
                Glide.with(SlotsFragment.this).
                        load("fitem:" + f.getAbsolutePath())
                        .apply(new RequestOptions().signature(new TimestampSignature(f)))
                        .transition(DrawableTransitionOptions.withCrossFade(100))
                        .into(fh.mThumb);

                Date lastModifiedDate = new Date(f.lastModified());
                java.text.DateFormat df = DateFormat.getDateFormat(StaticContextHolder.mCtx);
                String formattedLastModifiedDate = df.format(lastModifiedDate);
                // This date line is replaced below by the author when the meta names one.
                fh.mModified.setText(getString(R.string.saved_date) + " " + formattedLastModifiedDate);

                UnitMeta unitMeta = CustomUnitIO.loadMeta(f.getAbsolutePath());

                // The label is the meta name, or the file name without ".ati". Items from a pack
                // other than "@" are shown green as "pack:name", for example "zoo:cat".
                String pckName = TextUtils.isEmpty(unitMeta.name) ? fileName.replace(".ati", "") : unitMeta.name;
                int color = Color.WHITE;
                if (!TextUtils.isEmpty(unitMeta.pack) && !"@".equals(unitMeta.pack)) {
                    color = Color.GREEN;
                    pckName = unitMeta.pack + ":" + pckName;
                }
                fh.mLabel.setTextColor(color);
                fh.mLabel.setText(pckName);

                if (!TextUtils.isEmpty(unitMeta.author)) {
                    fh.mModified.setText(getString(R.string.author) + ": " + unitMeta.author);
                }

                final String userName = unitMeta.author;

                fh.itemView.setOnClickListener(v -> {
                    if (mCallback != null) {
                        mCallback.onItemClick(position, userName, fileName);
                    }
                });

                fh.itemView.setOnLongClickListener(v -> {
                    if (mCallback != null) {
                        mCallback.onItemLongClick(position, userName, fileName);
                    }

                    return true;
                });

                // The more button and its menu exist only in read mode.
                if (mReadMode) {
                    fh.mMore.setOnClickListener(v -> showMoreContextMenu(fh.mMore, fileName, position));
                } else {
                    fh.mMore.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Stores the file name as the view's tag, then registers the view for and opens the
         * activity's context menu.
         */
        private void showMoreContextMenu(View v, String fileName, int pos) {
            v.setTag(fileName);
            SlotsFragment.this.getActivity().registerForContextMenu(v);
            SlotsFragment.this.getActivity().openContextMenu(v);
        }

        @Override
        public int getItemCount() {
            return mSlots.size();
        }

        /**
         * Derives the row type from the entry: "" is an empty slot, "+" is the add button, and
         * anything else is a file.
         */
        @Override
        public int getItemViewType(int position) {
            String path = mSlots.get(position);

            if (TextUtils.isEmpty(path)) {
                return TYPE_EMPTY;
            } else if (PLUS_SUB.equals(path)) {
                return TYPE_ADD;
            } else {
                return TYPE_FULL;
            }
        }

        private List<String> getFilledSlots() {
            List<String> ret = new LinkedList<>();
            for (String file : mSlots) {
                if (!TextUtils.isEmpty(file) && !PLUS_SUB.equals(file)) {
                    ret.add(file);
                }
            }
            return ret;
        }

        class FullViewHolder extends RecyclerView.ViewHolder {
            TextView mLabel;
            ImageButton mMore;
            TextView mModified;
            ImageView mThumb;

            public FullViewHolder(View v) {
                super(v);
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            Button mBtn;

            public EmptyViewHolder(View v) {
                super(v);
            }
        }

        class AddViewHolder extends RecyclerView.ViewHolder {
            Button mBtn;

            public AddViewHolder(View v) {
                super(v);
            }
        }
    }

    /**** /RECYCLER VIEW STUFF *****/

    @AfterPermissionGranted(STORAGE_REQUEST) // this tells EasyPermissions which call we're talking about
    public void perform() {
        // EasyPermissions runs this method after STORAGE_REQUEST is granted.
        Toast.makeText(getActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
    }

    private final static int STORAGE_REQUEST = 1;

    private boolean wasPermissionGranted() {
        // Check for permissions
        String perm1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When the storage permission is missing, requests it under STORAGE_REQUEST and reports
        // false so the caller stops.
        if (!EasyPermissions.hasPermissions(requireActivity(), perm1)) {
            // Ask for one permission
            String perms[] = new String[]{
                    perm1
            };
            requestPermissions(perms, STORAGE_REQUEST);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Hands results to EasyPermissions, which on a grant runs the method annotated for
        // STORAGE_REQUEST.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
