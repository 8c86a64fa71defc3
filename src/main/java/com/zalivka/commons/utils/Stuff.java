package com.zalivka.commons.utils;

import android.app.Activity;

import com.google.gson.Gson;

/**
 * Shared Gson and the hooks through which the app lends its purchases, scene and widgets to
 * library code.
 */
public class Stuff {
    public static Gson sGson = new Gson();

    public static IPurchases sPurchasesInterface;
    public static ISceneConnection sSceneInterface;
    public static IWidgets sWidgetsInterface;

    public interface IPurchases {
        boolean isUnlocked(String pack);
    }

    public interface ISceneConnection {
        boolean isItemInUse(String item);

        void updateCustomItems();
    }

    public interface IWidgets {
        void showTutorials(Activity act);
    }
}
