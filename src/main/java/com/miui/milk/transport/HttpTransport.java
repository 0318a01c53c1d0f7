/*
 * Sends gzip-compressed protobuf requests over HTTPS to the sync server and wraps each response so
 * its body is read through gzip decoding. Two lazily built, shared clients trust a keystore
 * bundled as a raw resource. The strict client checks the host against the certificate. The
 * IP-tolerant client accepts the cached server IP by checking the server's domain name instead.
 * The first request after the cached IP expires goes through the strict client, then resolves and
 * caches the IP together with IP-based endpoint URLs. Later requests use the IP-tolerant client;
 * if that client fails, the IP is cleared, the URL is rewritten to the domain and the request is
 * retried with the strict client. Shared state is static and is written under sSyncRoot.
 */
package com.miui.milk.transport;

import android.content.Context;

import com.miui.backup.R;
import com.miui.milk.control.cloud.BaseCloudController;
import com.miui.milk.model.SyncRootProtos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpTransport {

	/**
	 * The sync server's host name and port, "milk.sync.example:443" unless the system property
	 * "milk.sync.server" (e.g. "localhost:8443") points them at another server.
	 */
	private static final String[] SYNC_SERVER = System.getProperty("milk.sync.server", "milk.sync.example:443").split(":");
	/**
	 * Gives ":443/milk/" by default, so the save URL ends in ":443/milk/save".
	 */
	public static final String SYNC_PORT_AND_PATH = String.format(":%s/milk/",
			SYNC_SERVER[1]);
	public static final String SYNC_DN_URL_PREFIX = "https://"
			+ SYNC_SERVER[0] + SYNC_PORT_AND_PATH;
	public static final String SYNC_DN_URL_SAVE = SYNC_DN_URL_PREFIX + "save";
	public static final String SYNC_DN_URL_READ = SYNC_DN_URL_PREFIX + "read";
	public static final String SYNC_DN_URL_CHECK = SYNC_DN_URL_PREFIX
			+ "check";
	public static final String SYNC_DN_URL_FINDLOST = SYNC_DN_URL_PREFIX
			+ "findlost";
	public static final String SYNC_DN_URL_PING = SYNC_DN_URL_PREFIX + "ping";
	/**
	 * These stay null until updateIp(true) succeeds and return to null on updateIp(false); the URL
	 * getters read them without taking the lock.
	 */
	public static String SYNC_IP_URL_PREFIX = null;
	public static String SYNC_IP_URL_SAVE = null;
	public static String SYNC_IP_URL_READ = null;
	public static String SYNC_IP_URL_CHECK = null;
	public static String SYNC_IP_URL_FINDLOST = null;
	public static String SYNC_IP_URL_PING = null;
	/**
	 * Zero means no IP is cached. isIpExpired() is then true, because the current time minus zero
	 * exceeds one day.
	 */
	public static long sIpResolvingTime = 0;
	public static String sSyncIp = null;

	public static int CONN_TIMEOUT = 10000;
	public static int SO_TIMEOUT = 30000;
	public static long IP_EXPIRE_TIMEOUT = (long) (24 * 60 * 60 * 1000); // 1 day
	private static HttpClient sRestrictHttpClient;
	private static HttpClient sAllAllowedHttpClient;
	private static Object sSyncRoot = new Object();

	// checks a connection made to the cached IP against the server's domain name
	private static final X509HostnameVerifier SYNC_IP_HOSTNAME_VERIFIER = new AbstractVerifier() {
		public final void verify(String host, String[] cns,
				String[] subjectAlts) throws SSLException {
			// The IP is read once into a local variable so that a concurrent clear cannot change
			// it between the null check and the comparison.
			String ip = sSyncIp;
			String name = (ip != null && ip.equals(host)) ? SYNC_SERVER[0]
					: host;
			// Passing true asks AbstractVerifier for strict subdomain matching, where a wildcard
			// covers only one label.
			verify(name, cns, subjectAlts, true);
		}
	};

	private Context mContext;

	// clears the cached IP once it has expired
	private static void resetIpIfExpired() {
		// updateIp(false) takes only the clearing branch and does no lookup, so the catch exists
		// only to satisfy the checked signature.
		if (isIpExpired()) {
			try {
				updateIp(false);
			} catch (UnknownHostException e) {
				// ignored, the IP stays null
			}
		}
	}

	// the following getters fall back to the domain URL when no IP is cached
	public static String getSyncSaveUrl() {
		resetIpIfExpired();
		String ret = SYNC_IP_URL_SAVE;
		return (ret != null) ? ret : SYNC_DN_URL_SAVE;
	}

	public static String getSyncReadUrl() {
		resetIpIfExpired();
		String ret = SYNC_IP_URL_READ;
		return (ret != null) ? ret : SYNC_DN_URL_READ;
	}

	public static String getSyncFindlostUrl() {
		resetIpIfExpired();
		String ret = SYNC_IP_URL_FINDLOST;
		return (ret != null) ? ret : SYNC_DN_URL_FINDLOST;
	}

	public static String getSyncPingUrl() {
		resetIpIfExpired();
		String ret = SYNC_IP_URL_PING;
		return (ret != null) ? ret : SYNC_DN_URL_PING;
	}

	private static boolean isIpExpired() {
		// Example: an IP resolved at time T counts as expired from T plus one day plus one
		// millisecond.
		return (IP_EXPIRE_TIMEOUT < (System.currentTimeMillis() - sIpResolvingTime));
	}

	// builds a client trusting the bundled keystore; allowAll checks the
	// server's domain name so the server can be reached by its IP
	private static DefaultHttpClient getHttpClientSync(Context context,
			boolean allowAll) throws Exception {
		// init
		KeyStore trustStore = KeyStore.getInstance("BKS");
		// The keystore resource is read each time a client is built, and the stream is closed even
		// if loading fails.
		InputStream is = context.getResources().openRawResource(R.raw.milk);
		try {
			trustStore.load(is, "changeit".toCharArray());
		} finally {
			is.close();
		}

		// init factory
		SSLSocketFactory factory = new SSLSocketFactory(trustStore);
		factory.setHostnameVerifier(allowAll ? SYNC_IP_HOSTNAME_VERIFIER
				: SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		// port 443 for https
		Scheme sch = new Scheme("https", factory, 443);

		// init params
		BasicHttpParams params = new BasicHttpParams();
		params.setParameter("http.protocol.expect-continue", true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT); // default 10S
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT); // default 30S

		// init scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(sch);

		// The thread-safe connection manager lets one shared client serve concurrent requests.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				schemeRegistry), params);
	}

	private static HttpClient getRestrictHttpClient(Context context)
			throws Exception {
		// The field is read once without locking and checked again under sSyncRoot, so racing
		// threads build only one client.
		HttpClient client = sRestrictHttpClient;
		if (client == null) {
			synchronized (sSyncRoot) {
				if ((client = sRestrictHttpClient) == null) {
					client = sRestrictHttpClient = getHttpClientSync(context, false);
				}
			}
		}
		return client;
	}

	/**
	 * Same lazy pattern as the strict client, for the client using the IP-aware verifier.
	 */
	private static HttpClient getAllAllowedHttpClient(Context context)
			throws Exception {
		HttpClient client = sAllAllowedHttpClient;
		if (client == null) {
			synchronized (sSyncRoot) {
				if ((client = sAllAllowedHttpClient) == null) {
					client = sAllAllowedHttpClient = getHttpClientSync(context, true);
				}
			}
		}
		return client;
	}

	// resolves and caches the server IP and its URLs, or clears them
	private static void updateIp(boolean valid) throws UnknownHostException {
		synchronized (sSyncRoot) {
			if (valid) {
				// The timestamp is set before the lookup, so if resolution throws, the previous
				// URLs stay in place and isIpExpired() reports false until another day passes.
				sIpResolvingTime = System.currentTimeMillis();
				sSyncIp = InetAddress.getByName(SYNC_SERVER[0])
						.getHostAddress();
				SYNC_IP_URL_PREFIX = "https://" + sSyncIp + SYNC_PORT_AND_PATH;
				SYNC_IP_URL_SAVE = SYNC_IP_URL_PREFIX + "save";
				SYNC_IP_URL_READ = SYNC_IP_URL_PREFIX + "read";
				SYNC_IP_URL_CHECK = SYNC_IP_URL_PREFIX + "check";
				SYNC_IP_URL_FINDLOST = SYNC_IP_URL_PREFIX + "findlost";
				SYNC_IP_URL_PING = SYNC_IP_URL_PREFIX + "ping";
			} else {
				sIpResolvingTime = 0;
				sSyncIp = null;
				SYNC_IP_URL_PREFIX = null;
				SYNC_IP_URL_SAVE = null;
				SYNC_IP_URL_READ = null;
				SYNC_IP_URL_CHECK = null;
				SYNC_IP_URL_FINDLOST = null;
				SYNC_IP_URL_PING = null;
			}
		}
	}

	public HttpTransport(Context context) {
		mContext = context;
	}

	public HttpResponse sendRequest(String method, SyncRootProtos.SyncRoot oReq,
			HashMap<String, String> parameters) throws Exception {
		// method is the full request URL, normally taken from one of the URL getters.
		HttpPost httppost = new HttpPost(method);
		if (parameters != null) {
			Set<String> keys = parameters.keySet();
			for (String key : keys) {
				// Each map entry becomes one header; setHeader replaces any earlier header with
				// the same name.
				BasicHeader header = new BasicHeader(key, parameters.get(key));
				httppost.setHeader(header);
			}
		}

		if (oReq != null) {
			byte[] oriSrc = oReq.toByteArray();
			ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
			GZIPOutputStream gout = new GZIPOutputStream(bout);
			gout.write(oriSrc);
			// finish() writes the gzip trailer without closing the byte stream, so the array taken
			// next is a complete gzip body.
			gout.finish();
			byte[] gzipSrc = bout.toByteArray();
			ByteArrayEntity entity = new ByteArrayEntity(gzipSrc);
			httppost.setEntity(entity);
		}

		HttpResponse httpResp = null;

		try {
			// Expired also covers the case of no cached IP at all, because sIpResolvingTime is
			// then zero.
			if (isIpExpired()) {
				// strict client first, then cache the resolved IP
				httpResp = getRestrictHttpClient(mContext).execute(httppost);
				updateIp(true);
			} else {
				try {
					httpResp = getAllAllowedHttpClient(mContext).execute(
							httppost);
				} catch (Exception e) {
					// drop the cached IP and retry with the strict client
					String ipPrefix = SYNC_IP_URL_PREFIX;
					updateIp(false);
					if (ipPrefix != null && method.startsWith(ipPrefix)) {
						httppost.setURI(URI.create(SYNC_DN_URL_PREFIX
								+ method.substring(ipPrefix.length())));
					}
					httpResp = getRestrictHttpClient(mContext)
							.execute(httppost);
				}
			}
		} finally {
			// reset the last ping time when no response was received
			if (httpResp == null) {
				// Any exception still propagates; the only effect here is resetting the last ping
				// time.
				BaseCloudController.sLastPingTime = 0;
			}
		}

		// retrieve data from gzip response
		if (httpResp.getEntity() != null) {
			// Every response body is treated as gzip, and decompression happens only when the
			// caller reads the content.
			HttpEntity ent = new GzipDecompressingEntity(httpResp.getEntity());
			httpResp.setEntity(ent);
		}
		return httpResp;
	}

	public void shutDown() {
		// Both shared clients are dropped for every instance, so the next request builds fresh
		// ones.
		synchronized (sSyncRoot) {
			if (sRestrictHttpClient != null) {
				sRestrictHttpClient.getConnectionManager().shutdown();
				sRestrictHttpClient = null;
			}
			if (sAllAllowedHttpClient != null) {
				sAllAllowedHttpClient.getConnectionManager().shutdown();
				sAllAllowedHttpClient = null;
			}
		}
	}

	/**
	 * Wraps an entity so that reads of its content go through GZIPInputStream.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {

			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();

			// The GZIPInputStream constructor reads the gzip header immediately, so a body that is
			// not gzip fails here with an IOException.
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}
	}
}
