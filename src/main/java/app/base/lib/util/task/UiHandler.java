package app.base.lib.util.task;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main thread, shared by the whole app.
 */
public class UiHandler extends Handler {
    private static volatile UiHandler instance;

    private UiHandler() {
        super(Looper.getMainLooper());
    }

    public static UiHandler getInstance() {
        if (instance == null) {
            synchronized (UiHandler.class) {
                if (instance == null) {
                    instance = new UiHandler();
                }
            }
        }
        return instance;
    }
}
