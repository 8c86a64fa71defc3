package ru.prinoto.stickman.editor2;

/**
 * The app's folders for code that does not reach StickmanApp; StickmanApp fills them at start-up.
 */
public class AppStatic {
    public static String APP_DIR;
    public static String INTERNAL_UTIL_DIR;
    public static String EXTERNAL_UTIL_DIR;
    public static String TEMPLATES_DIR;
    public static String CUSTOM_ITEMS_DIR;
    public static String CUSTOM_ITEMS_DIR_RO;
}
