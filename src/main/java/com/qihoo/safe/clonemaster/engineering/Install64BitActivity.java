/*
 * Screen for the 64-bit companion package. Each resume rereads Install64Status and picks one of
 * three states: not installed or out of date shows a message and an install or upgrade button, and
 * otherwise the button is hidden. The button opens a store link, preferring the URL from
 * Analytics, then a market URI for the companion package, and last a web store page.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.Analytics;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.core.CoreConfig;
import com.qihoo.safe.clonemaster.core.runtime.Install64Status;

/**
 * Offers the 64-bit companion: install it, upgrade it, or says that it is installed.
 */
public class Install64BitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_64bit);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreLink();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.INSTANCE.onScreen(EventTracker.Screen.BITS64);
        TextView message = (TextView) findViewById(R.id.message);
        Button install = (Button) findViewById(R.id.install);
        // Checked on every resume rather than once in onCreate, so returning from the store after
        // installing shows the new state.
        if (!Install64Status.isInstalled()) {
            message.setText(R.string.message_64bit_install);
            install.setText(R.string.install_64bit);
            install.setVisibility(View.VISIBLE);
        } else if (Install64Status.needsUpgrade()) {
            message.setText(R.string.message_64bit_upgrade);
            install.setText(R.string.action_64bit_upgrade);
            install.setVisibility(View.VISIBLE);
        } else {
            message.setText(R.string.action_64bit_intalled);
            install.setVisibility(View.GONE);
        }
    }

    private void openStoreLink() {
        String storeUrl = Analytics.INSTANCE.getStoreUrl();
        try {
            // A null or empty URL falls back to the market scheme with the companion's package
            // name.
            Uri uri = storeUrl == null || storeUrl.equals("")
                    ? Uri.parse("market://details?id=" + CoreConfig.getBit64PackageName())
                    : Uri.parse(storeUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the first URI; the retry opens a web store page for the
            // same package, which a browser can handle.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + CoreConfig.getBit64PackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
