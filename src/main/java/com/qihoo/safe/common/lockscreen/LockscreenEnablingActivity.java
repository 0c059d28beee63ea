/*
 * Shows a confirmation screen for turning the feature on. Opening it calls startUserEnabling, and
 * each button ends that session and closes the screen. OK enables the lock screen and then reports
 * leaveUserEnabling(true); close only reports leaveUserEnabling(false).
 */
package com.qihoo.safe.common.lockscreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 *
 * 功能开启提示界面，调用时只显示注意事项
 * 等待用户确认后再进入开启
 *
 */

public class LockscreenEnablingActivity extends AppCompatActivity {

    private View okButton;
    private View closeButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LockscreenResources.LayoutRes.lockscreen_activity_enabling);

        okButton = findViewById(LockscreenResources.IdRes.lockscreen_dialog_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEnabledAndFinish(true);
            }
        });

        closeButton = findViewById(LockscreenResources.IdRes.lockscreen_dialog_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEnabledAndFinish(false);
            }
        });

        // This is called after both click listeners are set, so the session it opens can always be
        // ended from the buttons.
        LockscreenManager.getInstance().startUserEnabling();
    }

    /**
     * Back is ignored, so the buttons are the way to leave this screen.
     */
    @Override public void onBackPressed() {}

    private void setEnabledAndFinish(boolean enabled) {
        if (enabled) {
            // The lock screen is enabled before leaveUserEnabling is reported.
            LockscreenManager.getInstance().userEnableLockscreen();
        }
        LockscreenManager.getInstance().leaveUserEnabling(enabled);
        finish();
    }
}
