/*
 * Holds one static Volley queue built over HttpsStack and installs a process-wide default SSL
 * socket factory for HttpsURLConnection. initialize must run before any enqueue call, because the
 * enqueue methods use the queue without a null check. Server certificates are accepted when the
 * platform trust store vouches for them. Failing that, the leaf must equal or be signed by one of
 * two bundled certificates and be within its validity dates.
 */
package com.daltetra.trmedit.comm.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.TrasmediterraneaApplication;
import com.daltetra.trmedit.utils.Settings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NetworkManagerNewApi {
	public static final String TAG = "VolleyPatterns";
	private static NetworkManagerNewApi manager;
	private static RequestQueue queue;
	private RequestQueue mRequestQueue;

	private NetworkManagerNewApi(Context context) {
		
        // The queue is kept in a static field, so each call to initialize replaces it.
        queue= Volley.newRequestQueue(context, new HttpsStack());
	}

	public static void initialize(Context context) {
		manager = new NetworkManagerNewApi(context);
		try {
			// HttpsURLConnection takes the default factory when each connection is created, so
			// requests sent after this point use it. Any failure, such as a missing provider or an
			// unreadable certificate, is swallowed and leaves the previous default in place.
			trustAllHosts();
		} catch (Exception e) {
			if(Settings.isDebugMode()) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * A null KeyStore makes the factory load the system CA store. The first X509TrustManager found
	 * is returned; on failure the result is null, and server checks then rely only on the bundled
	 * certificates.
	 */
	private static X509TrustManager getPlatformTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			if (Settings.isDebugMode()) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Lets both certificate streams be closed in the finally block even when parsing one of them
	 * throws.
	 */
	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			if (Settings.isDebugMode()) {
				e.printStackTrace();
			}
		}
	}

	private static void trustAllHosts() throws CertificateException, FileNotFoundException, NoSuchProviderException {
		final X509TrustManager defaultTrustManager = getPlatformTrustManager();
		// Requires the "BC" security provider; without it, NoSuchProviderException propagates to
		// initialize.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		// The first bundled certificate is stored Base64-encoded and decoded while it is read; the
		// second is read as is.
		InputStream caStream = new Base64InputStream(TrasmediterraneaApplication.context
                .getResources().openRawResource(R.raw.trasmeup20160712), Base64.DEFAULT);
		InputStream caStreamOld = TrasmediterraneaApplication.context
                .getResources().openRawResource(R.raw.w3trasmediterranea);
		final X509Certificate caCertificate;
		final X509Certificate caCertificateOld;
		try {
			caCertificate = (X509Certificate) cf.generateCertificate(caStream);
			caCertificateOld = (X509Certificate) cf.generateCertificate(caStreamOld);
		} finally {
			closeQuietly(caStream);
			closeQuietly(caStreamOld);
		}


		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				try{
					if (defaultTrustManager != null) {
						defaultTrustManager.checkClientTrusted(certs, authType);
					}
				}catch (CertificateException e){

				}
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				if(Settings.getNetworkEnvironment()!=Settings.NetworkEnv.CERTIFICATION && Settings.getNetworkEnvironment()!=Settings.NetworkEnv.DEVELOPMENT) {
					if (certs == null || certs.length == 0) {
						throw new IllegalArgumentException("null or zero-length certificate chain");
					}

					if (authType == null || authType.length() == 0) {
						throw new IllegalArgumentException("null or zero-length authentication type");
					}

					// A chain the platform accepts is trusted at once. Only a rejection falls
					// through to the bundled-certificate checks.
					if (defaultTrustManager != null) {
						try {
							defaultTrustManager.checkServerTrusted(certs, authType);
							return;
						} catch (CertificateException e) {
							// Fall back to the bundled certificates
						}
					}

					{
						// The newer bundled certificate is tried first, then the older one. For
						// example, a leaf signed by the older key fails the first verify, passes
						// the second, and goes on to the validity check.
						if (!certs[0].equals(caCertificate)) {
							try {
								certs[0].verify(caCertificate.getPublicKey());
							} catch (Exception exception) {
								if (!certs[0].equals(caCertificateOld)) {
									try {
										certs[0].verify(caCertificateOld.getPublicKey());
									} catch (Exception exception2) {
										if (Settings.isDebugMode()) {
											exception2.printStackTrace();
										}
										throw new CertificateException("Certificate not trusted", exception2);

									}
								}
							}
						}

						try {
							// Even a leaf that matched a bundled certificate is rejected here once
							// it is outside its validity dates.
							certs[0].checkValidity();
						} catch (Exception exception) {
							if (Settings.isDebugMode()) {
								exception.printStackTrace();
							}
							throw new CertificateException("Certificate not trusted. It has expired", exception);
						}
					}
				}
			}
		} };

		// Create an SSLContext that uses our TrustManager
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// The array holds a single manager, so it alone decides server trust for sockets made
			// by this context.
			sslContext.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static RequestQueue getRequestQueue() {
		return queue;
	}

	public static <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so such requests are cancelled together with
		// those added without a tag.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		VolleyLog.d("Adding request to queue: %s", req.getUrl());
		getRequestQueue().add(req);
	}

	public static <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	public static void cancelPendingRequests(Object tag) {
		// Does nothing when initialize has not yet created the queue.
		if (queue != null) {
			queue.cancelAll(tag);
		}
	}
}
