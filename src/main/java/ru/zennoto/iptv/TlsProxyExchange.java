/*
 * One plain-HTTP GET sent to the proxy over an already connected socket, as an HTTP/1.1 proxy
 * request in absolute form with the caller's Proxy-Authorization value. The response's body
 * streams from the socket, framed by chunked encoding, Content-Length or the end of the stream,
 * and closing the body closes the socket. The canceled check runs before the request is written,
 * after the headers are read and on every body read; when it fires the socket is closed.
 */
package ru.zennoto.iptv;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

final class TlsProxyExchange {
    /** The client only lends its read timeout to the socket. */
    static Response execute(OkHttpClient client, Socket socket, Request request, String proxyAuthorization,
                            BooleanSupplier canceled) throws IOException {
        check(socket, canceled);
        socket.setSoTimeout(client.readTimeoutMillis());
        HttpUrl url = request.url();
        String host = url.host().contains(":") ? "[" + url.host() + "]" : url.host();
        if (url.port() != HttpUrl.defaultPort(url.scheme())) host += ":" + url.port();
        BufferedSink out = Okio.buffer(Okio.sink(socket.getOutputStream()));
        out.writeUtf8(request.method() + " " + url + " HTTP/1.1\r\n");
        if (request.header("Host") == null) out.writeUtf8("Host: " + host + "\r\n");
        Headers sent = request.headers();
        for (int i = 0; i < sent.size(); i++) {
            if (!sent.name(i).equalsIgnoreCase("Proxy-Authorization")) out.writeUtf8(sent.name(i) + ": " + sent.value(i) + "\r\n");
        }
        out.writeUtf8("Proxy-Authorization: " + proxyAuthorization + "\r\n\r\n");
        out.flush();

        BufferedSource in = Okio.buffer(Okio.source(socket.getInputStream()));
        String status = in.readUtf8LineStrict();
        if (!status.matches("HTTP/1\\.[01] \\d{3}( .*)?")) throw new IOException("KZ_PROXY_RESPONSE_INVALID");
        int code = Integer.parseInt(status.substring(9, 12));
        Headers.Builder headers = new Headers.Builder();
        for (String line; !(line = in.readUtf8LineStrict()).isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon <= 0) throw new IOException("KZ_PROXY_RESPONSE_INVALID");
            headers.addUnsafeNonAscii(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        Headers received = headers.build();
        check(socket, canceled);

        // length is the body's size, -1 when it is chunked or runs to the end of the stream.
        long length = -1;
        String framing = received.get("Transfer-Encoding");
        String declared = received.get("Content-Length");
        boolean chunked = framing != null && framing.toLowerCase(Locale.ROOT).contains("chunked");
        if (code == 204 || code == 304) {
            length = 0;
            chunked = false;
        } else if (!chunked && declared != null) {
            try { length = Long.parseLong(declared); } catch (NumberFormatException e) { length = -2; }
            if (length < 0) throw new IOException("KZ_PROXY_RESPONSE_INVALID");
        }
        String type = received.get("Content-Type");
        return new Response.Builder().request(request)
                .protocol(status.startsWith("HTTP/1.0") ? Protocol.HTTP_1_0 : Protocol.HTTP_1_1)
                .code(code).message(status.length() > 13 ? status.substring(13) : "").headers(received)
                .body(ResponseBody.create(Okio.buffer(new Body(in, socket, canceled, length, chunked)),
                        type == null ? null : MediaType.parse(type), length))
                .build();
    }

    private static void check(Socket socket, BooleanSupplier canceled) throws IOException {
        if (!canceled.getAsBoolean()) return;
        socket.close();
        throw new IOException("KZ_REQUEST_CANCELED");
    }

    /**
     * left is what remains of the body or of the current chunk, and -1 for a body that ends with
     * the stream. A chunked body reads each size line once the previous chunk is used up.
     */
    private static final class Body implements Source {
        private final BufferedSource in;
        private final Socket socket;
        private final BooleanSupplier canceled;
        private final boolean chunked;
        private long left;
        private boolean started;
        private boolean done;

        Body(BufferedSource in, Socket socket, BooleanSupplier canceled, long length, boolean chunked) {
            this.in = in;
            this.socket = socket;
            this.canceled = canceled;
            this.chunked = chunked;
            this.left = chunked ? 0 : length;
        }

        @Override
        public long read(Buffer sink, long count) throws IOException {
            check(socket, canceled);
            if (done) return -1;
            if (chunked && left == 0) {
                if (started) in.readUtf8LineStrict();
                started = true;
                String size = in.readUtf8LineStrict();
                int extension = size.indexOf(';');
                try {
                    left = Long.parseLong((extension < 0 ? size : size.substring(0, extension)).trim(), 16);
                } catch (NumberFormatException e) {
                    left = -1;
                }
                if (left < 0) throw new IOException("KZ_PROXY_CHUNK_INVALID");
                // The last chunk is followed by optional trailers and an empty line.
                if (left == 0) while (!in.readUtf8LineStrict().isEmpty()) { }
            }
            if (left == 0) {
                done = true;
                return -1;
            }
            long read = in.read(sink, left < 0 ? count : Math.min(count, left));
            if (read == -1) {
                if (left > 0) throw new EOFException("KZ_PROXY_BODY_TRUNCATED");
                done = true;
                return -1;
            }
            if (left > 0) left -= read;
            return read;
        }

        @Override public Timeout timeout() { return in.timeout(); }
        @Override public void close() throws IOException { socket.close(); }
    }
}
