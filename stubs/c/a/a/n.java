// Stand-in (image loading library, see e.java): a change applied to a loaded bitmap before it is
// shown.
package c.a.a;

import android.graphics.Bitmap;

public interface n {
    Bitmap a(Bitmap source);
}
