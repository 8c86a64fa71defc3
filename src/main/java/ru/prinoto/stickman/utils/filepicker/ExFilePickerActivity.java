/*
 * Full-screen picker that lets the user browse external storage and acts on the file tapped,
 * listing folders plus files whose extensions were passed in EXTRA_EXTENSIONS. Once the storage
 * permission is held, init builds the list view and reads the storage root. readDirectory fills
 * mFilesList, and sort orders it and refreshes the adapter. A tap either descends into a folder or
 * records the name in mSelected and calls complete. For the audio type, complete returns the path
 * and name to the caller; otherwise it imports the file by extension as an item, pack, expansion
 * file or backup.
 */
package ru.prinoto.stickman.utils.filepicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.UIUtils;
import com.zalivka.commons.utils.Zip4JTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.editor2.pack.PackBuilder;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.UnpackService;

public class ExFilePickerActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    // The extras (passed by the outside caller) for customizing the filepicker behavior.
    public static final String EXTRA_RESULT_FILE_PATH = "file_path";
    public static final String EXTRA_RESULT_FILE_NAME = "file_name";
    public static final String EXTRA_EXTENSIONS = "extensions";
    public static final String EXTRA_FILE_TYPE = "file_type";

    public static final String AUDIO = "audio";
    public static final String ITEM = "item";
    public static final String PACK = "pack";
    public static final String BACKUP = "zip";

    private static final String TAG = "filepicker";

    /**
     * Folder being shown; complete resolves mSelected against it, so it must still be the folder
     * the file was tapped in.
     */
    private File mCurrentDir;
    private AbsListView mListView;
    /**
     * Allowed extensions, compared against getFileExtension output, so entries need the leading
     * dot and lower case, e.g. ".mp3".
     */
    private List<String> mFormatsList = new LinkedList<>();
    private View mEmptyView;
    /**
     * Shared by readDirectory, sort, the adapter and the click listener; the adapter reads it
     * directly, so any change must be followed by notifyDataSetChanged, as sort does.
     */
    private ArrayList<File> mFilesList = new ArrayList<>();
	/**
	 * File name only, without its folder; null means nothing has been picked.
	 */
	private String mSelected;

	private TextView mHeaderTitle;

	private static final int PERM_REQUEST = 888;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		// init runs here only when the permission is already held; otherwise it runs later from
		// onPermissionsGranted, and a refusal closes the picker.
		if (EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			init();
		} else {
			EasyPermissions.requestPermissions(this, "Permission needed to access items on SD card", PERM_REQUEST, "android.permission.WRITE_EXTERNAL_STORAGE");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the result to EasyPermissions, which calls back onPermissionsGranted or
		// onPermissionsDenied.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		init();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		finish();
	}

	private void init() {
		String[] tFormats = getIntent().getStringArrayExtra(EXTRA_EXTENSIONS);
		mFormatsList.addAll( Arrays.asList(tFormats) );
		setContentView(R.layout.ex_file_picker);
		//set the empty view
		LayoutInflater inflater = 	getLayoutInflater();
		mEmptyView =  inflater.inflate(R.layout.efp_empty, null);
		// Added over the layout so the list can show it through setEmptyView when a folder has no
		// matching entries.
		addContentView( mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The list and its adapter must exist before readDirectory, because sort notifies that
		// adapter.
		setAbsListView();

		readDirectory(Environment.getExternalStorageDirectory());
		// Looked up after readDirectory has set mCurrentDir, which updateTitle reads.
		mHeaderTitle = (TextView) findViewById(android.support.v4.R.id.title);
		updateTitle();
	}

	private void updateTitle() {
		mHeaderTitle.setText(mCurrentDir.getName());
	}

	private void complete() {
		// Without a selection the result is set to cancelled and the activity is left open.
		if (mSelected == null) {
			setResult(RESULT_CANCELED);
			return;
		}
        String chosenFile = new File(mCurrentDir, mSelected).getAbsolutePath();
        // The possessive pattern strips only leading dots, e.g. "..song.ati" becomes "song.ati";
        // inner dots stay, so the extension checks below still work.
        String name = mSelected.replaceFirst("\\.*+", "");


		if (AUDIO.equals(getIntent().getStringExtra(EXTRA_FILE_TYPE))) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(EXTRA_RESULT_FILE_PATH, chosenFile);
			resultIntent.putExtra(EXTRA_RESULT_FILE_NAME, name);

			setResult(RESULT_OK, resultIntent);
			finish();
            return;
		}


        // Non-audio files are imported here and finish is not called, so the picker stays open for
        // further picks.
        try {
            if (name.endsWith(".ati")) {
                FileUtils.copyFile(chosenFile, StickmanApp.CUSTOM_ITEMS_DIR + "/" + name, true);
                Manifest.getInstance().postLoad();
                Toast.makeText(ExFilePickerActivity.this, R.string.item_copied, Toast.LENGTH_LONG).show();
            } else if (name.endsWith(".atp")) {
            	if (Zip4JTools.isEncrypted(chosenFile)) {
					Log.e(TAG , "processing enc pack - " + chosenFile);
            		EntryActivity.processEncryptedPack(new File(chosenFile), PackBuilder.makePassword(StickmanApp.sAndroidId));
				} else {
					EntryActivity.processPack(new File(chosenFile));
				}
            } else if (name.endsWith(".obb")) {
            	// The name must be exactly main.<digits>.<this package>.obb, with \Q...\E making
            	// the package dots literal; for "main.42.<package>.obb" group 1 is "42", passed on
            	// as the version code.
            	Pattern fNamePattern = Pattern.compile("main\\.(\\d+)\\.\\Q" + getPackageName() + ".obb\\E");
				String fName = new File(chosenFile).getName();
				Matcher m = fNamePattern.matcher(fName);
				if (!m.matches()) {
              		Toast.makeText(ExFilePickerActivity.this, "Invalid file name: " + fName, Toast.LENGTH_LONG).show();
              		return;
				}
              	int versionCode = Integer.parseInt(m.group(1));
              	UnpackService.postOBBUnpackingTask(this, versionCode, chosenFile);
              	Toast.makeText(ExFilePickerActivity.this, "Unpacked: " + fName, Toast.LENGTH_LONG).show();
            } else if ((name.endsWith(".zip") || name.endsWith(".backup")) && (BuildType.isGplayFree() || BuildType.isGPlayPaid())) {
                Backup.restoreLocalBackup(ExFilePickerActivity.this, new File(chosenFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A message mentioning "Password" gets the wrong-password text and any other failure
            // gets the generic one; both append the file name.
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Password")) {
                Toast.makeText(ExFilePickerActivity.this, getString(R.string.wrong_password) + name, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ExFilePickerActivity.this, getString(R.string.cannot_open_file) + name, Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	private void readDirectory(File dir) {
		mCurrentDir = dir;
		mFilesList.clear();
		
		File[] files = dir.listFiles();
		// listFiles returns null for unreadable folders, which leaves the list empty and shows the
		// empty view.
		if (files != null){
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				// Only files are filtered; every folder is kept so the user can descend into it.
				if (f.isFile()){
					String fileExtension = getFileExtension(f.getName());
					if (mFormatsList != null && !mFormatsList.contains(fileExtension))
						continue;
				}
		
				mFilesList.add(f);
			}
		}
		
		sort();
	}
	
	private void sort(){
		// Folders come first, then names compared case-insensitively in the default locale, e.g.
		// folder "Z" sorts before file "a.mp3", and "B.mp3" after "a.mp3".
		Collections.sort(mFilesList, (lhs, rhs) -> {
			boolean isDir1 = lhs.isDirectory();
			boolean isDir2 = rhs.isDirectory();
			if ( isDir1 && ! isDir2 )
				return -1;
			else if ( !isDir1 && isDir2 )
				return 1;
			else
				return lhs.getName().toLowerCase(Locale.getDefault()).compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
		});
		((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
	}
	
	private void setAbsListView() {
		mListView = (AbsListView) findViewById(R.id.gridview);
		FilesListAdapter adapter = new FilesListAdapter(this, R.layout.filepicker_grid_item);
		mListView.setAdapter(adapter);	
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores a click position outside the current list.
            if (position < mFilesList.size()) {
                File selectedFile = mFilesList.get(position);
                if (selectedFile.isDirectory()) {
                    readDirectory(selectedFile);
                    updateTitle();
                    // Scrolls back to the top of the newly read folder.
                    mListView.setSelection(0);
                } else {
                    mSelected = selectedFile.getName();
                    complete();
                }
            }
        });
		mListView.setVisibility(View.VISIBLE);
	}
	
	class FilesListAdapter extends BaseAdapter {
        private Context mContext;
        private int mResource;

        public FilesListAdapter(Context context, int layoutResource) {
        	mContext = context;
        	mResource = layoutResource;
        }

        @Override
        public int getCount() {
            return mFilesList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFilesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	File sdcardFile = mFilesList.get(position);

    		if (convertView == null) {
    			LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.thumbnail);

			// The icon depends on EXTRA_FILE_TYPE. For other types, or names with no matching
			// extension, a recycled row's icon is cleared and none is set.
			imageView.setImageDrawable(null);
			if (sdcardFile.isDirectory()) {
				imageView.setImageResource(R.drawable.dir2);
			} else {
            	// Read from the intent for each row, so every file in a folder gets the same kind
            	// of icon choice.
            	String type = getIntent().getStringExtra(EXTRA_FILE_TYPE);

            	if (AUDIO.equals(type)) {
            		imageView.setImageResource(R.drawable.browse_audio_icon);
				} else if (ITEM.equals(type) || BACKUP.equals(type)) {
            		String name = sdcardFile.getName();
                	if (name.endsWith(".ati")) {
                		imageView.setImageResource(R.drawable.browse_item_icon);
					} else if (name.endsWith(".atp")) {
                		imageView.setImageResource(R.drawable.browse_pack_icon);
					} else if (name.endsWith(".obb") || name.endsWith(".backup") || name.endsWith(".zip")) {
                		imageView.setImageResource(R.drawable.cog);
                	}
				}
        	}
            TextView filenameTextView = ((TextView)convertView.findViewById(R.id.filename));
            filenameTextView.setText(sdcardFile.getName());

			return convertView;
		}
        
        /**
         * Picks the largest unit whose power of 1024 the size reaches and rounds, e.g. 1536 gives
         * i = 1 and "2 " plus units[1]; sizes below 1 fall through to units[0].
         */
        String getHumanFileSize(long size) {
        	String[] units = getResources().getStringArray(R.array.efp_size_units);
            for (int i = units.length - 1; i >= 0; i--)
                if (size >= Math.pow(1024, i))
                    return Math.round(size / Math.pow(1024, i)) + " " + units[i];
            return size + " " + units[0];
        }
    }

	@SuppressLint("DefaultLocale")
	private String getFileExtension(String fileName) {
		// Uses the last dot, so "a.tar.gz" gives ".gz"; the dot is kept and the result lower-cased
		// to match mFormatsList. A name without a dot gives "", so such files are listed only if
		// "" is an allowed extension.
		int i = fileName.lastIndexOf(".");
		if (i == -1) return "";
		return fileName.substring(i, fileName.length()).toLowerCase(Locale.getDefault());
	}
}
