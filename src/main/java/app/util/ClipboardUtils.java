/*
 * Places text on the system clipboard with leading and trailing whitespace removed.
 */
package app.util;

import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {

	public static void copyText(String clipContent, Context context) {
		ClipboardManager clipboardManager = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// trim() is called on clipContent, so it must not be null.
		clipboardManager.setText(clipContent.trim());
	}
}
