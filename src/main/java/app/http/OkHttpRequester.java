/*
 * Sends HTTP GET and form-encoded POST requests through one shared OkHttp client and returns the
 * response body as text, or as parsed JSON for getJson and postJson. Every public call goes
 * through execute, which builds the request from the URL and optional headers, adds a form body
 * only for POST, and runs the call synchronously. readBody then turns the response into a string.
 * A null result covers both a call that threw and a non-2xx status. The single instance is created
 * lazily, and its client is configured once in the constructor.
 */
package app.http;

import java.io.IOException;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import app.util.JsonParser;

/**
 * Every client bypasses any system proxy and uses the socket factory from SystemTrustSsl.
 */
public class OkHttpRequester extends BaseHttpClient {
	/**
	 * Built once per instance and reused for every call, so connections are shared across
	 * requests.
	 */
	private OkHttpClient client;
	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile OkHttpRequester INSTANCE;

	private OkHttpRequester() {
		this(0, null);
	}

	private OkHttpRequester(int timeoutMs, OkHttpClient.Builder builder) {
		if (builder == null)
			builder = new OkHttpClient.Builder();

		// A zero or negative timeout leaves OkHttp's own default timeouts in place; the
		// no-argument constructor passes 0.
		if (timeoutMs > 0) {
			builder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
					.readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
					.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		}

		builder = builder.proxy(Proxy.NO_PROXY);
		builder = SystemTrustSsl.useSystemTrust(builder);
		client = builder.build();
	}

	/**
	 * headerMap becomes the request headers. A non-null body makes this a POST, otherwise it is a
	 * GET. Returns null when the call throws an IOException.
	 */
	private Response execute(String url, Map<String, String> headerMap,
			RequestBody body) {
		Request.Builder reqBuilder = buildRequest(url, headerMap);
		if (body != null)
			reqBuilder.post(body);

		Response response = null;
		try {
			Call call = client.newCall(reqBuilder.build());
			response = call.execute();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}

	public static OkHttpRequester getInstance() {
		// The outer check skips the lock once the instance exists; the inner check stops two
		// threads that both saw null from each building a client.
		if (INSTANCE == null)
			synchronized (OkHttpRequester.class) {
				if (INSTANCE == null) {
					INSTANCE = new OkHttpRequester();
				}
			}

		return INSTANCE;
	}

	private void copyHeaders(Response res, Map<String, List<String>> resHeaders) {
		// Headers are copied for any response, including non-2xx ones; putAll replaces entries the
		// caller's map already holds under the same name.
		if (res != null && resHeaders != null)
			resHeaders.putAll(res.headers().toMultimap());
	}

	private Request.Builder buildRequest(String url, Map<String, String> headerMap) {
		Request.Builder reqBuilder = new Request.Builder().url(url);

		if (headerMap != null) {
			Headers.Builder headBuilder = new Headers.Builder();
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				headBuilder.add(entry.getKey(), entry.getValue());
			}
			reqBuilder.headers(headBuilder.build());
		}

		return reqBuilder;
	}

	private String readBody(Response res) {
		if (res == null)
			return null;

		String result = null;
		try {
			// A non-2xx status yields null rather than the error body.
			if (res.isSuccessful() && res.body() != null)
				result = res.body().string();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String request(String url, Map<String, String> headerMap,
			Map<String, List<String>> resHeaders) {
		// Response headers are copied before the body is read, so they reach the caller even when
		// readBody returns null.
		Response res = execute(url, headerMap, null);
		copyHeaders(res, resHeaders);
		return readBody(res);
	}

	@Override
	public String post(String url, Map<String, String> paramMap) {
		// With a null paramMap the body stays null, so execute sends a GET instead of a POST.
		RequestBody body = null;
		if (paramMap != null) {
			FormBody.Builder builder = new FormBody.Builder();
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				builder.add(entry.getKey(), entry.getValue());
			}
			body = builder.build();
		}

		Response res = execute(url, null, body);
		return readBody(res);
	}

	public JSONObject getJson(String url, Map<String, String> paramMap) {
		// Passes no headers, so a non-null paramMap sends a form POST and a null one sends a GET.
		return postJson(url, null, paramMap);
	}

	public JSONObject postJson(String url, Map<String, String> headerMap,
			Map<String, String> paramMap) {
		RequestBody body = null;
		if (paramMap != null) {
			FormBody.Builder builder = new FormBody.Builder();
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				builder.add(entry.getKey(), entry.getValue());
			}
			body = builder.build();
		}

		Response res = execute(url, headerMap, body);
		String json = readBody(res);
		// A null string from readBody is handed to JsonParser as well.
		return JsonParser.parse(json);
	}
}
