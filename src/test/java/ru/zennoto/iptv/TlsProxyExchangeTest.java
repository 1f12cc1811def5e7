/*
 * Drives TlsProxyExchange.execute over a connected loopback socket pair, with one OkHttp request
 * per test and a fixed Proxy-Authorization value. One test checks the request head the proxy
 * receives and the decoding of a chunked reply. The other checks that raising the cancel flag
 * after the call returns makes the next body read fail and closes the client socket.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The loopback peer plays the proxy: its reply is written ahead, and what it received is read afterwards.
public class TlsProxyExchangeTest {
    private ServerSocket server;
    private Socket client;
    private Socket proxy;

    @Before
    public void connect() throws IOException {
        // Port 0 takes any free port, and the backlog of 1 is enough for the single client
        // connection.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new Socket(server.getInetAddress(), server.getLocalPort());
        // The client's connect completes against the backlog, so accept can follow it on the same
        // thread.
        proxy = server.accept();
        // The timeout makes reading the head fail after 5 s instead of hanging when no request was
        // written.
        proxy.setSoTimeout(5000);
    }

    @After
    public void close() throws IOException {
        client.close();
        proxy.close();
        server.close();
    }

    private Response exchange(Request request, String reply, BooleanSupplier canceled) throws IOException {
        // The reply sits in the socket buffer before execute runs, so a single thread can play
        // both sides without blocking.
        proxy.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
        return TlsProxyExchange.execute(new OkHttpClient(), client, request, "Basic SVBUVjpzZWNyZXQ=", canceled);
    }

    private static String head(BufferedSource in) throws IOException {
        StringBuilder head = new StringBuilder();
        // readUtf8LineStrict strips the line ending, and the blank line that ends the head stops
        // the loop; a stream that ends first throws instead of looping.
        for (String line; !(line = in.readUtf8LineStrict()).isEmpty(); ) head.append(line).append('\n');
        return head.toString();
    }

    @Test
    public void sendsAbsoluteFormWithProxyCredentialsAndReadsChunkedBody() throws IOException {
        // The chunk sizes are hex: 5 gives "hello", 7 with the extension ";x=y" gives ", world",
        // and 0 ends the body.
        Response response = exchange(new Request.Builder().url("http://media.test:8080/live/a.m3u8?k=1")
                        .header("Proxy-Authorization", "stale").header("User-Agent", "tv").build(),
                "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + "5\r\nhello\r\n7;x=y\r\n, world\r\n0\r\n\r\n", () -> false);
        String head = head(Okio.buffer(Okio.source(proxy.getInputStream())));
        assertTrue(head, head.startsWith("GET http://media.test:8080/live/a.m3u8?k=1 HTTP/1.1\n"));
        assertTrue(head, head.contains("\nHost: media.test:8080\n") && head.contains("\nUser-Agent: tv\n"));
        assertTrue(head, head.contains("\nProxy-Authorization: Basic SVBUVjpzZWNyZXQ=\n"));
        // The request's own Proxy-Authorization value must not reach the proxy alongside the given
        // credentials.
        assertFalse(head, head.contains("stale"));
        assertEquals(200, response.code());
        assertEquals("text/plain", response.body().contentType().toString());
        assertEquals("hello, world", response.body().string());
        // Once the whole body has been read through string(), the exchange has closed the socket
        // it was handed.
        assertTrue(client.isClosed());
    }

    @Test
    public void cancelStopsTheBodyAndClosesTheSocket() throws IOException {
        AtomicBoolean canceled = new AtomicBoolean();
        Response response = exchange(new Request.Builder().url("http://media.test/seg.ts").build(),
                "HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nabcd", canceled::get);
        canceled.set(true);
        // All four bytes are already buffered, so the failure comes from the cancel check at read
        // time, not from running out of data.
        IOException error = assertThrows(IOException.class, () -> response.body().source().readByte());
        assertEquals("KZ_REQUEST_CANCELED", error.getMessage());
        assertTrue(client.isClosed());
    }
}
