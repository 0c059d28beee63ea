/*
 * Shows a full-screen interstitial ad in its own activity and reports the outcome by local
 * broadcast. The ad unit comes from the placementId intent extra. The activity broadcasts a result
 * when the ad loads, fails or is closed. It finishes on failure, on close, or when it is paused.
 */
package com.lorbevel.ads;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.lorbevel.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.qihoo.safe.lorbevel.ads.R;

public class InterstitialAdActivity extends AppCompatActivity {

    static final String TAG = InterstitialAdActivity.class.getSimpleName();

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitialad);
        Intent intent = getIntent();
        // Without an intent or an ad unit nothing can load, so failure is broadcast and the
        // activity ends at once.
        if (intent == null) {
            sendResult(2);
            finish();
            return;
        }
        String placementId = intent.getStringExtra("placementId");
        if (placementId == null) {
            sendResult(2);
            finish();
            return;
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(placementId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Logger.debug(TAG, "onAdLoaded");
                // Result 1 is sent before the ad is shown. Result 3 follows later, when the user
                // closes the ad.
                sendResult(1);
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.debug(TAG, "onAdFailedToLoad %d", errorCode);
                sendResult(2);
                finish();
            }

            @Override
            public void onAdClosed() {
                Logger.debug(TAG, "onAdClosed");
                sendResult(3);
                finish();
            }
        });
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    // Broadcasts the interstitial outcome: 1 loaded, 2 failed, 3 closed.
    private void sendResult(int extra) {
        Intent intent = new Intent("interstitial_result");
        intent.putExtra("result", extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that is not already part of finishing ends the activity, so it is not left in
        // the back stack to be resumed.
        if (!isFinishing()) { finish(); }
    }

}
