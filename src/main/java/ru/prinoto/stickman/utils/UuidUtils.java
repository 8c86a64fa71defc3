/*
 * Returns a per-install identifier that is kept in two places: a private shared-preferences entry
 * and a text file in the app directory. getUUID tries the preferences first and then the file. It
 * generates a random UUID only when both are empty. When the preferences were empty, commit writes
 * the chosen value to both stores, so a value that survived only in the file is copied back into
 * the preferences. A missing application context yields the fixed string "<error>" instead.
 */
package ru.prinoto.stickman.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalivka.commons.utils.StaticContextHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.UUID;

import ru.prinoto.stickman.StickmanApp;

@Deprecated
public class UuidUtils {

    private static final String PREF = "sourcenext.rtcount";
    private static final String PREF_UUID = PREF + ".UUID";
    private static final String TAG = PREF;

    /**
     * Second store, read only when the preferences entry is empty.
     */
    private static final File SD_TEXT_FILE = new File(StickmanApp.APP_DIR, "uuid.txt");

    public static String getUUID() {

        Context ctx = StaticContextHolder.mCtx;
        if (ctx == null) {
            return "<error>";
        }

        String uuid = getFromPrefs(ctx);
        if (TextUtils.isEmpty(uuid)) {
            uuid = getFromSD();
            if (TextUtils.isEmpty(uuid)) {
                uuid = genNewId();
                Log.d(TAG, "gen new uuid: " + uuid);
            } else {
                Log.d(TAG, "from sdcard: " +uuid);
            }
            commit(ctx, uuid);
        } else {
            Log.d(TAG, "from prefs: " +uuid);
        }
        // Trimming is needed because a value read from the file carries a trailing newline from
        // convertStreamToString, e.g. "abc" comes back as "abc\n"; the untrimmed value is what
        // commit stored.
        return uuid.trim();
    }

    private static void commit(Context ctx, String id) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_UUID, id).apply();
        Log.d(TAG, "Committed to prefs");
        // File errors are only printed; the preferences write above has already been applied, so
        // the id still persists there.
        try {
            SD_TEXT_FILE.delete();
            SD_TEXT_FILE.createNewFile();
            PrintWriter pw = new PrintWriter(SD_TEXT_FILE);
            pw.print(id);
            pw.close();
            Log.d(TAG, "Committed to sdcard");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String genNewId() {
        return UUID.randomUUID().toString();
    }

    private static String getFromSD() {
        try {
            if (SD_TEXT_FILE.exists()) {
                return getStringFromFile(SD_TEXT_FILE.getAbsolutePath());
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getFromPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(PREF_UUID, "");
    }


    private static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fis = new FileInputStream(fl);
        String ret = convertStreamToString(fis);
        //Make sure you close all streams.
        fis.close();
        return ret;
    }

    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Every line, including the last, gets a newline appended, so the result ends with one
            // unless the file is empty.
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}
