package com.brilanor.app.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.brilanor.app.core.AppUpdateManager;

public final class AppUpdateJobService extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        // The update check runs off the main thread; the job finishes when it returns.
        new Thread(() -> {
            AppUpdateManager.backgroundCheck(this);
            jobFinished(params, false);
        }, "BingwaAppUpdate").start();
        // True keeps the job open until jobFinished is called from the thread.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // True asks the scheduler to retry a job stopped early.
        return true;
    }
}
