package com.ca.apm.acc.controller.transport.http.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate utility
 */
public class RestTemplateUtil {
	
	public static final String NET_DEFAULT_CONNECT_TIMEOUT_PROP = "sun.net.client.defaultConnectTimeout";
	
	public static final String NET_DEFAULT_READ_TIMEOUT_PROP = "sun.net.client.defaultReadTimeout";
	
	public static final int DEFAULT_CONNECT_TIMEOUT = 3 * 60 * 1000;
	
	public static final int DEFAULT_READ_TIMEOUT = 3 * 60 * 1000;
	
	private RestTemplateUtil() {
	}
	
	private static final String[] SSLProtocols = new String[]{"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS", "TLSv1"};
	
	private static final SecureRandom secureRandom = new SecureRandom();
	
	private static SSLContext getSSLContext() {
		for (String sslProtocol : SSLProtocols) {
			try {
				return SSLContext.getInstance(sslProtocol);
			} catch (NoSuchAlgorithmException e) {
				continue;
			}
		}
		throw new IllegalArgumentException("No supported SSL protocols were found: " + StringUtils.join(SSLProtocols, ','));
	}
	
	public static RestTemplate createTrustingRestTemplate() throws KeyManagementException {
		final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}
			
			@Override
			public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
			}
			
			@Override
			public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
			}
		} };
		
		final HostnameVerifier hostnameVerifier = (final String hostname, final SSLSession sslSession) -> true;
		final SSLContext sc = getSSLContext();
		sc.init(null, trustAllCerts, secureRandom);
		final SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sc, null, null, hostnameVerifier);
		final CloseableHttpClient httpClient = adaptForProxy(HttpClients.custom()).setSSLSocketFactory(csf).build();
		final HttpComponentsClientHttpRequestFactory requestFactory
		   = new HttpComponentsClientHttpRequestFactory(httpClient);
		setDefaultTimeouts(requestFactory);
		return new RestTemplate(requestFactory);
	}
	
	public static RestTemplate createRestTemplate() throws KeyManagementException {
		final SSLContext sc = getSSLContext();
		sc.init(null, null, secureRandom);
		final SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sc, null, null, null);
		final CloseableHttpClient httpClient = adaptForProxy(HttpClients.custom()).setSSLSocketFactory(csf).build();
		final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
		setDefaultTimeouts(requestFactory);
		return new RestTemplate(requestFactory);
	}
	
	private static HttpClientBuilder adaptForProxy(final HttpClientBuilder custom) {
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && !proxyHost.isEmpty()) {
			final String proxyPort = System.getProperty("http.proxyPort");
			custom.setProxy(new HttpHost(proxyHost, Integer.parseInt(proxyPort)));
			custom.setDefaultCredentialsProvider(new SystemDefaultCredentialsProvider());
		}
		return custom;
	}
	
	private static void setDefaultTimeouts(final HttpComponentsClientHttpRequestFactory requestFactory) {
		int connectTimeout = Integer.getInteger(NET_DEFAULT_CONNECT_TIMEOUT_PROP, DEFAULT_CONNECT_TIMEOUT);
		requestFactory.setConnectTimeout(connectTimeout);
		int readTimeout = Integer.getInteger(NET_DEFAULT_READ_TIMEOUT_PROP, DEFAULT_READ_TIMEOUT);
		requestFactory.setReadTimeout(readTimeout);
	}
}
