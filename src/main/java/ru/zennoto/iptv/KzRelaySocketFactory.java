/*
 * Sends the control client's knock connections to a fixed relay's control port while OkHttp
 * believes it is connecting to the proxy host on port 443. Every socket it creates refuses any
 * other endpoint, whether OkHttp connects an unconnected socket itself or one of the
 * address-taking factory methods connects it through open.
 */
package ru.zennoto.iptv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;

final class KzRelaySocketFactory extends SocketFactory {
    static final String RELAY = "203.0.113.20";
    static final int CONTROL = 2445;
    static final int MEDIA = 2446;

    // Sockets that only accept the proxy host on port 443 and actually connect to the relay's control port.
    private Socket make() {
        // The check lives in connect, so it covers both sockets that OkHttp connects after
        // createSocket() and those connected by open.
        return new Socket() {
            @Override
            public void connect(SocketAddress endpoint, int timeout) throws IOException {
                if (!(endpoint instanceof InetSocketAddress)) {
                    throw new IOException("KZ_RELAY_ENDPOINT_INVALID");
                }
                InetSocketAddress remote = (InetSocketAddress) endpoint;
                if (!KzProxy.HOST.equals(remote.getHostString()) || remote.getPort() != 443) {
                    throw new IOException("KZ_RELAY_ENDPOINT_INVALID");
                }
                // A timeout of zero or less becomes 10000 ms, and larger values are capped, so
                // 30000 also becomes 10000.
                super.connect(new InetSocketAddress(StableHttp.fixed(RELAY), CONTROL), Math.min(timeout <= 0 ? 10000 : timeout, 10000));
            }
        };
    }

    @Override public Socket createSocket() { return make(); }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return open(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return open(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return open(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return open(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    private Socket open(InetSocketAddress endpoint, InetSocketAddress bind) throws IOException {
        // Binds first when a local address is given, then connects through make's endpoint check.
        // On failure the socket is closed so that it does not leak.
        Socket socket = make();
        try {
            if (bind != null) socket.bind(bind);
            socket.connect(endpoint, 10000);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
