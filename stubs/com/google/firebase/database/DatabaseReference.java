/*
 * Each single-value request rereads the JSON file and walks the slash-separated path through
 * objects, giving an empty snapshot where a key is missing.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;

/**
 * Stand-in for Firebase Realtime Database: a path into the local JSON tree. Listeners are called
 * on the main thread, as the service calls them.
 */
public class DatabaseReference {
    private final String mFile;
    private final String mPath;

    DatabaseReference(String file, String path) {
        mFile = file;
        mPath = path;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JsonElement node = JsonNull.INSTANCE;
            if (mFile != null) {
                try (Reader in = new FileReader(mFile)) {
                    node = JsonParser.parseReader(in);
                    for (String key : mPath.split("/")) {
                        node = node.isJsonObject() && node.getAsJsonObject().has(key)
                                ? node.getAsJsonObject().get(key) : JsonNull.INSTANCE;
                    }
                } catch (Exception e) {
                    listener.onCancelled(new DatabaseError(e.toString()));
                    return;
                }
            }
            // The snapshot's key is the whole path, where Firebase gives only the path's last
            // segment.
            listener.onDataChange(new DataSnapshot(mPath, node));
        });
    }
}
