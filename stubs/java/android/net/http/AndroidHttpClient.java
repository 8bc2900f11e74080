// Stand-in for android.net.http.AndroidHttpClient, which is gone from the Android platform.
package android.net.http;

import org.apache.http.client.HttpClient;

/**
 * The Apache HttpClient that Android used to carry, as far as the app uses it: ImageViewer and
 * PhotoView only test for it and close it. Nothing here creates one.
 */
public abstract class AndroidHttpClient implements HttpClient {
	/** Releases the client's connections. */
	@SuppressWarnings("deprecation")
	public void close() {
		getConnectionManager().shutdown();
	}
}
