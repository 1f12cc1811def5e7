/*
 * Stand-in for the Kazakhstan HTTPS proxy (KzProxy.HOST at KzProxy.PORT 1082), here on 127.0.0.1
 * with TLS to the proxy itself under the stand-ins' certificate. A request without the account's
 * Basic Proxy-Authorization gets 407; one from an ip that KnockRelay has not admitted within the
 * last 300 s gets 403. A CONNECT opens a tunnel to the host and port it names; a plain-http request
 * in absolute form is fetched from its origin (with Connection: close) and the answer passed back.
 * CARRIED lists the method and target of every request it carried.
 */
package ru.zennoto.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HttpsProxy {
    @SuppressWarnings("unchecked")
    public static final List<String> CARRIED = (List<String>) System.getProperties()
            .computeIfAbsent("ru.zennoto.stubs.carried", key -> new CopyOnWriteArrayList<String>());

    private HttpsProxy() {
    }

    public static void start() {
        if (System.getProperties().putIfAbsent("ru.zennoto.stubs.proxy", "bound") != null) {
            return;
        }
        try {
            ServerSocket server = KnockRelay.tls().getServerSocketFactory()
                    .createServerSocket(1082, 16, InetAddress.getByName("127.0.0.1"));
            thread(() -> {
                while (true) {
                    try {
                        Socket client = server.accept();
                        thread(() -> serve(client));
                    } catch (IOException stopped) {
                        return;
                    }
                }
            });
        } catch (Exception failure) {
            throw new IllegalStateException("HTTPS_PROXY_NOT_STARTED", failure);
        }
    }

    private static void thread(Runnable work) {
        Thread thread = new Thread(work, "kz-proxy");
        thread.setDaemon(true);
        thread.start();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int read; (read = in.read()) != '\n'; line.write(read)) {
            if (read < 0) {
                throw new EOFException();
            }
        }
        return line.toString(StandardCharsets.UTF_8).replaceFirst("\r$", "");
    }

    private static void answer(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + (status.startsWith("407") ? "\r\nProxy-Authenticate: Basic realm=\"kz\"" : "")
                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String[] request = line(in).split(" ");
            StringBuilder headers = new StringBuilder();
            String authorization = null;
            int length = 0;
            for (String header; !(header = line(in)).isEmpty(); ) {
                String name = header.substring(0, Math.max(0, header.indexOf(':'))).trim().toLowerCase(Locale.ROOT);
                String value = header.substring(header.indexOf(':') + 1).trim();
                if (name.equals("proxy-authorization")) {
                    authorization = value;
                } else if (name.equals("content-length")) {
                    length = Integer.parseInt(value);
                }
                if (!name.startsWith("proxy-") && !name.equals("connection")) {
                    headers.append(header).append("\r\n");
                }
            }
            Long admitted = KnockRelay.ADMITTED.get(client.getInetAddress().getHostAddress());
            if (!("Basic " + Base64.getEncoder().encodeToString((KnockRelay.USER + ":" + KnockRelay.SECRET)
                    .getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
                answer(out, "407 Proxy Authentication Required");
            } else if (admitted == null || System.currentTimeMillis() - admitted > 300_000) {
                answer(out, "403 Forbidden");
            } else if (request[0].equals("CONNECT")) {
                int colon = request[1].lastIndexOf(':');
                try (Socket target = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)))) {
                    CARRIED.add(request[0] + " " + request[1]);
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    thread(() -> {
                        try (target) {
                            in.transferTo(target.getOutputStream());
                        } catch (IOException closed) {
                            // Either side has gone; closing the target ends the other direction.
                        }
                    });
                    target.getInputStream().transferTo(out);
                }
            } else {
                URI url = new URI(request[1]);
                if (!"http".equals(url.getScheme())) {
                    answer(out, "400 Bad Request");
                    return;
                }
                try (Socket origin = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort())) {
                    CARRIED.add(request[0] + " " + request[1]);
                    OutputStream upstream = origin.getOutputStream();
                    upstream.write((request[0] + " " + url.getRawPath() + (url.getRawQuery() == null ? "" : "?" + url.getRawQuery())
                            + " HTTP/1.1\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    upstream.write(in.readNBytes(length));
                    upstream.flush();
                    origin.getInputStream().transferTo(out);
                }
            }
        } catch (Exception closed) {
            // The client or the origin went away.
        }
    }
}
