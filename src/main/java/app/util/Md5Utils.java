/*
 * Computes lowercase hexadecimal MD5 digests of byte arrays or streams, returning null on failure.
 */
package app.util;

import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Utils {
	public static String md5(byte[] data) {
		return Md5Utils.md5Stream(StreamUtils.toInputStream(data));
	}

	public static String md5Stream(InputStream source) {
		if (source == null)
			return null;

		// Reads 16 KiB at a time. Any exception gives null, and the source is closed in finally on
		// every path.
		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			int len = 0;
			byte[] buffer = new byte[1024 * 16];
			while ((len = source.read(buffer)) > 0) {
				mDigest.update(buffer, 0, len);
			}
			return toHex(mDigest.digest());
		} catch (Exception e) {
			return null;
		} finally {
			FileUtils.closeQuietly(source);
		}
	}

	private static String toHex(byte[] ba) {
		if (ba == null)
			return null;

		StringBuilder str = new StringBuilder(128);
		for (int i = 0; i < ba.length; i++) {
			// Each byte becomes two characters, high nibble first: 0xAF gives 10, so 10-10+0x61 =
			// 'a', then 15 gives 'f'. Masking with 0x0F drops the sign-extended bits of negative
			// bytes. A 16-byte digest yields 32 characters.
			int ch = (ba[i] >> 4) & 0x0F;
			if (ch > 9) {
				ch = ch - 10 + 0x61;
			} else {
				ch = ch + 0x30;
			}

			str.append((char) ch);
			ch = ba[i] & 0x0F;
			if (ch > 9) {
				ch = ch - 10 + 0x61;
			} else {
				ch = ch + 0x30;
			}

			str.append((char) ch);
		}

		return str.toString();
	}
}
