// Stand-in for the runtime permission library the app was built with (shipped under the shortened
// package c.c.a.a, which no registry serves). k() is the one instance; a(app) lets it follow the
// app's activities; g(perm) tells whether a permission is granted; d(perm, result, state) asks for
// it from the resumed activity through the system's request, and reports when that activity comes
// back to the front: granted (result.b) or denied (result.a), then done (state.a). state.b is told
// when the request is shown.
package c.c.a.a;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();
    private Application app;
    private Activity resumed;
    private Activity asking;
    private boolean askingPaused;
    private String askedPermission;
    private c.c.a.a.e.b_2 askedResult;
    private c.c.a.a.e.a_2 askedState;

    public static c_2 k() {
        return INSTANCE;
    }

    public void a(Application application) {
        app = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed = activity;
                if (activity == asking && askingPaused) {
                    asking = null;
                    c.c.a.a.d.a_2 info = g(askedPermission)[0];
                    if (info.b()) {
                        askedResult.b(info);
                    } else {
                        askedResult.a(info);
                    }
                    askedState.a();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == asking) {
                    askingPaused = true;
                }
                if (activity == resumed) {
                    resumed = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public c.c.a.a.d.a_2[] g(String... permissions) {
        c.c.a.a.d.a_2[] infos = new c.c.a.a.d.a_2[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            infos[i] = new c.c.a.a.d.a_2(permissions[i], app.checkSelfPermission(permissions[i])
                    == PackageManager.PERMISSION_GRANTED);
        }
        return infos;
    }

    public void d(String permission, c.c.a.a.e.b_2 result, c.c.a.a.e.a_2 state) {
        c.c.a.a.d.a_2[] infos = g(permission);
        if (infos[0].b() || resumed == null) {
            if (infos[0].b()) {
                result.b(infos[0]);
            } else {
                result.a(infos[0]);
            }
            state.a();
            return;
        }
        asking = resumed;
        askingPaused = false;
        askedPermission = permission;
        askedResult = result;
        askedState = state;
        state.b(infos, asking);
        asking.requestPermissions(new String[]{permission}, 1);
    }
}
