/*
 * onPrepare runs on the calling thread before the work is queued. The work runs on a shared pool,
 * and onSuccess or onError is posted to the main looper afterwards. Without a listener the work
 * still runs and its result is discarded.
 */
package app.vpn.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread and reports its result, or its failure, on the main thread.
 */
public class BaseTask {

    public interface OnTaskListener {
        default void onPrepare() {}

        void onSuccess(Object result);

        default void onError() {}
    }

    /**
     * Creates threads as needed and reuses idle ones, so tasks never wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Callable<?> work, OnTaskListener listener) {
        if (listener != null) listener.onPrepare();
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                Object result = work.call();
                if (listener != null) main.post(() -> listener.onSuccess(result));
            } catch (Exception e) {
                // Any exception, checked or runtime, ends in onError, and onSuccess is then not
                // called.
                e.printStackTrace();
                if (listener != null) main.post(listener::onError);
            }
        });
    }
}
