/*
 * Tutorial banner page that setContent fills with an image, a title and a message resource, and
 * makes clickable to start a given activity class. The child views are looked up by id on each
 * call, so the layout must already contain image, title and message views.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parallelspace.doubleaccount.clonemasterpro.R;

/**
 * A tutorial page of the banner: a picture, a title and a message; a tap opens the screen it
 * tells of.
 */
public class BannerTutorialView extends LinearLayout {

    public BannerTutorialView(Context context) {
        super(context);
    }

    public BannerTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(@DrawableRes int imageRes, @StringRes int titleRes, @StringRes int messageRes,
                           final Class<?> target) {
        ((ImageView) findViewById(R.id.image)).setImageResource(imageRes);
        ((TextView) findViewById(R.id.title)).setText(titleRes);
        ((TextView) findViewById(R.id.message)).setText(messageRes);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                // Builds an explicit intent for target and starts it from the context the view was
                // created with.
                context.startActivity(new Intent(context, target));
            }
        });
    }
}
