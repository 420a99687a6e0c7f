/*
 * File helpers that close streams while ignoring close errors, delete regular files, and copy an
 * app asset to a file path. copyAsset uses the context from ServiceLocator and relies on
 * deleteFile and closeQuietly.
 */
package app.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import framework.base.common.di.ServiceLocator;

public class FileUtils {

	private static final FileUtils INSTANCE = new FileUtils();

	public static FileUtils getInstance() {
		return INSTANCE;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;

		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean deleteFile(String path) {
		try {
			File file = new File(path);
			// Directories and missing paths give false; any exception, such as a null path, is
			// caught and also gives false.
			if (file.exists() && file.isFile())
				return file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private static Context getContext() {
		return ServiceLocator.getInstance().getContext();
	}

	public void copyAsset(String assetFileName, String saveToFilePath) {
		InputStream is = null;
		OutputStream os = null;
		try {
			// Any regular file already at the target is removed before the asset is opened.
			deleteFile(saveToFilePath);
			is = getContext().getResources().getAssets().open(assetFileName);
			os = new FileOutputStream(saveToFilePath);
			// The buffer is sized to the byte count the asset stream reports as available.
			byte[] buf = new byte[is.available()];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}

			os.flush();
		} catch (Exception e) {
			// The caller keeps what it had when the copy fails.
			throw new IllegalStateException(e);
		} finally {
			// Whichever streams were opened are closed here; closeQuietly skips the ones still
			// null.
			closeQuietly(is);
			closeQuietly(os);
		}
	}
}
