// Stand-in for the Radaee PDF SDK's Global (proprietary PDF renderer, not rebuilt): its start-up,
// which activates the SDK's licence, and the folder for its temporary files.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
    public static String tmp_path;

    /**
     * Makes the temporary folder and checks the licence. The stand-in holds no licence key, so no
     * licence is activated and it answers false; the SDK then opens no document.
     */
    public static boolean Init(Context ctx) {
        File tmp = new File(ctx.getCacheDir(), "rdtmp");
        tmp.mkdirs();
        tmp_path = tmp.getPath();
        return false;
    }

    public static void RemoveTmp() {
        File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
