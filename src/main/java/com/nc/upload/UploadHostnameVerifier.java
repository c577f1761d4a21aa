/*
 * Hostname check for SocketSender that defers to whatever default verifier HttpsURLConnection
 * holds at the moment of each call.
 */
package com.nc.upload;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class UploadHostnameVerifier implements HostnameVerifier {
	@Override
	public final boolean verify(String hostname, SSLSession sslSession) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
	}
}
