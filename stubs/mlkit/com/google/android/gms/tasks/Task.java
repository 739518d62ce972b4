/*
 * Stand-in for Google Play services' Task, for the ML Kit text-recognition replacement in
 * stubs/mlkit: a result that is computed on a background thread and awaited with Tasks.await.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class Task<TResult> {
    final FutureTask<TResult> future;

    public Task(Callable<TResult> work) {
        future = new FutureTask<>(work);
        Thread thread = new Thread(future, "task-worker");
        thread.setDaemon(true);
        thread.start();
    }
}
