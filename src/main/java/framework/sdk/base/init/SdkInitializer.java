/*
 * init first copies the stored debug preference into AppConfig.debug. It then takes the handler
 * that is already installed and replaces it with one that starts CrashCaughtActivity, passing the
 * stack trace under the "stacktrace" extra, and then hands the throwable on.
 */
package framework.sdk.base.init;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import app.core.AppConfig;
import app.settings.PrefSettings;
import com.evtavan.violintuner.crash.CrashCaughtActivity;

/**
 * Runs once at start, after the services are registered: an uncaught exception opens the crash
 * screen with its stack trace before the default handler ends the process, and the permission
 * library learns the application. LogUtils writes when the stored debug flag is on.
 */
public class SdkInitializer {

    public static void init(final Application app) {
        c.c.a.a.c_2.k().a(app);
        AppConfig.debug = PrefSettings.getInstance().isDebugMode();
        // Captured before it is replaced, so the crash still reaches the earlier handler. If there
        // was none, only the crash screen is started.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Intent intent = new Intent(app, CrashCaughtActivity.class);
                intent.putExtra("stacktrace", Log.getStackTraceString(throwable));
                // Starting an activity from the application rather than from an activity needs
                // NEW_TASK. CLEAR_TASK removes the activities that were in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                app.startActivity(intent);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
