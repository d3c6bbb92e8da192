/*
 * Runs an update check for JobScheduler on a separate thread and reports the job finished when the
 * check returns.
 */
package com.melnozo.apps;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Quiet background update check run by JobScheduler, off the main thread. */
public class CheckJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Updater.check(CheckJobService.this, true);
                jobFinished(params, false);
            }
        }).start();
        // Returning true tells JobScheduler the work continues on the thread; jobFinished with
        // false asks for no reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
