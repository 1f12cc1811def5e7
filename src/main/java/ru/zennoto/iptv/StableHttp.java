/*
 * Shared HTTP layer in which one dispatcher backs a small bootstrap client used for DNS-over-HTTPS
 * lookups and a media client. The media client resolves names through those encrypted resolvers,
 * with a 60-second cache keyed by the process's bound network and the host. attach supplies the
 * ConnectivityManager used for that key; until then every lookup shares the "default" key.
 * networkChanged clears the DNS cache and evicts pooled connections in the background. text
 * fetches a small UTF-8 body with the media client and refuses redirects and non-200 replies.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.dnsoverhttps.DnsOverHttps;

final class StableHttp {
    /**
     * Volatile because attach writes it on one thread while the DNS lambda reads it on OkHttp
     * threads; it is null until attach runs.
     */
    private static volatile ConnectivityManager networks;
    /**
     * Access order plus removeEldestEntry makes this an LRU: storing a 129th key drops the least
     * recently used one. Because get also reorders entries, reads are locked too.
     */
    private static final LinkedHashMap<String, Cached> cache = new LinkedHashMap<String, Cached>(128, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
            return size() > 128;
        }
    };
    private static final Dispatcher dispatcher = new Dispatcher();
    /**
     * Keeps at most one eviction task queued; further changes while it is pending only clear the
     * cache.
     */
    private static final AtomicBoolean networkCleanupPending = new AtomicBoolean();
    private static final OkHttpClient bootstrap;
    private static final Dns[] resolvers;
    private static final OkHttpClient media;

    static void attach(Context context) {
        networks = context.getApplicationContext().getSystemService(ConnectivityManager.class);
    }

    static void networkChanged() {
        // Clearing happens before the flag check, so every call drops cached addresses even when
        // an eviction is already pending.
        synchronized (cache) { cache.clear(); }
        if (!networkCleanupPending.compareAndSet(false, true)) return;
        try {
            // Eviction runs on the shared dispatcher's executor, off the caller's thread; the flag
            // resets in finally, so a failed eviction does not block later ones.
            dispatcher.executorService().execute(() -> {
                try {
                    media.connectionPool().evictAll();
                    bootstrap.connectionPool().evictAll();
                } catch (RuntimeException error) {
                    Log.w("", "network_cleanup_failed type=" + error.getClass().getSimpleName());
                } finally {
                    networkCleanupPending.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // A rejected task resets the flag so the next network change can try again.
            networkCleanupPending.set(false);
            Log.w("", "network_cleanup_unavailable");
        }
    }

    // Runs and tests point the fixed addresses the code names at this machine with the setting
    // ru.zennoto.iptv.local_address; without it the given address stands.
    static InetAddress fixed(byte[] address) throws UnknownHostException {
        // The property is read on each call, so it must be set before class initialization for the
        // resolvers' bootstrap addresses to use it.
        String local = System.getProperty("ru.zennoto.iptv.local_address");
        // getByAddress does no lookup, while getByName on the override may resolve a host name.
        return local == null ? InetAddress.getByAddress(address) : InetAddress.getByName(local);
    }

    static String fixed(String address) {
        String local = System.getProperty("ru.zennoto.iptv.local_address");
        return local == null ? address : local;
    }

    static OkHttpClient media() { return media; }
    static String text(String url) throws Exception { return textWithClient(media, url); }
    static String textWithClient(OkHttpClient client, String url) throws Exception {
        // A per-call client derived from the given one shares its pool, dispatcher and DNS, but
        // caps the whole call at 6 s and refuses redirects, so a 3xx ends as HTTP_3xx.
        try (Response response = client.newBuilder().callTimeout(6, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
                .newCall(new Request.Builder().url(url).header("User-Agent", "YETI3-IPTV/0.2 Media3").build()).execute()) {
            if (response.code() != 200) throw new IOException("HTTP_" + response.code());
            if (response.body() == null) throw new IOException("EMPTY_RESPONSE");
            // contentLength is -1 when unknown and passes this check; the loop below enforces the
            // same 256 KiB cap while reading.
            if (response.body().contentLength() > 256 * 1024L) throw new IOException("SOURCE_RESPONSE_TOO_LARGE");
            try (InputStream input = response.body().byteStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Checking for interruption on each chunk lets a cancelled thread stop with
                    // InterruptedIOException instead of reading the whole body.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // Checked before writing, so the text never exceeds 262144 bytes.
                    if (output.size() + read > 256 * 1024) throw new IOException("SOURCE_RESPONSE_TOO_LARGE");
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            }
        }
    }

    static {
        // These limits govern asynchronously enqueued calls of both clients, since both are built
        // on this dispatcher.
        dispatcher.setMaxRequests(4);
        dispatcher.setMaxRequestsPerHost(2);
        // Short timeouts (1 s connect, 1.5 s read, 2.2 s overall) make a failing resolver give way
        // quickly to the next.
        bootstrap = new OkHttpClient.Builder().dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(2, 60, TimeUnit.SECONDS))
                .connectTimeout(1000, TimeUnit.MILLISECONDS).readTimeout(1500, TimeUnit.MILLISECONDS).callTimeout(2200, TimeUnit.MILLISECONDS).build();
        try {
            // Resolvers are tried in this order and return IPv4 only; the bootstrap hosts give
            // each resolver's own address, so reaching it needs no plain DNS lookup.
            resolvers = new Dns[] {
                new DnsOverHttps.Builder().client(bootstrap).url(HttpUrl.get("https://cloudflare-dns.com/dns-query"))
                    .bootstrapDnsHosts(fixed(new byte[]{}), fixed(new byte[]{})).includeIPv6(false).build(),
                new DnsOverHttps.Builder().client(bootstrap).url(HttpUrl.get("https://dns.google/dns-query"))
                    .bootstrapDnsHosts(fixed(new byte[]{}), fixed(new byte[]{})).includeIPv6(false).build()
            };
        } catch (Exception error) {
            // A failure here fails class initialization, and every later use of StableHttp in the
            // process throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(error);
        }
        // Encrypted DNS with a short per-network cache
        Dns dns = host -> {
            // Hosts that pass this pattern skip encrypted DNS and go straight to
            // InetAddress.getByName, without caching.
            if (host.matches("")) return Collections.singletonList(InetAddress.getByName(host));
            ConnectivityManager manager = networks;
            Network network = manager == null ? null : manager.getBoundNetworkForProcess();
            // On network handle 123, host a.example gives "123:a.example"; with no attach or no
            // bound network it gives "default:a.example".
            String key = (network == null ? "default" : Long.toString(network.getNetworkHandle())) + ":" + host;
            long now = SystemClock.elapsedRealtime();
            synchronized (cache) {
                Cached hit = cache.get(key);
                // An expired entry stays in the map until it is overwritten or evicted.
                if (hit != null && hit.until > now) return hit.ips;
            }
            // Preset so that, if every resolver answers empty, this generic exception with no
            // cause is thrown.
            UnknownHostException failure = new UnknownHostException("ENCRYPTED_DNS_UNAVAILABLE");
            for (Dns resolver : resolvers) {
                try {
                    // Made unmodifiable because the cache hands this same list to every caller
                    // that hits the key.
                    List<InetAddress> ips = Collections.unmodifiableList(new ArrayList<>(resolver.lookup(host)));
                    // An empty answer moves on to the next resolver and is not cached.
                    if (ips.isEmpty()) continue;
                    synchronized (cache) { cache.put(key, new Cached(ips, SystemClock.elapsedRealtime() + 60_000L)); }
                    return ips;
                } catch (Exception resolverFailure) {
                    // Only the last resolver's error is kept as the cause.
                    failure = new UnknownHostException("ENCRYPTED_DNS_UNAVAILABLE");
                    failure.initCause(resolverFailure);
                    Log.w("", "encrypted_dns_failed type=" + resolverFailure.getClass().getSimpleName());
                }
            }
            throw failure;
        };
        Interceptor disabledProvider = chain -> {
            String host = chain.request().url().host();
            // Matches the host itself and any subdomain; the leading dot keeps a host that merely
            // ends with the same letters from matching.
            if (host.equals("rutube.ru") || host.endsWith(".rutube.ru")) {
                throw new IOException("PROVIDER_DISABLED_BY_USER");
            }
            return chain.proceed(chain.request());
        };
        // Added as both an application and a network interceptor, so the block also applies to
        // each redirect hop OkHttp follows for callers of media() that keep redirects on.
        media = new OkHttpClient.Builder().dispatcher(dispatcher).dns(dns)
                .connectionPool(new ConnectionPool(4, 60, TimeUnit.SECONDS))
                .connectTimeout(3000, TimeUnit.MILLISECONDS).readTimeout(5000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(disabledProvider)
                .addNetworkInterceptor(disabledProvider)
                .build();
    }

    private static final class Cached {
        /**
         * Resolved addresses and their expiry time in elapsedRealtime milliseconds.
         */
        final List<InetAddress> ips;
        final long until;
        Cached(List<InetAddress> ips, long until) {
            this.ips = ips;
            this.until = until;
        }
    }
}
