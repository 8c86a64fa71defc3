// Stand-in for the Play expansion-file downloader library (com.expansion.downloader), which cannot
// be had here. It only looks for expansion files already on the device.
package com.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {

    /**
     * The version code of the newest main expansion file (main.<version>.<package>.obb) in the
     * app's OBB folder, or 0 when there is none.
     */
    public static int checkOBBMapping(Context ctx) {
        int last = 0;
        File[] files = ctx.getObbDir() == null ? null : ctx.getObbDir().listFiles();
        if (files != null) {
            for (File f : files) {
                String[] parts = f.getName().split("\\.", 3);
                if (parts.length == 3 && "main".equals(parts[0]) && parts[1].matches("\\d+")
                        && parts[2].equals(ctx.getPackageName() + ".obb")) {
                    last = Math.max(last, Integer.parseInt(parts[1]));
                }
            }
        }
        return last;
    }
}
