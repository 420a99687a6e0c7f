// Stand-in for the image loading library the app was built with (shipped under the shortened
// package c.a.a, which no registry serves): e.q(Context) / e.r(Activity) start a request, t(url)
// names the image. Loading is real: see a_2.
package c.a.a;

import android.app.Activity;
import android.content.Context;

public class e {
    private final Context context;

    private e(Context context) {
        this.context = context;
    }

    public static e q(Context context) {
        return new e(context);
    }

    public static e r(Activity activity) {
        return new e(activity);
    }

    public a_2 t(String url) {
        return new a_2(context, url);
    }
}
