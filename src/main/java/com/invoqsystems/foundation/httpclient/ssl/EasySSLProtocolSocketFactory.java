package com.invoqsystems.foundation.httpclient.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * A commons-httpclient socket factory for https that checks the server certificate against the JVM's trust store
 * (the javax.net.ssl.trustStore system property, else the JDK's cacerts) and the host name against the certificate.
 * A self-signed agent certificate has to be added to that trust store.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLContext sslContext;

	/********************************** Public Methods **************************************/

	public Socket createSocket(String host, int port) throws IOException {

		return this.checkHostName(this.getSSLContext().getSocketFactory().createSocket(host, port));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {

		return this.checkHostName(this.getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {

		// A null params or a connection timeout of 0 means no connect timeout, so the plain
		// overload is used.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0)
			return this.createSocket(host, port, localAddress, localPort);

		// An unconnected socket is made first so that connect() can take the timeout.
		Socket socket = this.checkHostName(this.getSSLContext().getSocketFactory().createSocket());
		// Binding before connect fixes the local end; a null local address binds to the wildcard
		// address.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

		// Layers TLS over a socket that is already connected; with autoClose, closing the TLS
		// socket closes the underlying one.
		return this.checkHostName(this.getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose));
	}

	/********************************** Private Methods *************************************/

	/**
	 * Makes the handshake check that the server certificate names the host connected to.
	 */
	private Socket checkHostName(Socket socket) {

		SSLParameters parameters = ((SSLSocket)socket).getSSLParameters();
		// With "HTTPS" identification the handshake fails unless the certificate names the host.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		((SSLSocket)socket).setSSLParameters(parameters);
		return socket;
	}

	/**
	 * Synchronized so that concurrent first calls create and initialise only one context.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {

		if (this.sslContext == null) {
			try {
				// No trust managers given: those of the JVM's trust store are used
				this.sslContext = SSLContext.getInstance("TLS");
				// Null key managers offer no client certificate; a null random uses the default
				// source.
				this.sslContext.init(null, null, null);
			}
			catch (GeneralSecurityException e) {
				throw new IOException("Unable to create the SSL context: " + e.getMessage(), e);
			}
		}
		return this.sslContext;
	}
}
