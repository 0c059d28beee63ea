/*
 * Shows a cancelable dialog built from the teaching layout, whose two rows each open a guide
 * video. The layout is inflated and its views bound before the dialog is built, so the click
 * handlers are attached to the same rows the dialog shows. Each handler first asks for a video app
 * through the vnd.youtube scheme and, if starting that activity throws, opens the same video's web
 * page instead.
 */
package com.qihoo.safe.clonemaster.guide;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.parallelspace.doubleaccount.clonemasterpro.R;

/**
 * guide page dialog fragment, teaching user to clone master
 */
public class GuideDialogFragment extends DialogFragment {

    @BindView(R.id.video_1)
    LinearLayout video_1;

    @BindView(R.id.video_2)
    LinearLayout video_2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_teaching, null, false);

        ButterKnife.bind(this, contentView);

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(contentView);
        builder.setCancelable(true);

        return builder.create();
    }

    @OnClick(R.id.video_1)
    void showVideo1() {
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://ZYrnhM8u8gA"));
            // This throws, typically ActivityNotFoundException, when no installed app handles the
            // vnd.youtube scheme, and the catch then falls back to the web address in a browser.
            this.startActivity(appIntent);
        } catch (Exception ex) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=ZYrnhM8u8gA"));
            this.startActivity(webIntent);
        }
    }

    @OnClick(R.id.video_2)
    void showVideo2() {
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://vyJZ_Me2ab0"));
            this.startActivity(appIntent);
        } catch (Exception ex) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=vyJZ_Me2ab0"));
            this.startActivity(webIntent);
        }
    }
}
