/*
 * Loads a table from string id to translated text for one scene pack, reading a translate XML file
 * either from an external pack folder or from the app assets under scenes/<name>. The file for the
 * device language is used when present, otherwise the English one; if neither can be read, errors
 * are printed and the table stays empty. parse() collects the text of each string element keyed by
 * its name attribute, and translate() looks ids up in that table.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

public class SuperManifestTranslator {

    /**
     * Taken from the application singleton when the object is created, so that must already be
     * set.
     */
    private Context mCtx = StickmanApp.sInstance;

    private Map<String, String> mTranslate = new HashMap<String, String>();

    SuperManifestTranslator(String assetName, boolean externalPack) {
        if (externalPack) {
            initFromFile(assetName);
        }
        else {
            initFromAssets(assetName);
        }
    }

    private void initFromFile(String fileName) {
        String folder = fileName;

        // Only the language part of the locale is used, for example "ru" whatever the country.
        String langCode = mCtx.getResources().getConfiguration().locale.getLanguage();
        File translations = new File(ExternalPack.getTranslationPath(folder, langCode));
        // Falls back to English; with neither file present the table stays empty.
        if (!translations.exists()) {
            translations = new File(ExternalPack.getTranslationPath(folder, "en"));
            if (!translations.exists()) {
                return;
            }
        }

        try (InputStream in = new FileInputStream(translations)) {
            parse(in);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown ids give null, which callers must handle.
     */
    String translate(String id) {
        if (mTranslate.containsKey(id)) {
            return mTranslate.get(id);
        }
        else {
            return null;
        }
    }

    private void initFromAssets(String folderName) {
        String path = "scenes/" + folderName;
        String donor = "en";
        String langCode = mCtx.getResources().getConfiguration().locale.getLanguage();

        try {
            String[] assets = mCtx.getAssets().list(path);
            List<String> assetList = Arrays.asList(assets);
            String finalId;
            // Example: language "de" with only translate_en.xml in the folder reads
            // scenes/<name>/translate_en.xml; if that is missing too, open throws and the table
            // stays empty.
            if (assetList.contains("translate_" + langCode + ".xml")) {
                finalId = "translate_" + langCode + ".xml";
            }
            else {
                finalId = "translate_" + donor + ".xml";
            }
            try (InputStream in = mCtx.getAssets().open(path + "/" + finalId)) {
                parse(in);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    private void parse (InputStream input) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, null);

        int event = parser.getEventType();
        String stringId = null;
        while (event != XmlPullParser.END_DOCUMENT){
            switch (event){
                case XmlPullParser.START_TAG:
                    // Any other start tag clears the id, so text after a child element inside a
                    // string is not recorded; a missing name attribute also leaves the id null and
                    // the text skipped.
                    if (parser.getName().equalsIgnoreCase("string")) {
                        stringId = parser.getAttributeValue("", "name");
                    }
                    else {
                        stringId = null;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("string")) {
                        stringId = null;
                    }
                    break;
                // Text for an id overwrites any earlier value, so a repeated name keeps the last
                // one; this case then falls into default, which only breaks.
                case XmlPullParser.TEXT:
                    if (stringId != null ) {
                        String value = parser.getText();
                        mTranslate.put(stringId, value);
                    }
                default: break;
            }
            event = parser.next();
        }
    }
}
