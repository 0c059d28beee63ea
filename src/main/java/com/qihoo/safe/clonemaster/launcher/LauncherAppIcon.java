/*
 * Home grid cell that binds an app's frame, icon, label and tip, and draws install progress with
 * an InstallProgressDrawable laid over the icon. While attached, the cell listens on the default
 * EventBus and reacts only to events whose package matches the one given to setPackage. A recycled
 * cell therefore needs reset and its new package before it follows another app. Progress arrives
 * in percent and reaches the drawable as a fraction.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.model.InstallProgress;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One cell of the home grid: a frame, the app's icon, its label, a first-use tip and, while the
 * clone installs, a progress overlay that follows the InstallProgress events of its package.
 */
public class LauncherAppIcon extends FrameLayout {
    private View iconFrame;
    private ImageView icon;
    private TextView label;
    private View tip;
    private InstallProgressDrawable progressDrawable;
    /**
     * Null until setPackage and again after reset; while it is null, no progress event applies to
     * this cell.
     */
    private String packageName;

    public LauncherAppIcon(Context context) {
        super(context);
    }

    public LauncherAppIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconFrame = findViewById(R.id.iconFrame);
        icon = findViewById(R.id.icon);
        label = findViewById(R.id.label);
        tip = findViewById(R.id.tip);
        progressDrawable = new InstallProgressDrawable(
                getResources().getDimensionPixelSize(R.dimen.app_icon_corner_radius),
                ContextCompat.getColor(getContext(), R.color.install_progress_color));
        // Added to the icon's overlay, so the progress draws on top of the image without taking
        // part in layout.
        icon.getOverlay().add(progressDrawable);
        icon.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Overlay drawables are not sized by the view, so the bounds follow the icon on
                // every layout: left 10, right 58, top 0, bottom 48 gives 0,0 to 48,48.
                progressDrawable.setBounds(0, 0, right - left, bottom - top);
            }
        });
    }

    public void setIconFrameResource(int resId) {
        iconFrame.setBackgroundResource(resId);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setLabel(CharSequence text) {
        label.setText(text);
    }

    public void setTipVisible(boolean visible) {
        tip.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public void setInstalling(boolean installing) {
        progressDrawable.setInstalling(installing);
    }

    /** Progress in percent. */
    public void setInstallProgress(int progress) {
        // The float divisor turns 75 into 0.75; integer division would give 0.
        progressDrawable.setProgress(progress / 100f);
    }

    /** Clears the cell before it is reused for another item. */
    public void reset() {
        packageName = null;
        setInstalling(false);
        setInstallProgress(0);
        icon.setImageDrawable(null);
        label.setText(null);
        // Clearing the listeners keeps a recycled cell from acting for its previous app.
        setOnClickListener(null);
        setOnLongClickListener(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Checked first because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach lets the bus drop its reference to this view.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Delivered on the main thread, so the view updates here need no thread switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstallProgress(InstallProgress event) {
        if (packageName != null && packageName.equals(event.packageName)) {
            // Installing stays on below 100: an event with 60 shows 0.6 while installing, and one
            // with 100 turns installing off with progress 1.0.
            setInstalling(event.progress < 100);
            setInstallProgress(event.progress);
        }
    }
}
