package com.brilanor.app;

import android.os.HandlerThread;

import com.brilanor.app.core.AccountSessionMonitor;
import com.brilanor.app.core.FailureRetryScheduler;
import com.brilanor.app.core.RemoteControlManager;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.TransactionProcessorService;
import com.brilanor.app.service.UssdAccessibilityService;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Robolectric gives each test a new Application and data directory but keeps the app's classes,
 * so the state a real process starts without would leak from one test into the next. Before each
 * test's Application is created this drops it, as a new process would: the services' worker
 * threads, the database instance, the started flags and polls of the account monitor and remote
 * control, the monitor service, the transaction processor with its worker and pending dial, the
 * failure-retry clock's tick, and the accessibility service's connection.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            // The earlier test's service workers end first, so none of them opens the database
            // again with that test's context.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.getName().startsWith("Bingwa")) {
                    ((HandlerThread) thread).quit();
                    thread.join(5_000L);
                }
            }
            AppDatabase database = (AppDatabase) take(AppDatabase.class, "instance", null);
            if (database != null) database.close();
            take(AccountSessionMonitor.class, "started", false);
            Object monitor = field(AccountSessionMonitor.class, "WORKER").get(null);
            Field delegate = field(monitor.getClass().getSuperclass(), "e");
            ((ScheduledThreadPoolExecutor) delegate.get(monitor)).getQueue().clear();
            ((AtomicBoolean) field(RemoteControlManager.class, "STARTED").get(null)).set(false);
            ScheduledExecutorService remote = (ScheduledExecutorService) take(RemoteControlManager.class, "worker", null);
            if (remote != null) remote.shutdownNow();
            take(BingwaMonitorService.class, "activeInstance", null);
            take(BingwaMonitorService.class, "foregroundReady", false);
            TransactionProcessorService processor = (TransactionProcessorService) take(TransactionProcessorService.class, "instance", null);
            if (processor != null) processor.onDestroy();
            take(TransactionProcessorService.class, "monitorRunning", false);
            ((AtomicReference<?>) field(TransactionProcessorService.class, "PENDING_DIAL").get(null)).set(null);
            ScheduledFuture<?> retryTick = (ScheduledFuture<?>) take(FailureRetryScheduler.class, "fastRetryFuture", null);
            if (retryTick != null) retryTick.cancel(false);
            take(UssdAccessibilityService.class, "controllerConnected", false);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object take(Class<?> owner, String name, Object fresh) throws ReflectiveOperationException {
        Field field = field(owner, name);
        Object old = field.get(null);
        field.set(null, fresh);
        return old;
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
