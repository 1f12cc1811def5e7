/*
 * Keeps a time-limited table of relay-only live channel routes and builds HTTP clients that refuse
 * any URL outside a narrow set of relay paths. refresh fetches the routes manifest and then the
 * channel catalogue through readResponse. acceptRoutes and acceptCatalogue swap the shared maps in
 * only if credentialGeneration still equals the value read before the fetch. admitted, checkedAt,
 * resolve and catalogue answer only while fresh() holds, and resolve can also file a demand for a
 * cold channel and poll it until the relay reports it live. Shared state is read and written under
 * the class monitor, while network I/O runs outside it.
 */
package ru.zennoto.iptv;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaEdgeRoutes {
  static final String ENDPOINT = "https://iptv.relay.example/api/v1/media/routes.json";
  private static final String HOST = "iptv.relay.example";
  private static final String CATALOGUE = "https://iptv.relay.example/api/v1/media/catalogue.json";
  private static final String DEMANDS = "https://iptv.relay.example/api/v1/media/demands";
  private static final long MIN_FETCH = 5L * 60L * 1000L;
  private static final long DAY = 24L * 60L * 60L * 1000L;
  /**
   * Sixty seconds of tolerance, used three ways: how far the wall clock may sit before acceptance,
   * how far checked_at may lie in the future, and how much remaining lifetime lets refresh skip a
   * fetch.
   */
  private static final long SKEW = 60L * 1000L;
  private static final int MAX_BYTES = 512 * 1024;
  private static final int MAX_ROUTES = 1024;
  /**
   * routes, receipts and checks are keyed by the same channel ids and are always replaced together
   * in acceptRoutes, so a route never pairs with another manifest's receipt or check time.
   */
  private static final HashMap<String, String> routes = new HashMap<>();
  private static final HashMap<String, String> receipts = new HashMap<>();
  private static final HashMap<String, Long> checks = new HashMap<>();
  /**
   * Ids the catalogue reports as NEEDS_START or QUEUED; only these may be demanded through resolve
   * or offered as demand candidates.
   */
  private static Set<String> cold = Collections.emptySet();
  private static String catalogueRevision = "";
  /**
   * Starting lastAttempt at -MIN_FETCH makes now - lastAttempt at least 300000 ms, far above the
   * 15000 ms throttle, so the first refresh after start or after credentialsChanged is never
   * throttled.
   */
  private static long expiresAt, acceptedWall, expiresElapsed, lastAttempt = -MIN_FETCH, credentialGeneration;
  private static boolean admitted, refreshing;
  private static final OkHttpClient TRANSPORT = makeTransport();

  private MediaEdgeRoutes() {}

  /**
   * Every rejection, including unparseable syntax, reports RELAY_ENDPOINT_REQUIRED. With json true
   * the whole string must equal ENDPOINT. Otherwise the path must be /media/live/<dir>/<name> with
   * an m3u8, ts, mp4 or m4s extension. The input is returned unchanged.
   */
  static String validate(String value, boolean json) throws java.io.IOException {
    try {
      URI parsed = new URI(value);
      String path = parsed.getRawPath();
      String lowerPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
      // Requiring the raw path to equal its normalized form rejects dot segments:
      // /media/live/a/../b/x.ts normalizes to /media/live/b/x.ts and fails. Encoded dots, slashes
      // and backslashes are rejected so they cannot smuggle such segments past that check.
      boolean safeSegments = path != null && !lowerPath.contains("%2e") && !lowerPath.contains("%2f")
          && !lowerPath.contains("%5c") && !path.contains("\\") && path.equals(parsed.normalize().getRawPath());
      if (value.getBytes(StandardCharsets.UTF_8).length > 2048 || !"https".equals(parsed.getScheme())
          || !HOST.equals(parsed.getHost()) || parsed.getPort() != -1 || parsed.getRawUserInfo() != null
          || parsed.getRawQuery() != null || parsed.getRawFragment() != null || path == null) {
        throw new java.io.IOException("RELAY_ENDPOINT_REQUIRED");
      }
      if (!safeSegments
          || (json ? !value.equals(ENDPOINT) : !path.matches("/media/live/[A-Za-z0-9_-]+/[A-Za-z0-9_-]+[.](m3u8|ts|mp4|m4s)"))) {
        throw new java.io.IOException("RELAY_ENDPOINT_REQUIRED");
      }
      return value;
    } catch (java.net.URISyntaxException ignored) {
      throw new java.io.IOException("RELAY_ENDPOINT_REQUIRED");
    }
  }

  /**
   * Checks run in order. Catalogue GET and demand POST must match exactly. Demand status and
   * cancellation need a lowercase UUID suffix, which UUID.toString produces. Anything else must be
   * GET or HEAD to ENDPOINT or to a media path accepted by validate.
   */
  static void validateRequest(Request request) throws java.io.IOException {
    String url = request.url().toString();
    String method = request.method();
    if (("GET".equals(method) && url.equals(CATALOGUE))
        || ("POST".equals(method) && url.equals(DEMANDS))) return;
    if (("GET".equals(method) || "DELETE".equals(method))
        && url.startsWith(DEMANDS + "/")
        && url.substring(DEMANDS.length() + 1).matches(
            "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) return;
    if (!"GET".equals(method) && !"HEAD".equals(method))
      throw new java.io.IOException("RELAY_METHOD_REJECTED");
    validate(url, url.equals(ENDPOINT));
  }

  private static OkHttpClient makeTransport() {
    // Added first, so it wraps signer: the request that signer checks already carries the
    // authorization, and a 401 is reported back with that same authorized request.
    Interceptor challenge = chain -> {
      Request authorized = MediaViewerAuth.authorize(chain.request());
      okhttp3.Response response = chain.proceed(authorized);
      if (response.code() == 401) MediaViewerAuth.rejected(authorized);
      return response;
    };
    Interceptor signer = chain -> {
      Request request = chain.request();
      validateRequest(request);
      MediaViewerAuth.verify(request);
      return chain.proceed(request);
    };
    // signer is registered as both an application and a network interceptor, so method and URL are
    // checked again on every network attempt. Redirects, proxies, cookies, the cache and
    // authenticators are disabled, so a response cannot steer the client to another host or add
    // state.
    return StableHttp.media().newBuilder()
        .dns(Dns.SYSTEM)
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .cache(null)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .addInterceptor(challenge)
        .addInterceptor(signer)
        .addNetworkInterceptor(signer)
        .build();
  }

  static OkHttpClient transport() {
    return TRANSPORT;
  }

  // Both URLs must sit in the same channel directory.
  static String validateWithin(String value, String admittedChannel) throws java.io.IOException {
    validate(value, false);
    validate(admittedChannel, false);
    try {
      String resource = new URI(value).getPath();
      String channel = new URI(admittedChannel).getPath();
      // Prefixes up to and including the last slash are compared. /media/live/abc/seg_1.ts and
      // /media/live/abc/index.m3u8 both give /media/live/abc/ and pass, while
      // /media/live/xyz/seg_1.ts throws RELAY_CHANNEL_BOUNDARY.
      int resourceDirectory = resource.lastIndexOf('/') + 1;
      int channelDirectory = channel.lastIndexOf('/') + 1;
      if (!resource.substring(0, resourceDirectory).equals(channel.substring(0, channelDirectory))) {
        throw new java.io.IOException("RELAY_CHANNEL_BOUNDARY");
      }
      return value;
    } catch (java.net.URISyntaxException ignored) {
      throw new java.io.IOException("RELAY_ENDPOINT_REQUIRED");
    }
  }

  /**
   * Derived from TRANSPORT, so the challenge and signer interceptors still apply. Segment
   * downloads get longer timeouts and retries, and bind pins each request and each network attempt
   * to the directory of admittedChannel.
   */
  static OkHttpClient mediaTransport(String admittedChannel) throws java.io.IOException {
    validate(admittedChannel, false);
    Interceptor bind = chain -> {
      validateWithin(chain.request().url().toString(), admittedChannel);
      return chain.proceed(chain.request());
    };
    return TRANSPORT.newBuilder().readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS).retryOnConnectionFailure(true)
        .addInterceptor(bind).addNetworkInterceptor(bind).build();
  }

  static String readText(String value, boolean json) throws java.io.IOException {
    // Validation runs before the request is built, so an off-relay URL never reaches OkHttp.
    validate(value, json);
    Request request = new Request.Builder().url(value)
        .header("User-Agent", "YETI3-IPTV/0.2 MediaEdge")
        .header("Accept", json ? "application/json" : "application/vnd.apple.mpegurl, application/x-mpegURL")
        .build();
    return readResponse(request, json, MAX_BYTES);
  }

  /**
   * Only 200 is accepted, except that a DELETE answered with 204 yields an empty string, which
   * resolve's cancellation relies on.
   */
  private static String readResponse(Request request, boolean json, int limit)
      throws java.io.IOException {
    try (okhttp3.Response response = TRANSPORT.newCall(request).execute()) {
      if (response.code() == 204 && request.method().equals("DELETE")) return "";
      if (response.code() != 200) throw new java.io.IOException("RELAY_HTTP_" + response.code());
      if (response.body() == null) throw new java.io.IOException("RELAY_EMPTY_RESPONSE");
      if (json) {
        // A missing header becomes the empty string and fails. Parameters are dropped, so
        // "application/problem+json; charset=utf-8" reduces to "application/problem+json" and
        // passes the +json rule.
        String contentType = response.header("Content-Type", "").split(";", 2)[0].trim()
            .toLowerCase(Locale.ROOT);
        if (!"application/json".equals(contentType)
            && !(contentType.startsWith("application/") && contentType.endsWith("+json")))
          throw new java.io.IOException("RELAY_INVALID_CONTENT_TYPE");
      }
      // A declared length over the limit fails early. An unknown length is -1 and passes here, and
      // the read loop then enforces the limit chunk by chunk.
      if (response.body().contentLength() > limit) throw new java.io.IOException("RELAY_RESPONSE_TOO_LARGE");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = response.body().byteStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // An interrupt surfaces as InterruptedIOException, which refresh treats as fatal even
          // when old routes are still fresh.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          if (output.size() + read > limit) throw new java.io.IOException("RELAY_RESPONSE_TOO_LARGE");
          output.write(buffer, 0, read);
        }
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Every shown caller holds the class lock. The elapsed-time deadline catches a wall clock moved
   * forward past real time. The acceptedWall - SKEW bound catches one moved back: if the clock
   * drops ten minutes behind the acceptance time, freshness ends at once.
   */
  private static boolean fresh() {
    long wall = System.currentTimeMillis();
    return admitted && wall >= acceptedWall - SKEW && wall < expiresAt
        && SystemClock.elapsedRealtime() < expiresElapsed;
  }

  /**
   * Bumping the generation makes any fetch begun under the old identity fail at commit with
   * RELAY_IDENTITY_CHANGED instead of installing stale routes. Resetting lastAttempt lets the next
   * refresh run immediately.
   */
  static synchronized void credentialsChanged() {
    credentialGeneration++;
    routes.clear();
    receipts.clear();
    checks.clear();
    cold = Collections.emptySet();
    catalogueRevision = "";
    admitted = false;
    lastAttempt = -MIN_FETCH;
  }

  static synchronized boolean admitted(String channelId) {
    return fresh() && routes.containsKey(channelId);
  }

  /**
   * Unlike admitted and checkedAt, this does not check freshness. An unknown id yields the empty
   * string.
   */
  static synchronized String receipt(String channelId) { return receipts.getOrDefault(channelId, ""); }

  static synchronized long checkedAt(String channelId) {
    return fresh() ? checks.getOrDefault(channelId, 0L) : 0L;
  }

  static void refresh() throws Exception { refresh(false); }

  /**
   * Identity is ensured first. If it fails, admitted is cleared so nothing is served under a
   * lapsed session. State decisions are made under the lock and the fetch runs outside it.
   */
  static void refresh(boolean force) throws Exception {
    try { MediaIdentitySession.ensureFresh(); }
    catch (java.io.IOException error) {
      synchronized (MediaEdgeRoutes.class) { admitted = false; }
      throw error;
    }
    long readGeneration;
    synchronized (MediaEdgeRoutes.class) {
      long now = SystemClock.elapsedRealtime();
      // A non-forced call does nothing while more than SKEW of elapsed-clock lifetime remains.
      if (!force && fresh() && expiresElapsed - now > SKEW) return;
      // When a fetch is already in flight or the last attempt was under 15 s ago, still-fresh
      // routes are enough. Without them the call fails instead of waiting.
      if (refreshing || now - lastAttempt < 15000L) {
        if (fresh()) return;
        throw new java.io.IOException("RELAY_CATALOGUE_UNAVAILABLE");
      }
      refreshing = true;
      lastAttempt = now;
      readGeneration = credentialGeneration;
    }
    try {
      acceptRoutes(readText(ENDPOINT, true), readGeneration);
      // A catalogue failure keeps the newly accepted routes unless the thread was interrupted. The
      // cold set and revision then stay as before.
      try { acceptCatalogue(readGeneration); }
      catch (Exception catalogueError) { if (Thread.currentThread().isInterrupted()) throw catalogueError; }
    } catch (Exception error) {
      // A non-forced refresh keeps still-fresh routes when the fetch fails.
      synchronized (MediaEdgeRoutes.class) {
        // A forced refresh that fails revokes admission, but only for the identity it started
        // under.
        if (force && readGeneration == credentialGeneration) admitted = false;
        if (force || error instanceof InterruptedIOException || Thread.currentThread().isInterrupted()
            || !fresh()) throw error;
      }
    } finally {
      synchronized (MediaEdgeRoutes.class) { refreshing = false; }
    }
  }

  /**
   * All entries are checked into local maps first, so one bad entry rejects the whole manifest and
   * leaves the current routes in place.
   */
  private static void acceptRoutes(String value, long readGeneration) throws Exception {
    JSONObject manifest = new JSONObject(value);
    if (!(manifest.opt("schema") instanceof Integer) || manifest.getInt("schema") != 1
        || !Boolean.TRUE.equals(manifest.opt("relay_only"))) {
      throw new java.io.IOException("RELAY_ONLY_MANIFEST_REQUIRED");
    }
    if (!(manifest.opt("expires_at") instanceof String)) throw new java.io.IOException("RELAY_INVALID_EXPIRY");
    long wall = System.currentTimeMillis();
    long next = Instant.parse(manifest.getString("expires_at")).toEpochMilli();
    // Expiry must lie in the future and at most one day ahead.
    if (next <= wall || next - wall > DAY) throw new java.io.IOException("RELAY_MANIFEST_EXPIRED");
    JSONArray entries = manifest.getJSONArray("routes");
    if (entries.length() > MAX_ROUTES) throw new java.io.IOException("RELAY_INVALID_ROUTE_COUNT");
    HashMap<String, String> accepted = new HashMap<>();
    HashMap<String, String> verified = new HashMap<>();
    HashMap<String, Long> checked = new HashMap<>();
    for (int item = 0; item < entries.length(); item++) {
      JSONObject route = entries.getJSONObject(item);
      for (String required : new String[] { "id", "url", "checked_at", "verification_sha256" }) {
        if (!(route.opt(required) instanceof String)) throw new java.io.IOException("RELAY_INVALID_ROUTE_FIELD");
      }
      String id = route.getString("id");
      if (id.isEmpty() || !id.equals(id.trim())
          || id.getBytes(StandardCharsets.UTF_8).length > 256 || accepted.containsKey(id))
        throw new java.io.IOException("RELAY_INVALID_CHANNEL_ID");
      long observedAt = Instant.parse(route.getString("checked_at")).toEpochMilli();
      // checked_at may be at most SKEW in the future and at most a day old, and must come before
      // the manifest expiry.
      if (observedAt > wall + SKEW || wall - observedAt > DAY || observedAt >= next)
        throw new java.io.IOException("RELAY_STALE_VERIFICATION");
      if (!route.getString("verification_sha256").matches("[0-9a-fA-F]{64}"))
        throw new java.io.IOException("RELAY_VERIFICATION_REQUIRED");
      String url = validate(route.getString("url"), false);
      // Route URLs are narrowed from any media path to a channel's index.m3u8 playlist.
      if (!new URI(url).getPath().matches("/media/live/[A-Za-z0-9_-]+/index[.]m3u8"))
        throw new java.io.IOException("RELAY_HLS_REQUIRED");
      accepted.put(id, url);
      verified.put(id, route.getString("verification_sha256").toLowerCase(Locale.ROOT));
      checked.put(id, observedAt);
    }
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    synchronized (MediaEdgeRoutes.class) {
      if (readGeneration != credentialGeneration) throw new java.io.IOException("RELAY_IDENTITY_CHANGED");
      routes.clear();
      routes.putAll(accepted);
      receipts.clear();
      receipts.putAll(verified);
      checks.clear();
      checks.putAll(checked);
      expiresAt = next;
      acceptedWall = wall;
      // The elapsed deadline mirrors the wall-clock lifetime. A manifest expiring two hours after
      // acceptance sets expiresElapsed two hours ahead on the monotonic clock.
      expiresElapsed = SystemClock.elapsedRealtime() + Math.min(DAY, next - wall);
      admitted = true;
    }
  }

  /**
   * Expiry must be no more than 120000 ms ahead, so catalogue data is short-lived. Only cold and
   * catalogueRevision are replaced, and routes are untouched.
   */
  private static void acceptCatalogue(long readGeneration) throws Exception {
    Request request = new Request.Builder().url(CATALOGUE)
        .header("Accept", "application/json").build();
    JSONObject payload = new JSONObject(readResponse(request, true, MAX_BYTES));
    String revision = payload.getString("revision_sha256");
    long next = Instant.parse(payload.getString("expires_at")).toEpochMilli();
    long wall = System.currentTimeMillis();
    if (!"yeti3.media.catalogue/v1".equals(payload.getString("schema"))
        || !revision.matches("[a-f0-9]{64}") || next <= wall || next > wall + 120000L)
      throw new java.io.IOException("RELAY_INVALID_CATALOGUE");
    JSONArray entries = payload.getJSONArray("channels");
    if (entries.length() > MAX_ROUTES) throw new java.io.IOException("RELAY_INVALID_ROUTE_COUNT");
    HashSet<String> waiting = new HashSet<>();
    HashSet<String> seen = new HashSet<>();
    for (int item = 0; item < entries.length(); item++) {
      JSONObject entry = entries.getJSONObject(item);
      String id = entry.getString("id");
      String state = entry.getString("state");
      if (id.isEmpty() || id.getBytes(StandardCharsets.UTF_8).length > 256 || !seen.add(id))
        throw new java.io.IOException("RELAY_INVALID_CHANNEL_ID");
      if ("NEEDS_START".equals(state) || "QUEUED".equals(state)) waiting.add(id);
    }
    synchronized (MediaEdgeRoutes.class) {
      if (readGeneration != credentialGeneration) throw new java.io.IOException("RELAY_IDENTITY_CHANGED");
      cold = waiting;
      catalogueRevision = revision;
    }
  }

  /**
   * Ids that already have a route are resolved at once. Cold ids trigger a demand that is tied to
   * the catalogue revision and generation read under the lock.
   */
  static JSONObject resolve(JSONObject source) throws Exception {
    String id = source.optString("id");
    // Ids with this prefix reload the catalogue first, so the cold check below uses current
    // states. A failure there propagates.
    if (id.startsWith("rekvio:")) {
      long readGeneration;
      synchronized (MediaEdgeRoutes.class) { readGeneration = credentialGeneration; }
      acceptCatalogue(readGeneration);
    }
    String revision;
    long generation;
    synchronized (MediaEdgeRoutes.class) {
      if (!fresh()) throw new java.io.IOException("RELAY_CATALOGUE_UNAVAILABLE");
      if (routes.containsKey(id)) return resolved(source);
      if (!cold.contains(id)) throw new java.io.IOException("RELAY_CHANNEL_UNAVAILABLE");
      revision = catalogueRevision;
      generation = credentialGeneration;
    }
    String requestId = UUID.randomUUID().toString();
    String demandUrl = DEMANDS + "/" + requestId;
    JSONObject demand = new JSONObject().put("schema", "yeti3.media.demand/v1")
        .put("request_id", requestId).put("catalogue_revision_sha256", revision)
        .put("channel_id", id);
    Request submit = new Request.Builder().url(DEMANDS)
        .post(RequestBody.create(
            demand.toString().getBytes(StandardCharsets.UTF_8),
            MediaType.get("application/json")))
        .build();
    // Submit the demand, then poll its status until the channel goes live.
    try {
      // Up to 18 rounds with 4 s sleeps, about 72 s of waiting before giving up. The first round
      // POSTs the demand, and later rounds GET its status URL.
      for (int poll = 0; poll < 18; poll++) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        JSONObject status = new JSONObject(readResponse(submit, true, 8192));
        if (!requestId.equals(status.getString("request_id")) || !id.equals(status.getString("channel_id")))
          throw new java.io.IOException("RELAY_INVALID_DEMAND");
        if ("LIVE".equals(status.getString("state"))) {
          // On LIVE the manifest is fetched again under the generation captured earlier. If
          // credentials changed meanwhile, this throws rather than serving the channel.
          acceptRoutes(readText(ENDPOINT, true), generation);
          synchronized (MediaEdgeRoutes.class) { return resolved(source); }
        }
        if (!"QUEUED".equals(status.getString("state")))
          throw new java.io.IOException("RELAY_CHANNEL_UNAVAILABLE");
        // An interrupt during the sleep is kept, so the finally below skips the cancel request.
        try { Thread.sleep(4000); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        submit = new Request.Builder().url(demandUrl).build();
      }
      throw new java.io.IOException("RELAY_CHANNEL_UNAVAILABLE");
    } finally {
      // The demand is cancelled on every exit except an interrupt, and cancellation errors are
      // ignored so the original outcome propagates.
      if (!Thread.currentThread().isInterrupted()) {
        try { readResponse(new Request.Builder().url(demandUrl).delete().build(), true, 8192); }
        catch (java.io.IOException ignored) {}
      }
    }
  }

  /**
   * Every shown caller holds the class lock, which this needs to read routes and receipts. The
   * source is copied through its JSON text, so the caller's object is never changed. Alternate URL
   * fields are stripped so only the relay route remains.
   */
  private static JSONObject resolved(JSONObject source) throws Exception {
    if (!fresh()) throw new java.io.IOException("RELAY_CATALOGUE_UNAVAILABLE");
    String routeUrl = routes.get(source.optString("id"));
    if (routeUrl == null) throw new java.io.IOException("RELAY_CHANNEL_UNAVAILABLE");
    if (source.optBoolean("source_disabled")) throw new java.io.IOException("SOURCE_DISABLED_BY_USER");
    JSONObject route = new JSONObject(source.toString());
    for (String stale : new String[] {
        "url", "catalog_url", "quality_variants", "source_resolver", "alternates", "fallback_urls", "_kz_proxy" }) {
      route.remove(stale);
    }
    route.put("url", routeUrl);
    route.put("catalog_url", routeUrl);
    route.put("_media_relay", true);
    route.put("source_revision", "media-route-" + receipts.get(source.optString("id")));
    return route;
  }

  /**
   * Disabled channels, channels for which FamilyPolicy.blocked returns true, and repeated ids are
   * skipped. Routed channels are resolved, cold ones become demand candidates, and the rest are
   * dropped.
   */
  static synchronized JSONArray catalogue(JSONArray channels) throws Exception {
    if (!fresh()) throw new java.io.IOException("RELAY_CATALOGUE_UNAVAILABLE");
    JSONArray catalogue = new JSONArray();
    HashSet<String> seen = new HashSet<>();
    for (int item = 0; item < channels.length(); item++) {
      JSONObject channel = channels.getJSONObject(item);
      String id = channel.optString("id");
      if (channel.optBoolean("source_disabled") || FamilyPolicy.blocked(channel) || !seen.add(id)) continue;
      if (routes.containsKey(id)) {
        catalogue.put(resolved(channel));
      } else if (cold.contains(id)) {
        JSONObject demandCandidate = new JSONObject(channel.toString());
        demandCandidate.put("source_resolver", "media_relay_demand");
        catalogue.put(demandCandidate);
      }
    }
    return catalogue;
  }
}
