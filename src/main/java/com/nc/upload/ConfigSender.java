/*
 * Posts a request body to the configuration endpoint over HTTPS or HTTP and returns the response
 * bytes, gzip-decoded when the server says so. send drives up to three attempts: the first two go
 * to the url field with a ten-second pause after each failure, and the last walks the alternative
 * addresses from AddressStore. sendRequest performs one POST after installing a TLS context built
 * on LoggingTrustManager, and readStream drains the reply. Alternatives overwrite the url field,
 * so later calls start from the last alternative tried.
 */
package com.nc.upload;

import android.os.Build;

import com.nc.config.ConfigChecker;
import com.nc.config.AddressStore;
import com.nc.config.AgentConfig;
import com.nc.logging.Logger;
import com.nc.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class ConfigSender {
	private String url;

	/**
	 * Total attempts per send; the last one is reserved for the alternative addresses.
	 */
	private int retryCount = 3;

	private long retryDelay = 10000L;

	private int connectTimeout = 10000;

	private int readTimeout = 30000;

	Logger log = LoggerFactory.getLogger();

	private static HostnameVerifier hostnameVerifier = new PeerHostVerifier();

	public ConfigSender(String url) {
		this.url = url;
	}

	/**
	 * Returns the reply of the first successful attempt, or null when every attempt fails or no
	 * alternatives exist. Example with retryCount 3: i=0 and i=1 fail and sleep 10 s each, then
	 * i=2 tries each alternative in order and stops at the first success. An InterruptedException
	 * from a sleep ends the call.
	 */
	public final byte[] send(byte[] data) throws InterruptedException {
		byte[] bytes = null;

		for (int i = 0; i < retryCount; i++) {
			if (i == retryCount - 1) {
				String[] alternativeUrls;
				// Platform versions below Honeycomb read the addresses through the compat lookup.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					alternativeUrls = AddressStore.getAddresses("configUrl");
				} else {
					alternativeUrls = AddressStore.getAddressesCompat("configUrl");
				}
				if (alternativeUrls != null && alternativeUrls.length > 0) {
					for (int j = 0; j < alternativeUrls.length; j++) {
						url = "https://" + alternativeUrls[j];
						if (AgentConfig.useHttp) {
							url = "http://" + alternativeUrls[j];
						}
						try {
							// Passing false makes the Host header name the configured config host
							// rather than the alternative address.
							bytes = sendRequest(data, false);
							break;
						} catch (IOException e) {
							log.error("NCSDK-HTTPS", e);
							log.info("Socket error retry ... " + i + "-" + j);
							Thread.sleep(retryDelay);
						} catch (Exception e) {
							log.error("NCSDK-HTTPS", e);
							log.info("Socket error retry ... " + i + "-" + j);
							Thread.sleep(retryDelay);
						}
					}
				} else {
					// Reaching this attempt means the earlier ones failed, so bytes is still null
					// here.
					return bytes;
				}

			} else {
				try {
					bytes = sendRequest(data, true);
					break;
				} catch (IOException e) {
					log.error("NCSDK-HTTPS", e);
					log.info("Socket error retry ... " + i);
					Thread.sleep(retryDelay);
				} catch (Exception e) {
					log.error("NCSDK-HTTPS", e);
					log.info("Socket error retry ... " + i);
					Thread.sleep(retryDelay);
				}
			}
		}
		return bytes;
	}

	private byte[] sendRequest(byte[] data, boolean isbase) throws IOException {
		TrustManager[] trustManagers = new TrustManager[1];
		trustManagers[0] = new LoggingTrustManager(this);
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, new java.security.SecureRandom());
			// This replaces the default factory for every HttpsURLConnection opened afterwards in
			// the process; if setup throws, the previous default stays in effect.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
		}

		byte[] bytes = null;

		URL url = new URL(this.url);
		String host = url.getHost();
		if (!isbase) {
			host = AgentConfig.getConfigHost();
		}

		HttpURLConnection conn = null;
		boolean isHttp;
		if (isHttp = url.toString().startsWith("http://")) {
			conn = (HttpURLConnection) url.openConnection();
		} else {
			conn = (HttpsURLConnection) url.openConnection();
		}

		if (!isHttp) {
			((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
		}

		conn.setDoInput(true);
		conn.setDoOutput(true);

		conn.setRequestMethod("POST");

		// http header
		conn.setRequestProperty("ProtoType", "json");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		conn.setRequestProperty("Host", host);

		conn.setConnectTimeout(connectTimeout);

		conn.setReadTimeout(readTimeout);

		// The body is compressed before connecting, so the data written below is the gzip form.
		if (AgentConfig.getInstance().isGzipEnabled()) {
			conn.setRequestProperty("Br-Accept-Encoding", "gzip");
			conn.setRequestProperty("Br-Content-Encoding", "gzip");
			data = ConfigChecker.compress(data);
		}

		conn.connect();
		OutputStream outputStream = conn.getOutputStream();
		outputStream.write(data);
		outputStream.flush();

		InputStream inputStream;
		inputStream = conn.getInputStream();

		// Timing starts after the response stream is obtained, so the logged time covers only
		// reading and decoding the reply.
		long sendBeginTime = System.currentTimeMillis();
		log.debug("sendBeginTime" + sendBeginTime);

		bytes = readStream(inputStream);

		if (bytes != null) {
			String contentEncode = conn.getHeaderField("Br-Content-Encoding");
			if (contentEncode != null && contentEncode.equals("gzip")) {
				bytes = ConfigChecker.decompress(bytes);
			}
		}

		long sendEndTime = System.currentTimeMillis();

		log.info(String.format("Https client process data complete, time: %d", (sendEndTime - sendBeginTime)));

		if (outputStream != null) {
			outputStream.close();
		}

		if (inputStream != null) {
			inputStream.close();
		}

		if (conn != null) {
			conn.disconnect();
		}
		return bytes;
	}

	private static byte[] readStream(InputStream inputStream) throws IOException {
		byte[] ba = null;

		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		int ch = 0;
		while ((ch = inputStream.read()) != -1) {
			byteArrayOS.write(ch);
		}

		ba = byteArrayOS.toByteArray();

		byteArrayOS.close();

		if (inputStream != null) {
			inputStream.close();
		}

		return ba;
	}
}
