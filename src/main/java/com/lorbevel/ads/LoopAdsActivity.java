/*
 * Shows banner ads one at a time in a screen with close and reload buttons. It rebuilds a
 * composite placement from the serialized builder sent by CompositePlacement.load and loads an ad
 * on start and on each reload. Each ad that loads replaces the container's content. When every
 * network fails, a no-fill toast appears and the screen closes.
 */
package com.lorbevel.ads;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.qihoo.safe.lorbevel.ads.R;

public class LoopAdsActivity extends AppCompatActivity {

    private ImageButton closeButton;
    private FrameLayout adContainer;
    private ImageButton reloadButton;
    private CompositePlacement placement;
    private boolean animate = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loopads);

        closeButton = (ImageButton) findViewById(R.id.button_close);
        reloadButton = (ImageButton) findViewById(R.id.button_reload);
        adContainer = (FrameLayout) findViewById(R.id.ad_container);
        Placement.Builder builder = (Placement.Builder) getIntent().getSerializableExtra("builder");
        // Loop must be turned off here; otherwise this placement's load would start this activity
        // again instead of loading ads.
        placement = new CompositePlacement(builder.setLoop(false));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAd();
            }
        });

        loadAd();
    }

    private void loadAd() {

        // The reload button stays hidden and disabled until an ad arrives, so only one load runs
        // at a time.
        reloadButton.setVisibility(View.INVISIBLE);
        reloadButton.setEnabled(false);
        placement.load(new AdNetwork.AdListener() {
            @Override
            public void onAdClicked() {}

            @Override
            public void onAdLoaded(AdContent view) {
                showAd(view);
                reloadButton.setVisibility(View.VISIBLE);
                reloadButton.setEnabled(true);
            }

            @Override
            public void onAdFailedToLoad() {
                Toast.makeText(LoopAdsActivity.this, R.string.ad_no_fill, Toast.LENGTH_SHORT).show();
                finish();
            }

        });

    }

    private void showAd(AdContent view) {
        // Clears the previous ad so the container only ever holds the latest view.
        adContainer.removeAllViews();
        View view1 = view.getView();
        adContainer.addView(view1);
        if (animate) {
            // Grows the view from 10% to full size around its centre over 500 ms, slowing toward
            // the end, and keeps the final scale.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setInterpolator(new DecelerateInterpolator());
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(500);
            view1.startAnimation(scaleAnimation);
        }
        // Only the first ad animates; later reloads swap the view in directly.
        animate = false;
    }

}
