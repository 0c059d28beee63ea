/*
 * Shows a non-cancelable dialog about the 64-bit package, naming the app from the "label"
 * argument; confirming opens a store page for that package, and either button dismisses the
 * dialog.
 */
package com.qihoo.safe.clonemaster.installer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.Analytics;
import com.qihoo.safe.clonemaster.core.CoreConfig;

public class Install64BitDialogFragment extends DialogFragment {


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setMessage(String.format(getString(R.string.message_64bit), getArguments().getString("label")))
            .setPositiveButton(getText(R.string.install_64bit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openStoreLink();
                    // dismissAllowingStateLoss also works after the activity state was saved,
                    // where plain dismiss would throw.
                    dismissAllowingStateLoss();
                }
            })
            .setNegativeButton(getText(R.string.cancel_64bit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissAllowingStateLoss();
                }
            })
            .setCancelable(false)
            .create();
    }

    /**
     * Uses the store URL from Analytics when it is neither null nor empty; otherwise it uses a
     * market: link to CoreConfig's 64-bit package. If no activity can open that link, it opens the
     * web store page for the same package. FLAG_ACTIVITY_NEW_TASK starts the store in its own
     * task.
     */
    private void openStoreLink() {
        String storeUrl = Analytics.INSTANCE.getStoreUrl();
        try {
            if (storeUrl == null || storeUrl.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CoreConfig.getBit64PackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + CoreConfig.getBit64PackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
