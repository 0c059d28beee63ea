/*
 * Feedback screen: the send button trims the text, refuses empty input with a toast, and otherwise
 * builds a plain-text share intent. Its subject joins the feedback title with the app name, and
 * its body ends with the device model and Android version. The user picks the sending app from a
 * chooser, and the screen closes only once the chooser has started.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.analytics.EventTracker;
import com.qihoo.safe.clonemaster.util.ToastUtil;

/**
 * Lets the user write feedback and send it with an app of their choice.
 */
public class FeedbackActivity extends AppCompatActivity {
    private EditText feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        feedback = (EditText) findViewById(R.id.feedback);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.INSTANCE.onScreen(EventTracker.Screen.FEEDBACK);
    }

    private void send() {
        String text = feedback.getText().toString().trim();
        if (text.isEmpty()) {
            ToastUtil.showToast(this, getString(R.string.message_feedback_empty));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_feedback) + " - " + getString(R.string.app_name));
        // Device details follow a blank line so they stay apart from the user's text: the body is
        // the text, two newlines, the model, then ", Android " and the release string.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.title_feedback)));
            // finish is reached only if startActivity did not throw, so the typed text survives a
            // failed send.
            finish();
        } catch (ActivityNotFoundException e) {
            // Thrown when nothing can show the chooser; the screen stays open and only a toast
            // appears.
            ToastUtil.showToast(this, getString(R.string.message_feedback_no_app));
        }
    }
}
