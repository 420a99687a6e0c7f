/*
 * Declares the HTTP operations a client subclass supplies; get is a plain request that sends no
 * headers and collects no response headers.
 */
package app.http;

import java.util.List;
import java.util.Map;

public abstract class BaseHttpClient {
	public abstract String post(String url, Map<String, String> paramMap);

	public String get(String url) {
		return request(url, null, null);
	}

	public abstract String request(String url,
			Map<String, String> headerMap,
			Map<String, List<String>> resHeaders);
}
