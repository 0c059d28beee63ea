/*
 * Text view that shows the current date, as weekday plus abbreviated month and day, in a fixed or
 * device time zone. A zone ID can come from the timeZone layout attribute or from setTimeZone;
 * with none, the device default is used and followed as it changes. While attached, a receiver
 * refreshes the text each minute and on time or zone changes.
 */
package com.qihoo.safe.common.lockscreen.datetime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.qihoo.safe.common.lockscreen.LockscreenResources;

import java.util.Calendar;
import java.util.Formatter;
import java.util.TimeZone;

public class TextCalendar extends AppCompatTextView {

    private boolean attached;
    /**
     * Null means follow the device zone; otherwise it is a zone ID passed to TimeZone.getTimeZone.
     */
    private String timeZone;
    /**
     * Rebuilt whenever the zone may have changed; only its zone matters between updates, since
     * updateText resets its time.
     */
    private Calendar calendar;

    public TextCalendar(Context context) {
        super(context);
        init();
    }

    public TextCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, LockscreenResources.styleable.TextCalendar, defStyleAttr, 0);
        try {
            // A missing attribute leaves timeZone null, which selects the device default zone.
            timeZone = typedArray.getString(LockscreenResources.styleable.TextCalendar_timeZone);
        } finally {
            typedArray.recycle();
        }

        init();
    }

    public TextCalendar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        updateCalendar(timeZone);
    }

    private void updateCalendar(String timeZone) {
        if (timeZone != null) {
            // An unrecognized ID falls back to GMT, as TimeZone.getTimeZone does.
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        } else {
            calendar = Calendar.getInstance();
        }
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Passing null switches back to the device zone.
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        updateCalendar(timeZone);
        updateText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            registerTimeReceiver();
            // Rebuilt on attach so a device zone change missed while detached is applied before
            // the first text update.
            updateCalendar(timeZone);
            updateText();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            unregisterTimeReceiver();
            attached = false;
        }
    }

    private void registerTimeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // The view's handler delivers broadcasts on its UI thread; TIME_TICK arrives once a
        // minute.
        getContext().registerReceiver(receiver, filter, null, getHandler());
    }

    private void unregisterTimeReceiver() {
        getContext().unregisterReceiver(receiver);
    }

    private void updateText() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Shows the weekday, then the abbreviated month and day, separated by a comma, in the
        // calendar's zone.
        setText(String.format("%1$s, %2$s",
                DateUtils.formatDateRange(getContext(), new Formatter(), calendar.getTimeInMillis(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY, calendar.getTimeZone().getID()),
                DateUtils.formatDateRange(getContext(), new Formatter(), calendar.getTimeInMillis(), calendar.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE, calendar.getTimeZone().getID())));
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a view following the device zone reacts to zone changes, taking the new zone
            // from the broadcast's extra; an explicit zone stays fixed.
            if (timeZone == null && Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String timeZone = intent.getStringExtra(Intent.EXTRA_TIMEZONE);
                updateCalendar(timeZone);
            }

            // Every broadcast, including the minute tick, redraws the text from the current clock.
            updateText();
        }
    };
}
