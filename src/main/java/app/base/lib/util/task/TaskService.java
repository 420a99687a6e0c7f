package app.base.lib.util.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, and delayed work on it.
 */
public class TaskService {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public <T> void execute(final BackgroundTask<T> task) {
        task.setFuture(executor.submit(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Throwable error = null;
                try {
                    result = task.doInBackground();
                } catch (Throwable e) {
                    error = e;
                }
                final T finalResult = result;
                final Throwable finalError = error;
                UiHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        task.onResult(finalResult, finalError, task.isCancelled());
                    }
                });
            }
        }));
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        UiHandler.getInstance().postDelayed(runnable, delayMillis);
    }
}
