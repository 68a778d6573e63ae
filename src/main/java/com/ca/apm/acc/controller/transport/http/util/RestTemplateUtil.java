/*
 * Builds Spring RestTemplates backed by Apache HttpClient, in two kinds: one that trusts only what
 * the JVM's default trust store trusts, and one that also accepts self-signed certificates. Both
 * methods make an SSLContext seeded from one shared SecureRandom and wrap it in an
 * SSLConnectionSocketFactory. They route traffic through the proxy named by the http.proxyHost and
 * http.proxyPort system properties when one is set. They then apply connect and read timeouts
 * taken from the sun.net.client.default* system properties, falling back to three minutes.
 */
package com.ca.apm.acc.controller.transport.http.util;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate utility
 */
public class RestTemplateUtil {
	
	/**
	 * Read as a whole number of milliseconds, using the same property name the JDK's own
	 * networking reads, so one setting tunes both.
	 */
	public static final String NET_DEFAULT_CONNECT_TIMEOUT_PROP = "sun.net.client.defaultConnectTimeout";
	
	public static final String NET_DEFAULT_READ_TIMEOUT_PROP = "sun.net.client.defaultReadTimeout";
	
	/**
	 * 3 * 60 * 1000 = 180000 ms, i.e. three minutes; used when the property is unset or not an
	 * integer.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 3 * 60 * 1000;
	
	public static final int DEFAULT_READ_TIMEOUT = 3 * 60 * 1000;
	
	private RestTemplateUtil() {
	}
	
	/**
	 * Tried from first to last, and the first name the JVM supports wins, so newer TLS versions
	 * are preferred.
	 */
	private static final String[] SSLProtocols = new String[]{"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS", "TLSv1"};
	
	private static final SecureRandom secureRandom = new SecureRandom();
	
	/**
	 * Returns an uninitialized context; the caller must call init before handing it to a socket
	 * factory.
	 */
	private static SSLContext getSSLContext() {
		for (String sslProtocol : SSLProtocols) {
			try {
				return SSLContext.getInstance(sslProtocol);
			} catch (NoSuchAlgorithmException e) {
				continue;
			}
		}
		// Reached only when every name in SSLProtocols threw NoSuchAlgorithmException.
		throw new IllegalArgumentException("No supported SSL protocols were found: " + StringUtils.join(SSLProtocols, ','));
	}
	
	/**
	 * Trusts a self-signed server certificate (a chain of one) besides those the default trust store
	 * trusts; the host name is checked as for any other certificate.
	 */
	public static RestTemplate createTrustingRestTemplate() throws KeyManagementException {
		final SSLContext sc;
		try {
			sc = SSLContexts.custom().setSecureRandom(secureRandom).loadTrustMaterial(new TrustSelfSignedStrategy()).build();
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			// Folds the checked failures into the single exception type the method declares.
			throw new KeyManagementException(e);
		}
		// Null protocol and cipher-suite arrays leave HttpClient's defaults in place; the cast
		// selects the overload that takes a plain HostnameVerifier.
		final SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sc, null, null, (HostnameVerifier) null);
		// adaptForProxy runs before build so the proxy and credentials become part of the built
		// client.
		final CloseableHttpClient httpClient = adaptForProxy(HttpClients.custom()).setSSLSocketFactory(csf).build();
		final HttpComponentsClientHttpRequestFactory requestFactory
		   = new HttpComponentsClientHttpRequestFactory(httpClient);
		setDefaultTimeouts(requestFactory);
		return new RestTemplate(requestFactory);
	}
	
	public static RestTemplate createRestTemplate() throws KeyManagementException {
		final SSLContext sc = getSSLContext();
		// Null key managers and null trust managers make JSSE fall back to its default ones, so
		// server certificates are checked against the default trust store.
		sc.init(null, null, secureRandom);
		final SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sc, null, null, null);
		final CloseableHttpClient httpClient = adaptForProxy(HttpClients.custom()).setSSLSocketFactory(csf).build();
		final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
		setDefaultTimeouts(requestFactory);
		return new RestTemplate(requestFactory);
	}
	
	private static HttpClientBuilder adaptForProxy(final HttpClientBuilder custom) {
		// Only the http.* properties are consulted, and the resulting proxy is used for HTTPS
		// requests as well.
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && !proxyHost.isEmpty()) {
			// Without a port, or with one that is not a number, the proxy is on port 80 as for the JDK.
			custom.setProxy(new HttpHost(proxyHost, Integer.getInteger("http.proxyPort", 80)));
			// Proxy credentials come from the JVM-wide java.net.Authenticator, so they are
			// supplied only if the application has installed one.
			custom.setDefaultCredentialsProvider(new SystemDefaultCredentialsProvider());
		}
		return custom;
	}
	
	private static void setDefaultTimeouts(final HttpComponentsClientHttpRequestFactory requestFactory) {
		// Integer.getInteger returns the default when the property is absent or unparsable; for
		// example, -Dsun.net.client.defaultConnectTimeout=5000 gives 5 s, and leaving it unset
		// gives 180000 ms.
		int connectTimeout = Integer.getInteger(NET_DEFAULT_CONNECT_TIMEOUT_PROP, DEFAULT_CONNECT_TIMEOUT);
		requestFactory.setConnectTimeout(connectTimeout);
		int readTimeout = Integer.getInteger(NET_DEFAULT_READ_TIMEOUT_PROP, DEFAULT_READ_TIMEOUT);
		requestFactory.setReadTimeout(readTimeout);
	}
}
