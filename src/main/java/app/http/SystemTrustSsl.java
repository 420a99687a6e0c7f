/*
 * Builds a TLS socket factory backed by the platform's default X.509 trust manager and installs it
 * on an OkHttp builder. useSystemTrust reruns the setup on each call, overwriting the shared
 * static fields. It returns the builder unchanged when either field is still null.
 */
package app.http;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

// 使用系统默认的HTTPS证书验证
public class SystemTrustSsl {
	private static X509TrustManager trustManager;
	private static SSLSocketFactory sslSocketFactory;

	private static void initSystemTrust() {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					trustManager = (X509TrustManager) manager;
					// The first X509 manager found is used; if there is none, trustManager keeps
					// its earlier value, which is null on the first run.
					break;
				}
			}
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustManager },
					new SecureRandom());
			sslSocketFactory = sslContext.getSocketFactory();

		} catch (Exception e) {
			// The exception is only printed, so the fields keep whatever values they had before
			// the failure.
			e.printStackTrace();
		}
	}

	public static OkHttpClient.Builder useSystemTrust(OkHttpClient.Builder builder) {
		initSystemTrust();
		if (sslSocketFactory != null && trustManager != null)
			builder.sslSocketFactory(sslSocketFactory, trustManager);
		return builder;
	}
}
