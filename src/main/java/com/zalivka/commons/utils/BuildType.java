package com.zalivka.commons.utils;

/**
 * The build flavour, from the FLAVOR string resource: "gplayFree", "gplayPaid" or "amazon".
 */
public class BuildType {
    private static String sFlavor = "";

    public static void init(String flavor) {
        sFlavor = flavor == null ? "" : flavor;
    }

    public static boolean isGplayFree() {
        return "gplayFree".equals(sFlavor);
    }

    public static boolean isGPlayPaid() {
        return "gplayPaid".equals(sFlavor);
    }

    public static boolean isAmazon() {
        return "amazon".equals(sFlavor);
    }
}
