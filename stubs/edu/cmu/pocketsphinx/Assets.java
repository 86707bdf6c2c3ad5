// Stand-in for pocketsphinx's asset sync: copies the APK's assets under sync/ to external storage.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class Assets {
    private final AssetManager assets;
    private final File externalDir;

    public Assets(Context context) throws IOException {
        File appDir = context.getExternalFilesDir(null);
        if (appDir == null) {
            throw new IOException("cannot get external files dir, external storage state is "
                    + Environment.getExternalStorageState());
        }
        externalDir = new File(appDir, "sync");
        assets = context.getAssets();
    }

    public File getExternalDir() {
        return externalDir;
    }

    public File syncAssets() throws IOException {
        externalDir.mkdirs();
        sync("sync", externalDir);
        return externalDir;
    }

    // Copies a file that is not there yet; walks into folders.
    private void sync(String path, File dest) throws IOException {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            if (!dest.exists()) {
                dest.getParentFile().mkdirs();
                try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(dest)) {
                    IOUtils.copy(in, out);
                }
            }
            return;
        }
        for (String name : names) {
            sync(path + "/" + name, new File(dest, name));
        }
    }
}
