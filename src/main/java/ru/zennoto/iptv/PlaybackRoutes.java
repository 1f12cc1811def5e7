/*
 * Checks media addresses and builds HTTP clients for whichever route PlaybackConnection currently
 * selects, handing relay mode to MediaEdgeRoutes. In direct mode an address must be an absolute
 * http or https URI with a host and no user info or fragment. Clients made for either mode fail
 * any request issued after the mode has been switched.
 */
package ru.zennoto.iptv;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

final class PlaybackRoutes {
  private PlaybackRoutes() {}

  static String validate(String source, boolean json) throws IOException {
    return PlaybackConnection.relay()
        ? MediaEdgeRoutes.validate(source, json) : directAddress(source);
  }

  private static String directAddress(String source) throws IOException {
    try {
      URI uri = new URI(source);
      // Addresses over 4096 characters and one specific host name are refused in direct mode along
      // with malformed URIs.
      if (source.length() > 4096
          || (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
          || uri.getHost() == null
          || uri.getRawUserInfo() != null || uri.getRawFragment() != null
          || "iptv.relay.example".equalsIgnoreCase(uri.getHost())) {
        throw new IOException("INVALID_DIRECT_SOURCE");
      }
    } catch (URISyntaxException error) {
      // Parse failures map to the same message as rule failures, so callers see one error for any
      // rejected address.
      throw new IOException("INVALID_DIRECT_SOURCE");
    }
    return source;
  }

  static String validateWithin(String source, String anchor) throws IOException {
    if (PlaybackConnection.relay()) return MediaEdgeRoutes.validateWithin(source, anchor);
    // In direct mode both the anchor and the source must pass the same checks, and the source is
    // returned unchanged.
    directAddress(anchor);
    return directAddress(source);
  }

  static OkHttpClient transport() {
    return StableHttp.media();
  }

  static OkHttpClient mediaTransport(String bootstrap) throws IOException {
    if (PlaybackConnection.relay()) {
      Interceptor guard = chain -> {
        // The mode is read on every request, so a client built for relay mode stops working once
        // direct mode is selected.
        if (!PlaybackConnection.relay()) throw new IOException("PLAYBACK_MODE_CHANGED");
        return chain.proceed(chain.request());
      };
      return MediaEdgeRoutes.mediaTransport(bootstrap).newBuilder()
          .addInterceptor(guard).addNetworkInterceptor(guard).build();
    }
    directAddress(bootstrap);
    Interceptor guard = chain -> {
      if (PlaybackConnection.relay()) throw new IOException("PLAYBACK_MODE_CHANGED");
      Request request = chain.request();
      // Registered as a network interceptor as well, this check also runs on each redirect hop, so
      // a redirect to a refused address fails.
      directAddress(request.url().toString());
      // Credential and viewer headers are stripped before any direct request leaves the device.
      return chain.proceed(request.newBuilder()
          .removeHeader("Authorization").removeHeader("Cookie")
          .removeHeader("Proxy-Authorization").removeHeader("X-Yeti-Viewer-Id")
          .build());
    };
    return StableHttp.media().newBuilder()
        .proxy(Proxy.NO_PROXY).cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
        .cache(null).followRedirects(true).followSslRedirects(true)
        .addInterceptor(guard).addNetworkInterceptor(guard)
        .build();
  }

  static String readText(String source, boolean json) throws IOException {
    if (PlaybackConnection.relay()) return MediaEdgeRoutes.readText(source, json);
    try {
      return StableHttp.textWithClient(mediaTransport(source), source);
    } catch (IOException error) {
      // IOExceptions pass through unchanged; any other failure is wrapped with one fixed message.
      throw error;
    } catch (Exception error) {
      throw new IOException("DIRECT_SOURCE_UNAVAILABLE", error);
    }
  }
}
