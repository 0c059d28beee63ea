package com.qihoo.safe.clonemaster.analytics;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

/**
 * Runs the periodic job that EventTracker schedules on Lollipop and later; each run is one poke.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PokeJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        EventTracker.INSTANCE.onPoke();
        // The work is done synchronously, so nothing is left running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
