/*
 * Trust manager for SocketSender's TLS context. It logs each check through the owner's logger and
 * validates server chains with the platform's default X509 trust manager.
 */
package com.nc.upload;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class UploadTrustManager implements X509TrustManager {
	UploadTrustManager(SocketSender socketSender) {
		owner = socketSender;
	}

	private SocketSender owner;

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * Client chains are only logged; this method never throws.
	 */
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
		owner.log.debug("trustAllHostscheckClientTrusted");
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		owner.log.debug("trustAllHostscheckServerTrusted");
		// validate the server chain against the platform's trusted CAs
		platformTrustManager().checkServerTrusted(chain, authType);
	}

	/**
	 * Built anew on every call; a null KeyStore makes the factory use the system default trust
	 * store. Throws CertificateException when the factory cannot be created or yields no
	 * X509TrustManager, which aborts the handshake.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}
}
