/*
 * The socket ProxyTlsSocketFactory(true) hands out for the HTTPS proxy. Connecting it opens a TCP
 * connection to the given endpoint and then a TLS session with the proxy itself, whose certificate
 * is checked against KzProxy.HOST. Streams, timeouts, shutdown and close go to that connection, so
 * OkHttp and TlsProxyExchange speak HTTP to the proxy inside the TLS session.
 */
package ru.zennoto.iptv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class RelayProxyTlsSocket extends Socket {
    private final SSLSocketFactory tls;
    private volatile Socket tcp;
    // Set only once the handshake has passed, so isConnected means the proxy's identity is checked.
    private volatile SSLSocket session;
    private volatile boolean closed;
    // Kept from before connect, because callers set the read timeout on the unconnected socket.
    private volatile int timeout;

    RelayProxyTlsSocket(SSLSocketFactory tls) {
        this.tls = tls;
    }

    /**
     * A close from another thread closes the TCP socket, which fails the connect or the handshake,
     * and any failure closes everything before it is rethrown.
     */
    @Override
    public void connect(SocketAddress endpoint, int connectTimeout) throws IOException {
        Socket raw = new Socket();
        tcp = raw;
        try {
            if (closed) throw new SocketException("Socket is closed");
            raw.setSoTimeout(timeout);
            // The setting ru.zennoto.iptv.local_address leads the proxy's fixed address to this machine.
            InetSocketAddress remote = (InetSocketAddress) endpoint;
            raw.connect(new InetSocketAddress(StableHttp.fixed(remote.getHostString()), remote.getPort()), connectTimeout);
            SSLSocket secure = (SSLSocket) tls.createSocket(raw, KzProxy.HOST, remote.getPort(), true);
            // HTTPS identification checks the certificate against the IP literal KzProxy.HOST.
            SSLParameters parameters = secure.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(parameters);
            secure.startHandshake();
            session = secure;
            if (closed) throw new SocketException("Socket is closed");
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    private SSLSocket open() throws SocketException {
        SSLSocket secure = session;
        if (closed) throw new SocketException("Socket is closed");
        if (secure == null) throw new SocketException("Socket is not connected");
        return secure;
    }

    @Override public InputStream getInputStream() throws IOException { return open().getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return open().getOutputStream(); }
    @Override public boolean isConnected() { return session != null; }
    @Override public boolean isClosed() { return closed; }
    @Override public int getSoTimeout() { return timeout; }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        this.timeout = timeout;
        Socket raw = tcp;
        if (raw != null) raw.setSoTimeout(timeout);
    }

    // The TCP socket closes first so a blocked read or handshake is released at once.
    @Override
    public void close() throws IOException {
        closed = true;
        Socket raw = tcp;
        SSLSocket secure = session;
        try {
            if (raw != null) raw.close();
        } finally {
            if (secure != null) secure.close();
        }
    }

    // SSLSocket does not support half-close, so shutdown goes to the TCP socket under it.
    @Override public void shutdownInput() throws IOException { open(); tcp.shutdownInput(); }
    @Override public void shutdownOutput() throws IOException { open(); tcp.shutdownOutput(); }
    @Override public boolean isInputShutdown() { Socket raw = tcp; return raw != null && raw.isInputShutdown(); }
    @Override public boolean isOutputShutdown() { Socket raw = tcp; return raw != null && raw.isOutputShutdown(); }
    @Override public InetAddress getInetAddress() { Socket raw = tcp; return raw == null ? null : raw.getInetAddress(); }
    @Override public int getPort() { Socket raw = tcp; return raw == null ? 0 : raw.getPort(); }
    @Override public InetAddress getLocalAddress() { Socket raw = tcp; return raw == null ? super.getLocalAddress() : raw.getLocalAddress(); }
    @Override public int getLocalPort() { Socket raw = tcp; return raw == null ? -1 : raw.getLocalPort(); }
    @Override public SocketAddress getRemoteSocketAddress() { Socket raw = tcp; return raw == null ? null : raw.getRemoteSocketAddress(); }
    @Override public SocketAddress getLocalSocketAddress() { Socket raw = tcp; return raw == null ? null : raw.getLocalSocketAddress(); }
}
