/*
 * Sends a request through a caller-supplied Sender and follows redirects itself, checking every
 * hop. Each URL must be http or https, must carry no user info and must not be on a rutube.ru
 * host. Credential headers are dropped whenever the URL changes. The cancel check runs before each
 * send.
 */
package ru.zennoto.iptv;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

final class ProxyRedirects {
    interface Sender { Response send(Request request) throws IOException; }

    static Response follow(Request request, Sender sender, BooleanSupplier canceled) throws IOException {
        Request current = request;
        // redirects counts hops already followed: 0 is the first request, and a redirect received
        // at 4 throws, so at most five responses are fetched.
        for (int redirects = 0; redirects <= 4; redirects++) {
            if (canceled.getAsBoolean()) throw new IOException("KZ_REQUEST_CANCELED");
            String host = current.url().host();
            if (host.equals("rutube.ru") || host.endsWith(".rutube.ru")) throw new IOException("PROVIDER_DISABLED_BY_USER");
            if (!current.url().scheme().equals("http") && !current.url().isHttps()
                    || !current.url().username().isEmpty() || !current.url().password().isEmpty()) throw new IOException("KZ_HTTP_ENDPOINT_INVALID");
            Response response = sender.send(current);
            int code = response.code();
            // Any status other than these redirect codes, errors included, goes back to the caller
            // with its body still open.
            if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) return response;
            String location = response.header("Location");
            // A relative Location resolves against the current URL; one that cannot be resolved
            // gives null and fails the check below.
            HttpUrl target = location == null ? null : current.url().resolve(location);
            // The redirect response is closed before the next send so its connection is released.
            response.close();
            if (target == null || redirects == 4 || !target.scheme().equals("http") && !target.isHttps()
                    || !target.username().isEmpty() || !target.password().isEmpty()) throw new IOException("KZ_HTTP_REDIRECT_INVALID");
            // Authorization, Cookie and Proxy-Authorization are removed on every hop, so they are
            // not sent on to a redirect target.
            current = current.newBuilder().url(target).removeHeader("Authorization")
                    .removeHeader("Cookie").removeHeader("Proxy-Authorization").build();
        }
        throw new IOException("KZ_HTTP_REDIRECT_LIMIT");
    }
}
