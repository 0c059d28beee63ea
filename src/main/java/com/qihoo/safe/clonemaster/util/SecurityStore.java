package com.qihoo.safe.clonemaster.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Named streams kept in the app's private storage, e.g. "SecurityQuestion", the pattern lock.
 */
public class SecurityStore {
    private static SecurityStore instance;

    private final Context context;
    private final File dir;

    private SecurityStore(Context context) {
        this.context = context;
        dir = new File(context.getFilesDir(), "security");
    }

    public static synchronized SecurityStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SecurityStore(app);
        }
        return instance;
    }

    /** The stored stream, or null when there is none. */
    public InputStream openStream(String name) throws IOException {
        File file = new File(dir, name);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    /** Replaces the stream's content with what is written to the returned stream. */
    public OutputStream createStream(String name) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new FileOutputStream(new File(dir, name));
    }

    public boolean delete(String name) {
        return new File(dir, name).delete();
    }
}
