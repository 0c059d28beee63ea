/*
 * Shows a two-step rating dialog. Tapping the next button slides the first step out and the star
 * step in. Lifting a finger from the star bar then routes the user by score. Views are bound by
 * ButterKnife in onCreateDialog, so the fields and the next-button handler exist only after that
 * call. A full five-star score opens the app's store listing, and any lower score opens
 * FeedbackActivity.
 */
package com.qihoo.safe.clonemaster.rating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RatingBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.engineering.FeedbackActivity;

public class RatingDialogFragment extends DialogFragment {

    @BindView(R.id.rating) RatingBar mRatingBar;
    @BindView(R.id.step1) View mStep1;
    @BindView(R.id.step2) View mStep2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container;
        // ButterKnife.bind must run before mRatingBar is used below.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rating, null, false);
        ButterKnife.bind(this, contentView);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(contentView);
        mRatingBar.setRating(5f);
        mRatingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event triggers routing, so dragging across the stars routes
                // once, with the score the bar holds at that moment. Returning false lets the bar
                // keep handling the touch itself.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float newRating = mRatingBar.getRating();
                    handleRating(newRating);
                }
                return false;
            }
        });
        return builder.create();
    }

    @OnClick(R.id.next)
    void showRating() {
        // The width is read at click time, after layout has run. Step1 moves from 0 to -width
        // while step2 moves from +width to 0; for example, a 600px step slides step2 from 600 to
        // 0.
        int width = mStep1.getMeasuredWidth();
        AnimatorSet set = new AnimatorSet();
        Animator animatorOut = ObjectAnimator.ofFloat(mStep1, "translationX", 0, -width);
        Animator animatorIn = ObjectAnimator.ofFloat(mStep2, "translationX", width, 0);
        set.playTogether(animatorOut, animatorIn);
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator(2.5f));
        // Step2 must be visible while it slides in, and step1 is hidden only after it has fully
        // left the view.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mStep2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStep1.setVisibility(View.INVISIBLE);
            }
        });
        set.start();
    }

    private void handleRating(float newRating) {
        // Only a full 5.0 goes to the store; 4.5 or anything lower goes to feedback.
        if (newRating >= 5f) {
            openStore();
        } else {
            openFeedback(newRating);
        }
    }

    private void openFeedback(float rating) {
        Intent intent = new Intent(getContext(), FeedbackActivity.class);
        startActivity(intent);
    }

    private void openStore() {
        String appPackage = getContext().getPackageName();
        // Tries the store app's market scheme first. If no activity handles it,
        // ActivityNotFoundException falls back to the web store page for the same package id, with
        // NEW_TASK added on both paths.
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) { // market app not installed
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        }
    }


}
