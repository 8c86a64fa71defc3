/*
 * Keeps a history of app versions as a JSON preference string. recordUpdate builds an Update for
 * the running version and the current time, reads the stored set, adds the entry and writes the
 * set back.
 */
package ru.prinoto.stickman.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.PrefUtils;
import com.zalivka.commons.utils.Stuff;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class UpdatesData {

    private static class Update {
        int versionCode;
        String versionName;
        long timestamp;

        Update() {
            versionCode = EnvUtils.getVersionCode();
            versionName = EnvUtils.getVersionName();
            timestamp = System.currentTimeMillis();
        }

        @Override
        public int hashCode() {
            // Equality and hashing use only versionCode, so the set holds one entry per version.
            return versionCode;
        }

        @Override
        public boolean equals(Object o) {
            Update another = (Update) o;
            return versionCode == another.versionCode;
        }
    }

    public static void recordUpdate() {
        String prefsData = PrefUtils.getString("stickman.updates_history");

        Update update = new Update();

        if (TextUtils.isEmpty(prefsData)) {
            Type type = new TypeToken<Collection<Update>>(){}.getType();
            // The first run writes a one-element collection, and the other branch later reads it
            // back as a HashSet, since both are JSON arrays.
            prefsData = Stuff.sGson.toJson(Collections.<Update>singleton(update), type);
        } else {
            Type type = new TypeToken<HashSet<Update>>(){}.getType();
            HashSet<Update> set = Stuff.sGson.fromJson(prefsData, type);
            // Adding an equal Update keeps the existing entry, so recording the same version again
            // preserves its first timestamp and name.
            set.add(update);
            prefsData = Stuff.sGson.toJson(set, type);
        }

        PrefUtils.writeString("stickman.updates_history", prefsData);
    }

}
