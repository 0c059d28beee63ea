/*
 * Pattern lock over a grid of tappable dots: each child of the pattern view adds its 1-based
 * number to input once, and the OK button then checks or stores the result. In set mode a pattern
 * of at least MIN_DOTS dots is written through SecurityStore under STREAM_NAME. In lock mode the
 * input must equal what readStored reads back from that stream. Every error clears the input and
 * the dot highlights, so the user starts over. SettingsActivity uses the same stream name to test
 * for the pattern and delete it.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.core.util.Logger;
import com.qihoo.safe.clonemaster.util.SecurityStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The pattern lock: the user taps the dots of a 3x3 grid in order and confirms. In the lock mode
 * the result is RESULT_OK once the pattern matches the stored one, and back leaves the lock in
 * place; with EXTRA_SET_PATTERN the entered pattern is stored instead.
 */
public class GestureLoginActivity extends AppCompatActivity {
    private static final String TAG = GestureLoginActivity.class.getSimpleName();
    public static final String EXTRA_SET_PATTERN = "set_pattern";
    /**
     * Package-visible so SettingsActivity opens and deletes the same stream.
     */
    static final String STREAM_NAME = "SecurityQuestion";
    private static final int MIN_DOTS = 4;

    /**
     * Dots entered so far as digits, so tapping dots 1, 4, 7 and 5 gives "1475"; with the 3x3 grid
     * each dot is one digit.
     */
    private final StringBuilder input = new StringBuilder();
    private boolean setMode;
    private TextView message;

    public static Intent createSetIntent(Context context) {
        return new Intent(context, GestureLoginActivity.class).putExtra(EXTRA_SET_PATTERN, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setMode = getIntent().getBooleanExtra(EXTRA_SET_PATTERN, false);
        message = (TextView) findViewById(R.id.message);
        message.setText(setMode ? R.string.message_pattern_set : R.string.message_pattern_enter);

        ViewGroup dots = (ViewGroup) findViewById(R.id.pattern);
        for (int i = 0; i < dots.getChildCount(); i++) {
            // 1-based and final so that each listener keeps its own dot number.
            final int dot = i + 1;
            dots.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A dot already in the pattern is ignored, so tapping it again neither repeats
                    // it nor changes the order.
                    if (input.indexOf(String.valueOf(dot)) < 0) {
                        input.append(dot);
                        v.setSelected(true);
                    }
                }
            });
        }
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    private void confirm() {
        String pattern = input.toString();
        if (setMode) {
            // Fewer than MIN_DOTS dots, such as "123", are rejected before anything is stored.
            if (pattern.length() < MIN_DOTS) {
                showError(R.string.message_pattern_too_short);
            } else if (store(pattern)) {
                setResult(RESULT_OK);
                finish();
            } else {
                showError(R.string.message_pattern_error);
            }
        } else if (pattern.equals(readStored())) {
            setResult(RESULT_OK);
            finish();
        } else {
            showError(R.string.message_pattern_wrong);
        }
    }

    private void showError(int messageRes) {
        message.setText(messageRes);
        // Cleared here so the next attempt starts empty instead of being appended to the failed
        // one.
        input.setLength(0);
        ViewGroup dots = (ViewGroup) findViewById(R.id.pattern);
        for (int i = 0; i < dots.getChildCount(); i++) {
            dots.getChildAt(i).setSelected(false);
        }
    }

    private String readStored() {
        try {
            InputStream in = SecurityStore.getInstance(this).openStream(STREAM_NAME);
            // A null stream is treated as meaning no pattern is stored.
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[64];
                int n;
                // Copies 64-byte chunks until read returns no more bytes.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // Decoded with the same UTF-8 charset that store encodes with, so confirm compares
                // the same digits.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.warn(TAG, "read pattern: " + e);
            return null;
        }
    }

    private boolean store(String pattern) {
        try {
            OutputStream out = SecurityStore.getInstance(this).createStream(STREAM_NAME);
            try {
                out.write(pattern.getBytes("UTF-8"));
            } finally {
                // close runs even if the write throws, and a failure in either one is caught
                // below.
                out.close();
            }
            // Reached only when both the write and the close succeeded.
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "store pattern: " + e);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (setMode) {
            // In set mode back just leaves, so the result stays at its default of RESULT_CANCELED
            // and the caller sees no RESULT_OK.
            super.onBackPressed();
        } else {
            // The lock stays until the pattern matches.
            moveTaskToBack(true);
        }
    }
}
