/*
 * Opens the system chooser for a file of a given MIME type and installs the APK the user picks.
 * The chooser is started from a headless ResultFragment attached to the activity under a fixed
 * tag, so the result comes back to that fragment. On RESULT_OK with a data URI, the fragment runs
 * InstallTask on the thread pool. For a content URI the task first copies the data into a
 * timestamped file under the cache directory; a file URI's path is used as it is. Back on the main
 * thread it passes the path to ContextHolder's installPackage with a listener that only logs.
 */
package com.qihoo.safe.clonemaster.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.qihoo.safe.clonemaster.core.client.InstallerService;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the system for a file of a given type and clones the APK that comes back. The result is
 * received by a headless fragment, so the hosting activity needs no onActivityResult of its own.
 */
public class ApkFileChooser {
    private static final String TAG = ApkFileChooser.class.getSimpleName();
    private static final String FRAGMENT_TAG = "apk_file_chooser";
    /**
     * The fragment checks this request code; results with any other code go to the superclass.
     */
    static final int REQUEST_CHOOSE = 0x3a9;

    /**
     * Must be a FragmentActivity, because choose casts it to one to reach the support fragment
     * manager.
     */
    private final Activity activity;

    public ApkFileChooser(Activity activity) {
        this.activity = activity;
    }

    public void choose(String mimeType, String title) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent, title);

        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // Reuses the fragment already under FRAGMENT_TAG, so repeated calls never stack extra
        // fragments on the activity.
        ResultFragment fragment = (ResultFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            // commitNow attaches the fragment synchronously, so it is already attached when
            // startActivityForResult runs on the next line.
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        }
        try {
            // Starting from the fragment sends the result to ResultFragment.onActivityResult
            // rather than to the hosting activity.
            fragment.startActivityForResult(chooser, REQUEST_CHOOSE);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the chooser, the failure is logged and nothing else happens.
            Logger.error(TAG, "no file chooser", e);
        }
    }

    /** Receives the chosen file and hands it to the engine. */
    public static class ResultFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CHOOSE) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // A cancelled pick, missing data or a null URI ends here silently.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // Only the application context goes to the task, so it keeps no reference to the
                // activity. The thread pool executor lets a copy run alongside other AsyncTasks
                // instead of queueing on the serial default.
                new InstallTask(getActivity().getApplicationContext())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
            }
        }
    }

    /** Copies a content URI to a file when needed, then installs it. */
    static class InstallTask extends AsyncTask<Uri, Void, String> {
        private final Context context;

        InstallTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Uri... uris) {
            Uri uri = uris[0];
            // A file URI already names a readable path, so it needs no copy.
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            File dir = new File(context.getCacheDir(), "chosen_apk");
            dir.mkdirs();
            // The millisecond timestamp keeps successive picks apart, e.g. chosen_<millis>.apk.
            File target = new File(dir, "chosen_" + System.currentTimeMillis() + ".apk");
            // Try-with-resources closes both streams on every exit. Any failure to open, read or
            // write is logged and returns null, which onPostExecute treats as nothing to install.
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return target.getPath();
            } catch (Exception e) {
                Logger.error(TAG, "cannot read " + uri, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            // A null path means the copy failed and has already been logged.
            if (path == null) {
                return;
            }
            Logger.info(TAG, "install chosen apk: %s", path);
            // This runs on the main thread after the copy, with flags 0. The listener ignores
            // progress and only logs the outcome.
            ContextHolder.getInstance().installPackage(path, 0, new InstallerService.InstallListener() {
                @Override
                public void onProgress(String pkgName, int progress) throws RemoteException {
                }

                @Override
                public void onFinished(String pkgName) throws RemoteException {
                    Logger.info(TAG, "onFinished (%s)", pkgName);
                }

                @Override
                public void onFailed(String pkgName, int error) throws RemoteException {
                    Logger.info(TAG, "onFailed (%s): %d", pkgName, error);
                }
            });
        }
    }
}
