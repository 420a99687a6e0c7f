package app.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StreamUtils {

	/**
	 * Null gives null, so the caller's null check still applies.
	 */
	public static InputStream toInputStream(byte[] data) {
		return data == null ? null : new ByteArrayInputStream(data);
	}
}
