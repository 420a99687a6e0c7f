package app.base.lib.util.task;

import java.util.concurrent.Future;

/**
 * Work for TaskService: doInBackground runs on a worker thread, then onResult on the main thread
 * with its result, or with what it threw, and whether the task was cancelled meanwhile.
 */
public abstract class BackgroundTask<T> {
    private volatile boolean cancelled;
    private volatile Future<?> future;

    protected abstract T doInBackground() throws Exception;

    protected abstract void onResult(T result, Throwable throwable, boolean isCancel);

    void setFuture(Future<?> future) {
        this.future = future;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * onResult still runs, with isCancel set. mayInterrupt interrupts a running doInBackground.
     */
    public void cancel(boolean mayInterrupt) {
        cancelled = true;
        Future<?> running = future;
        if (running != null) {
            running.cancel(mayInterrupt);
        }
    }
}
