/*
 * Drains a queue of PendingUpload items by POSTing each body to the item's URL plus a key query
 * parameter, in queue order. Each item gets two attempts at its URL with ten-second pauses, then
 * one pass over the alternative upload addresses over plain HTTP. An item is removed only after it
 * succeeds, so a failure stops the drain and leaves the item at the head for the next call. Every
 * 60 successes the agent config is reparsed from the last URL used.
 */
package com.nc.upload;

import android.os.Build;

import com.nc.agent.android.util.RequestException;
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
import java.util.Queue;

public final class HttpSender {
	private int retryCount = 3;
	private String url;
	private static Logger log = LoggerFactory.getLogger();
	/**
	 * Counts down successful sends across calls; reaching zero triggers a config reparse and
	 * resets the count to 60.
	 */
	private int remainingSends = 60;

	private int connectTimeout = 10000;

	private int readTimeout = 30000;

	/**
	 * Returns the reply of the last successful send, or the bytes held when a failure or any other
	 * exception ends the drain; an empty queue returns null.
	 */
	public final byte[] sendQueue(Queue<PendingUpload> queue) {
		byte[] bytes = null;

		while (queue.size() > 0) {
			try {
				// the task should load at first
				PendingUpload pendingUpload = queue.peek();
				// url is reset from each item, so an alternative chosen for one item does not
				// carry over to the next.
				this.url = pendingUpload.getUrl();
				boolean failed = false;

				// retry request
				for (int i = 0; i < retryCount; i++) {
					if (i == retryCount - 1) {
						String[] alternativeUrls;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							alternativeUrls = AddressStore.getAddresses("uploadUrl");
						} else {
							alternativeUrls = AddressStore.getAddressesCompat("uploadUrl");
						}
						// Alternative addresses get no pause between tries, unlike the first two
						// attempts.
						if (alternativeUrls != null && alternativeUrls.length > 0) {
							for (int j = 0; j < alternativeUrls.length; j++) {
								url = "http://" + alternativeUrls[j];
								try {
									failed = false;
									bytes = postPayload(pendingUpload);
									break;
								} catch (IOException e) {
									failed = true;
									log.error("NCSDK-HTTP", e);
									log.warn("Socket error retry ... "+ i + "-" + j);
								} catch (RequestException e) {
									failed = true;
									log.error("NCSDK-HTTP", e);
									log.warn("Socket error retry ... "+ i + "-" + j);
								}
							}
						} else {
							// With no alternatives the item counts as failed and the drain stops.
							failed = true;
							break;
						}
					} else {
						try {
							failed = false;
							bytes = postPayload(pendingUpload);
							break;
						} catch (IOException e) {
							failed = true;

							log.error("NCSDK-HTTP", e);

							log.warn("Socket error retry ... " + i);

							Thread.sleep(10000L);
						} catch (RequestException e) {
							failed = true;

							log.error("NCSDK-HTTP", e);

							log.warn("Socket error retry ... " + i);

							Thread.sleep(10000L);
						}
					}
				}

				// failed reflects only the last try, so one successful alternative clears earlier
				// failures.
				if (failed) {
					log.info("Send failed, break!");
					return bytes;
				} else {
					log.info("Send success, remove the head of this queue");
					queue.poll();

					remainingSends--;
					if (remainingSends == 0) {
						remainingSends = 60;

						log.info("Reparse config url after 60 times ...");

						// Example: starting at 60, the sixtieth successful poll brings the count
						// to 0, the reparse runs with the URL just used, and counting restarts.
						AgentConfig.reparseConfigUrl(url, 0, true);
					}
				}
			} catch (Exception e) {
				// An InterruptedException from the sleeps also lands here, ending the drain
				// without rethrowing.
				log.error("Exception", e);
				return bytes;
			}
		}
		return bytes;
	}

	private byte[] postPayload(PendingUpload pendingUpload) throws IOException {
		log.info("send msg use URLConnection");

		byte[] bytes = null;

		String strKey = pendingUpload.getKey();
		// The item key is appended as the key query parameter to the current url field.
		String urlString = url + "?key=" + strKey;

		URL url = new URL(urlString);
		String host = url.getHost();
		HttpURLConnection httpUrlConn = null;
		OutputStream os = null;
		InputStream is = null;

		httpUrlConn = (HttpURLConnection) url.openConnection();

		httpUrlConn.setDoInput(true);
		httpUrlConn.setDoOutput(true);
		httpUrlConn.setRequestMethod("POST");

		// http header
		httpUrlConn.setRequestProperty("ProtoType", "json");
		httpUrlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		httpUrlConn.setRequestProperty("Host", host);
		httpUrlConn.setRequestProperty("brkey", pendingUpload.getBrKey());

		byte[] data = pendingUpload.getBody();

		// Only the gzip headers are set here; the body is written exactly as getBody returns it.
		if (AgentConfig.getInstance().isGzipEnabled()) {
			httpUrlConn.setRequestProperty("Br-Accept-Encoding", "gzip");
			httpUrlConn.setRequestProperty("Br-Content-Encoding", "gzip");
		}

		httpUrlConn.setConnectTimeout(connectTimeout);

		httpUrlConn.setReadTimeout(readTimeout);

		httpUrlConn.connect();
		os = httpUrlConn.getOutputStream();
		os.write(data);
		os.flush();

		is = httpUrlConn.getInputStream();

		long sendBeginTime = System.currentTimeMillis();
		log.debug("sendBeginTime" + sendBeginTime);

		// readStream returns an empty array, not null, for an empty reply, so only the response
		// header decides decompression.
		if ((bytes = readStream(is)) != null) {
			String contentEncode = httpUrlConn
					.getHeaderField("Br-Content-Encoding");
			if (contentEncode != null && contentEncode.equals("gzip")) {
				bytes = ConfigChecker.decompress(bytes);
			}
		}

		long sendEndTime = System.currentTimeMillis();

		log.info(String.format("Https client process data complete, time: %d",
				(sendEndTime - sendBeginTime)));

		if (os != null) {
			os.close();
		}

		if (is != null) {
			is.close();
		}

		if (httpUrlConn != null) {

				httpUrlConn.disconnect();
		}

		return bytes;
	}

	private static byte[] readStream(InputStream inputStream)
			throws IOException {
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
