// Stand-in (image loading library, see e.java): one image request. j(view) fetches the URL off the
// main thread, decodes it, applies v() (a centred square crop) and the E(...) transforms in order,
// and shows the result in the view on the main thread. A failed load leaves the view as it was.
package c.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private final Context context;
    private final String url;
    private final List<n> transforms = new ArrayList<>();
    private boolean squareCrop;

    a_2(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public a_2 E(n transform) {
        transforms.add(transform);
        return this;
    }

    public a_2 v() {
        squareCrop = true;
        return this;
    }

    public void j(final ImageView view) {
        if (url == null || url.isEmpty()) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    return;
                }
                if (squareCrop) {
                    int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                            (bitmap.getHeight() - side) / 2, side, side);
                }
                for (n transform : transforms) {
                    bitmap = transform.a(bitmap);
                }
                final Bitmap result = bitmap;
                main.post(() -> view.setImageBitmap(result));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, "image " + context.getPackageName()).start();
    }
}
