/*
 * Dialog for one clone's label and icon: show puts the package name and label into the arguments
 * and hands the icon to the instance, and onCreateDialog fills the fields from PluginManager's
 * current values. Tapping the icon starts an image picker; its result is decoded, scaled to a
 * square and previewed. OK stores the trimmed label, or null if it is empty, plus the picked icon
 * if there is one; Restore clears both. Each button then reports an event and redraws every
 * AppListFragment in the same fragment manager.
 */
package com.qihoo.safe.clonemaster.customize;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.appchooser.App;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;
import com.qihoo.safe.clonemaster.core.common.PluginManager;
import com.qihoo.safe.clonemaster.core.util.Logger;

import java.io.InputStream;

/**
 * Edits the label and icon of one clone; PluginManager keeps them. "Restore" goes back to the
 * app's own label and icon.
 */
public class EditCustomizeDialogFragment extends DialogFragment {
    private static final String TAG = EditCustomizeDialogFragment.class.getSimpleName();
    private static final String ARG_PACKAGE = "package";
    private static final String ARG_LABEL = "label";
    /**
     * Request code for the image picker; onActivityResult ignores results with any other code.
     */
    private static final int REQUEST_PICK_ICON = 1;

    private EditText labelEdit;
    private ImageView iconView;
    /**
     * Set only by a pick; while it is null, OK leaves the stored custom icon unchanged.
     */
    private Bitmap pickedIcon;
    /** The app's own icon; not kept when the dialog is recreated. */
    private Drawable appIcon;

    public static void show(FragmentManager fragmentManager, App app) {
        EditCustomizeDialogFragment dialog = new EditCustomizeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE, app.info.packageName);
        args.putCharSequence(ARG_LABEL, app.label);
        dialog.setArguments(args);
        // Stored on the instance rather than in the arguments because a Drawable cannot be put
        // into a Bundle.
        dialog.appIcon = app.icon;
        dialog.show(fragmentManager, "customize");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String pkg = getArguments().getString(ARG_PACKAGE);
        final CharSequence appLabel = getArguments().getCharSequence(ARG_LABEL);
        final PluginManager pluginManager = PluginManager.getInstance(getContext());

        // Inflated without a parent because the AlertDialog attaches it through setView.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_customize, null, false);
        labelEdit = (EditText) content.findViewById(R.id.label);
        iconView = (ImageView) content.findViewById(R.id.icon);
        labelEdit.setText(pluginManager.getLabel(pkg, appLabel));
        // After the dialog is recreated appIcon is null, so the fallback passed here is null too.
        iconView.setImageDrawable(pluginManager.getIcon(pkg, appIcon));
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickIcon();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_customize)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed so a label of only spaces counts as empty: "  " becomes "" and
                        // is then stored as null.
                        String label = labelEdit.getText().toString().trim();
                        pluginManager.setCustomLabel(pkg, label.isEmpty() ? null : label);
                        // With no new pick, the current custom icon stays as it is.
                        if (pickedIcon != null) {
                            pluginManager.setCustomIcon(pkg, pickedIcon);
                        }
                        // Reports the trimmed label, which may be the empty string, not the null
                        // that was stored for it.
                        EventTracker.INSTANCE.onIconCustomized(pkg, label);
                        refreshLists();
                    }
                })
                .setNeutralButton(R.string.action_restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both setters take null here, the same value OK uses for an empty label.
                        pluginManager.setCustomLabel(pkg, null);
                        pluginManager.setCustomIcon(pkg, null);
                        EventTracker.INSTANCE.onIconRestored(pkg);
                        refreshLists();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void pickIcon() {
        // ACTION_GET_CONTENT with an image MIME type lets any installed picker or file app return
        // one image Uri.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PICK_ICON);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent the tap only logs, and the icon stays as it was.
            Logger.warn(TAG, "no image picker: " + e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, leaves pickedIcon and the preview
        // untouched.
        if (requestCode == REQUEST_PICK_ICON && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // A failed decode sets pickedIcon back to null, which drops an earlier successful pick
            // while the preview still shows it.
            pickedIcon = decodeIcon(data.getData());
            if (pickedIcon != null) {
                iconView.setImageDrawable(new BitmapDrawable(getResources(), pickedIcon));
            }
        }
    }

    private Bitmap decodeIcon(Uri uri) {
        // Target edge in pixels, used for both the width and the height of the stored icon.
        int size = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        try {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it cannot read. Otherwise the bitmap is
                // scaled with filtering to a square whatever its aspect ratio, so a 400x200 image
                // becomes size by size and is stretched.
                return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, size, size, true);
            } finally {
                // The null check only guards close; the decode above has already run on whatever
                // openInputStream returned.
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing file or a SecurityException from the resolver, ends
            // as a log line and null.
            Logger.warn(TAG, "decodeIcon: " + e);
            return null;
        }
    }

    /** Shows the new label and icon in the lists of the screen below. */
    private void refreshLists() {
        // Null once the dialog is no longer attached to a manager; then there is nothing to
        // refresh.
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        for (Fragment fragment : fm.getFragments()) {
            // Redraws each AppListFragment in the manager, not only the one that opened the
            // dialog; one whose adapter is not yet created is skipped.
            if (fragment instanceof AppListFragment && ((AppListFragment) fragment).getAdapter() != null) {
                ((AppListFragment) fragment).getAdapter().notifyDataSetChanged();
            }
        }
    }
}
