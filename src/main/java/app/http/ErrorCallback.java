/*
 * Receives a string and a throwable when an error is reported.
 */
package app.http;

public interface ErrorCallback {
	public void onError(String s, Throwable e);
}
