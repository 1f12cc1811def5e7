/*
 * Socket factory that hands out TLS sockets with hostname checking turned on. Every socket from
 * the tls factory goes through checked, which sets the HTTPS endpoint identification algorithm so
 * the handshake verifies the certificate against the host name. The no-argument createSocket can
 * instead return a RelayProxyTlsSocket when the factory was built with relay true.
 */
package ru.zennoto.iptv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class ProxyTlsSocketFactory extends SocketFactory {
    private final SSLSocketFactory tls;
    /**
     * True only through the boolean constructor, and it affects only the no-argument createSocket.
     */
    private final boolean relay;

    ProxyTlsSocketFactory() {
        this(false);
    }

    ProxyTlsSocketFactory(boolean relay) {
        // Uses the platform default TLS socket factory.
        this.tls = (SSLSocketFactory) SSLSocketFactory.getDefault();
        this.relay = relay;
    }

    ProxyTlsSocketFactory(SSLSocketFactory tls) {
        this.tls = tls;
        this.relay = false;
    }

    /**
     * Casts on the assumption that tls yields SSLSocket. The parameters are read, changed and
     * written back because a change takes effect only through setSSLParameters.
     */
    private Socket checked(Socket raw) {
        SSLSocket socket = (SSLSocket) raw;
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // A relay socket is returned as is, without passing through checked.
        return relay ? new RelayProxyTlsSocket(tls) : checked(tls.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return checked(tls.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
        return checked(tls.createSocket(host, port, local, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return checked(tls.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress local, int localPort) throws IOException {
        return checked(tls.createSocket(address, port, local, localPort));
    }
}
