// Stand-in for the Drive Android API's resource client (Play Services Drive, shut down by Google): a small
// working replacement. Folders and files live in the app's files/drive folder, one directory per item
// holding its metadata ("meta") and its bytes ("data"); calls run one after another on a worker thread
// and answer through play-services Tasks.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveResourceClient {
    private static final String ROOT = "root";
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    private final File mDir;

    DriveResourceClient(Context context) {
        mDir = new File(context.getFilesDir(), "drive");
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.call(sExecutor, () -> new DriveId(ROOT).asDriveFolder());
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        return Tasks.call(sExecutor, () -> store(parent, changeSet, null).asDriveFolder());
    }

    public Task<DriveContents> createContents() {
        return Tasks.call(sExecutor, () -> {
            mDir.mkdirs();
            return new DriveContents(File.createTempFile("new", null, mDir), true);
        });
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        return Tasks.call(sExecutor, () -> {
            contents.close();
            return store(parent, changeSet, contents.mFile).asDriveFile();
        });
    }

    /**
     * The mode is ignored, so the contents can be written even when opened read-only, unlike
     * Drive, where read-only contents give no output stream.
     */
    public Task<DriveContents> openFile(DriveFile file, int mode) {
        return Tasks.call(sExecutor, () -> {
            File data = new File(new File(mDir, file.getDriveId().getResourceId()), "data");
            if (!data.exists()) {
                throw new FileNotFoundException(file.getDriveId().encodeToString());
            }
            return new DriveContents(data, false);
        });
    }

    public Task<Void> discardContents(DriveContents contents) {
        return Tasks.call(sExecutor, () -> {
            contents.close();
            if (contents.mNew) {
                contents.mFile.delete();
            }
            return null;
        });
    }

    public Task<MetadataBuffer> query(Query query) {
        return Tasks.call(sExecutor, () -> list(null, query));
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return Tasks.call(sExecutor, () -> list(folder.getDriveId().getResourceId(), query));
    }

    public Task<Void> delete(DriveResource resource) {
        return Tasks.call(sExecutor, () -> {
            remove(resource.getDriveId().getResourceId());
            return null;
        });
    }

    /**
     * Items are stored at once, so the change a listener waits for (the item reaching Drive) is
     * reported once, on the main thread, after the calls made before it.
     */
    public Task<Void> addChangeListener(DriveResource resource, OnChangeListener listener) {
        return Tasks.call(sExecutor, () -> (Void) null)
                .addOnSuccessListener(v -> listener.onChange(new ChangeEvent(resource.getDriveId())));
    }

    private DriveId store(DriveFolder parent, MetadataChangeSet changeSet, File data) throws IOException {
        // The id is made at once and doubles as the resource id, whereas Drive gives a new item no
        // resource id until it reaches the server.
        String id = UUID.randomUUID().toString().replace("-", "");
        File dir = new File(mDir, id);
        if (!dir.mkdirs() || (data != null && !data.renameTo(new File(dir, "data")))) {
            throw new IOException("Cannot store " + id);
        }
        Properties meta = new Properties();
        meta.putAll(changeSet.mProperties);
        meta.setProperty(MetadataChangeSet.PARENT, parent.getDriveId().getResourceId());
        try (OutputStream out = new FileOutputStream(new File(dir, "meta"))) {
            meta.store(out, null);
        }
        return new DriveId(id);
    }

    /**
     * The items under parent (anywhere when null) that the query (null: all) matches, oldest first.
     */
    private MetadataBuffer list(String parent, Query query) throws IOException {
        List<Metadata> found = new ArrayList<>();
        File[] dirs = mDir.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File dir : dirs) {
                Properties meta = new Properties();
                try (InputStream in = new FileInputStream(new File(dir, "meta"))) {
                    meta.load(in);
                }
                Metadata m = new Metadata(new DriveId(dir.getName()), meta);
                if ((parent == null || parent.equals(meta.getProperty(MetadataChangeSet.PARENT)))
                        && (query == null || query.matches(m))) {
                    found.add(m);
                }
            }
        }
        return new MetadataBuffer(found);
    }

    private void remove(String id) throws IOException {
        File dir = new File(mDir, id);
        if (!dir.exists()) {
            throw new FileNotFoundException(id);
        }
        for (Metadata child : list(id, null)) {
            remove(child.getDriveId().getResourceId());
        }
        new File(dir, "data").delete();
        new File(dir, "meta").delete();
        dir.delete();
    }
}
