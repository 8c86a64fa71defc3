package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's snapshot of one node of the local JSON tree.
 */
public class DataSnapshot {
    private final String mKey;
    private final JsonElement mNode;

    DataSnapshot(String key, JsonElement node) {
        mKey = key;
        mNode = node;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return !mNode.isJsonNull();
    }

    /**
     * Children of an object by key, or of an array by index, in the file's order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> res = new ArrayList<>();
        if (mNode.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : mNode.getAsJsonObject().entrySet()) {
                res.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        } else if (mNode.isJsonArray()) {
            for (int i = 0; i < mNode.getAsJsonArray().size(); i++) {
                res.add(new DataSnapshot(String.valueOf(i), mNode.getAsJsonArray().get(i)));
            }
        }
        return res;
    }

    public <T> T getValue(Class<T> type) {
        return new Gson().fromJson(mNode, type);
    }
}
