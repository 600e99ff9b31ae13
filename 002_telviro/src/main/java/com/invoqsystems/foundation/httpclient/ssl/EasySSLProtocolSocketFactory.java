package com.invoqsystems.foundation.httpclient.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * A commons-httpclient socket factory for https whose SSL context trusts any server certificate,
 * self-signed ones included. It is meant for agents inside a trusted network only.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLContext sslContext;

	/********************************** Public Methods **************************************/

	public Socket createSocket(String host, int port) throws IOException {

		return this.getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {

		return this.getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {

		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0)
			return this.createSocket(host, port, localAddress, localPort);

		Socket socket = this.getSSLContext().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

		return this.getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	/********************************** Private Methods *************************************/

	private synchronized SSLContext getSSLContext() throws IOException {

		if (this.sslContext == null) {
			TrustManager trustAll = new X509TrustManager() {

				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {

					return new X509Certificate[0];
				}
			};

			try {
				this.sslContext = SSLContext.getInstance("TLS");
				this.sslContext.init(null, new TrustManager[] { trustAll }, null);
			}
			catch (GeneralSecurityException e) {
				throw new IOException("Unable to create the SSL context: " + e.getMessage(), e);
			}
		}
		return this.sslContext;
	}
}
