/*
 * Stand-in for the TV box's local sockets, which Robolectric lacks (its LocalServerSocket fails
 * with "socket not created"): shadows of LocalServerSocket and LocalSocket over Unix-domain
 * channels, a socket's name standing for a file of that name in the temp folder. The peer's
 * credentials are its user (SO_PEERCRED) with that user's uid and gid from /etc/passwd; its pid is
 * not known here and reads as 0. Read timeouts are not kept. A test names both classes in
 * @Config(shadows = ...).
 */
package ru.zennoto.stubs;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import jdk.net.ExtendedSocketOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class LocalSockets {
    private LocalSockets() {
    }

    private static Path file(String name) {
        return Path.of(System.getProperty("java.io.tmpdir"), name + ".sock");
    }

    @Implements(LocalServerSocket.class)
    public static final class Server {
        private ServerSocketChannel channel;
        private Path path;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            path = file(name);
            channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            channel.bind(UnixDomainSocketAddress.of(path));
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            LocalSocket socket = new LocalSocket();
            ((Peer) Shadow.extract(socket)).channel = channel.accept();
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            channel.close();
            Files.deleteIfExists(path);
        }
    }

    @Implements(LocalSocket.class)
    public static final class Peer {
        private SocketChannel channel;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            channel = SocketChannel.open(UnixDomainSocketAddress.of(file(endpoint.getName())));
        }

        @Implementation
        protected InputStream getInputStream() {
            return Channels.newInputStream(channel);
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return Channels.newOutputStream(channel);
        }

        @Implementation
        protected void setSoTimeout(int timeout) {
        }

        @Implementation
        protected Credentials getPeerCredentials() throws IOException {
            String user = channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
            try (Stream<String> lines = Files.lines(Path.of("/etc/passwd"))) {
                String[] entry = lines.map(line -> line.split(":")).filter(fields -> fields[0].equals(user))
                        .findFirst().orElseThrow(() -> new IOException("UNKNOWN_PEER"));
                return new Credentials(0, Integer.parseInt(entry[2]), Integer.parseInt(entry[3]));
            }
        }

        @Implementation
        protected void close() throws IOException {
            if (channel != null) {
                channel.close();
            }
        }
    }
}
