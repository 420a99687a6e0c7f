// Stand-in (runtime permission library, see c_2.java): the request's course, b when the system
// request is shown, a when it is over.
package c.c.a.a.e;

import android.app.Activity;

public interface a_2 {
    void a();

    void b(c.c.a.a.d.a_2[] infos, Activity activity);
}
