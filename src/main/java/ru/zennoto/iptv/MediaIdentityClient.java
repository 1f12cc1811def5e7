/*
 * Runs a device-code sign-in with a proof key against an identity service, keeps the resulting
 * grant, and hands its bearer header to a sink. begin posts a start request and returns a Pair,
 * and poll is then called, no sooner than pollDelay allows, until it returns true. At that point
 * commit saves the grant through Store and installs it through Sink. ensureFresh later refreshes
 * and reinstalls the grant, while revoke and forget end the session. A generation counter lets any
 * thread cancel pairing, and sessionLock guards the grant, its acceptance readings and the unknown
 * and revoke-pending flags.
 */
package ru.zennoto.iptv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every failure surfaces as Failure carrying a short code string, so callers branch on that code
 * rather than on message text.
 */
final class MediaIdentityClient {
	static final String ISSUER = "https://id-issuer.example";
	static final String ORIGIN = "https://id-portal.example";
	static final String APPROVAL_PATH =
			"/api/network/v1/native/media-viewer/device/approve";
	static final String CLIENT = "iptv-native-ru-android";
	static final String PACKAGE = "ru.zennoto.iptv";
	/**
	 * Compared with List.equals against the grant's scopes, so the reply must list exactly these
	 * three in this order.
	 */
	static final List<String> SCOPES = Collections.unmodifiableList(Arrays.asList(
			"media.catalogue.read", "media.playlist.read", "media.segment.read"));
	/**
	 * A thrown IOException is treated by poll, refresh and revoke as an unknown outcome, while a
	 * returned non-200 code goes through requireOK.
	 */
	interface Wire {
		Reply post(String path, Map<String, Object> body) throws IOException;
	}
	/**
	 * Receives header name, header value, expiry in epoch milliseconds and producer reference;
	 * clear is called whenever the installed grant stops being usable.
	 */
	interface Sink {
		void accept(String header, String value, long expiry,
				String producerRef) throws IOException;
		void clear() throws IOException;
	}
	/**
	 * A null from load means nothing is saved, and save(null) erases the record; saved records are
	 * version 1 maps whose state is ready, refreshing, revoking or unknown.
	 */
	interface Store {
		Map<String, Object> load() throws IOException;
		void save(Map<String, Object> value) throws IOException;
	}
	/**
	 * wall is epoch milliseconds and may jump; elapsed is a monotonic millisecond count used for
	 * pairing deadlines and for capping how long a grant is trusted.
	 */
	interface Clock { long wall(); long elapsed(); }
	static final class Reply {
		final int code; final Map<String, Object> body;
		Reply(int code, Map<String, Object> body) { this.code=code; this.body=body; }
	}
	static final class Failure extends IOException {
		final String code; Failure(String code) { super(code); this.code=code; }
	}
	/**
	 * deadline and nextPoll are elapsed-clock times, generation ties the pair to the epoch from
	 * begin so any later cancel makes it stale, and polls is capped at 60.
	 */
	static final class Pair {
		final String deviceId, deviceCode, userCode, verifier, verificationUri;
		final Map<String, Object> client; final long generation, deadline;
		long nextPoll; int polls;
		Pair(String deviceId, String verifier, String deviceCode,
				String userCode, String verificationUri,
				Map<String, Object> client, long generation, long deadline,
				long nextPoll) {
			this.deviceId = deviceId; this.verifier = verifier;
			this.deviceCode = deviceCode; this.userCode = userCode;
			this.verificationUri = verificationUri; this.client = client;
			this.generation = generation; this.deadline=deadline;
			this.nextPoll=nextPoll;
		}
	}
	private final Wire wire; private final Store store; private final Sink sink;
	private final Clock clock; private final Object sessionLock=new Object();
	private final AtomicLong generation=new AtomicLong();
	/**
	 * Written without the lock; a pair is only usable while its generation still matches the
	 * counter.
	 */
	private volatile Pair pair;
	/**
	 * installed is the grant map last passed to Sink, compared by identity so install skips repeat
	 * calls for the same map.
	 */
	private Map<String, Object> grant, installed;
	/**
	 * Readings taken when the grant was accepted or loaded, used to detect a wall clock set back
	 * over a minute and to bound trust at 960 seconds of elapsed time.
	 */
	private long acceptedWall, acceptedElapsed;
	private boolean unknown, revokePending;

	MediaIdentityClient(Wire wire, Store store, Sink sink, Clock clock)
			throws IOException {
		this.wire=wire; this.store=store; this.sink=sink; this.clock=clock;
		// Any state other than ready or revoking, including refreshing left by an interrupted
		// refresh, leaves the client in unknown status with the sink cleared.
		Map<String, Object> loaded=store.load();
		if (loaded==null) return;
		if (integer(loaded,"version")!=1) throw new Failure("STORE_INVALID");
		Object state=loaded.get("state");
		if (!"ready".equals(state) && !"revoking".equals(state)) {
			unknown=true; sink.clear(); return;
		}
		grant=object(loaded.get("grant"));
		acceptedWall=integer(loaded,"accepted_wall");
		if (clock.wall() < acceptedWall-60_000)
			throw new Failure("CLOCK_CHANGED");
		// requireUnexpired is false here, so an expired but well-formed grant still loads and
		// status reports expired instead of construction failing.
		validateGrant(grant,text(grant,"device_id"),null,acceptedWall,false);
		// Elapsed time restarts with the process, so trust time is counted from this load rather
		// than from the original acceptance.
		acceptedElapsed=clock.elapsed();
		// A pending revoke keeps the grant only so revoke can be retried; nothing is installed.
		if ("revoking".equals(state)) { revokePending=true; sink.clear(); }
	}
	/**
	 * The verifier must be 43 to 128 unreserved characters; random(32,false) yields 43 base64url
	 * characters, the shortest accepted length.
	 */
	static String challenge(String verifier) throws IOException {
		if (verifier==null || !verifier.matches("[A-Za-z0-9._~-]{43,128}"))
			throw new Failure("PROOF_INVALID");
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(
							verifier.getBytes(StandardCharsets.US_ASCII)));
		} catch (NoSuchAlgorithmException error) {
			throw new Failure("PROOF_UNAVAILABLE");
		}
	}
	/**
	 * Hex gives two characters per byte, so 16 bytes make the 32 characters validateGrant expects
	 * of device_id.
	 */
	private static String random(int bytes, boolean hex) {
		byte[] value=new byte[bytes]; new SecureRandom().nextBytes(value);
		if (!hex)
			return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
		StringBuilder out=new StringBuilder();
		for (byte item : value)
			out.append(String.format(Locale.ROOT, "%02x", item & 255));
		return out.toString();
	}
	Pair begin() throws IOException {
		// Bumping the generation first invalidates any earlier pair; the epoch checks before and
		// after the network call let a concurrent cancel or begin win with CANCELLED.
		long epoch=generation.incrementAndGet(); pair=null;
		synchronized(sessionLock) {
			if (revokePending) throw new Failure("REVOCATION_PENDING");
		}
		if (generation.get()!=epoch) throw new Failure("CANCELLED");
		String deviceId=random(16,true), verifier=random(32,false);
		Reply reply=wire.post("device/start", map(
				"client_id",CLIENT,"device_id",deviceId,
				"code_challenge",challenge(verifier)));
		requireOK(reply); Map<String,Object> body=reply.body;
		if (!Boolean.TRUE.equals(body.get("verification_required"))
				|| !ISSUER.equals(body.get("issuer"))
				|| !"iptv-native-ru".equals(body.get("aud"))
				|| !"iptv-native-ru".equals(body.get("tenant_id"))
				|| !"russia".equals(body.get("region")))
			throw new Failure("ISSUER_REJECTED");
		Map<String,Object> registration=object(body.get("client"));
		validateMetadata(registration,true);
		// With expires_in 120 and interval 5, the deadline becomes now plus 120000 and the first
		// poll is allowed at now plus 5000.
		long expiry=integer(body,"expires_in"), interval=integer(body,"interval");
		if (expiry<1 || expiry>300 || interval<5 || interval>30)
			throw new Failure("PAIR_INVALID");
		String device=text(body,"device_code"), user=text(body,"user_code");
		if (!device.matches("[a-f0-9]{64}") || !user.matches("[A-HJ-NP-Z2-9]{10}"))
			throw new Failure("PAIR_INVALID");
		String uri=verificationUri(text(body,"verification_uri"),user);
		// The start reply's client registration is kept so poll can compare the final grant's
		// binding fields against it.
		Pair created=new Pair(deviceId,verifier,device,user,uri,registration,
				epoch,Math.addExact(clock.elapsed(),expiry*1000L),
				Math.addExact(clock.elapsed(),interval*1000L));
		if (generation.get()!=epoch) throw new Failure("CANCELLED");
		pair=created; return created;
	}
	/**
	 * Sends at most one poll request, returning false while approval is pending and true once the
	 * grant is committed.
	 */
	boolean poll(Pair current) throws IOException {
		if (current==null || pair!=current || generation.get()!=current.generation)
			throw new Failure("CANCELLED");
		long now=clock.elapsed();
		// Expiry or a 60th poll cancels the attempt, so currentPair stops returning it.
		if (now>=current.deadline || current.polls>=60)
			{ cancel(); throw new Failure("PAIR_EXPIRED"); }
		if (now<current.nextPoll) throw new Failure("POLL_TOO_SOON");
		// nextPoll moves five seconds ahead before sending, so even a failed poll spaces the next
		// one; a pending reply then replaces it with the server interval.
		current.polls++; current.nextPoll=now+5000;
		Reply reply;
		try {
			reply=wire.post("device/poll",map("device_code",
					current.deviceCode,"code_verifier",current.verifier));
		} catch (IOException error) {
			// The server's outcome is unknown after a transport failure, so the attempt is
			// cancelled rather than retried.
			cancel(); throw new Failure("PAIR_OUTCOME_UNKNOWN");
		}
		// Pairing may have been cancelled or restarted while the request was in flight; the reply
		// is then ignored.
		if (pair!=current || generation.get()!=current.generation)
			throw new Failure("CANCELLED");
		if (clock.elapsed()>=current.deadline)
			{ cancel(); throw new Failure("PAIR_EXPIRED"); }
		// requireOK always throws here, for a code other than 200 or a missing body, after the
		// attempt is cancelled.
		if (reply.code!=200 || reply.body==null) { cancel(); requireOK(reply); }
		Object status=reply.body.get("status");
		if ("pending".equals(status)) {
			long interval=integer(reply.body,"interval");
			if (interval<5 || interval>30)
				{ cancel(); throw new Failure("PAIR_INVALID"); }
			current.nextPoll=clock.elapsed()+interval*1000;
			return false;
		}
		if (!"authenticated".equals(status))
			{ cancel(); throw new Failure("PAIR_INVALID"); }
		try {
			validateGrant(reply.body,current.deviceId,current.client,
					clock.wall(),true);
		} catch (IOException error) { cancel(); throw error; }
		// Rechecking under the lock orders the commit against forget and revoke, which cancel
		// before taking the lock.
		synchronized(sessionLock) {
			if (pair!=current || generation.get()!=current.generation)
				throw new Failure("CANCELLED");
			pair=null; commit(reply.body); return true;
		}
	}
	void cancel() { generation.incrementAndGet(); pair=null; }
	Pair currentPair() {
		Pair value=pair;
		return value==null || generation.get()!=value.generation
				|| clock.elapsed()>=value.deadline ? null : value;
	}
	/**
	 * Milliseconds until poll will accept a call, or zero once that time has passed.
	 */
	long pollDelay(Pair value) {
		return Math.max(0,value.nextPoll-clock.elapsed());
	}
	/**
	 * Precedence is revoke pending, then unknown, then signed out; otherwise freshness with no
	 * margin decides between connected and expired.
	 */
	String status() {
		synchronized(sessionLock) {
			if (revokePending) return "revoke_pending";
			if (unknown) return "unknown";
			if (grant==null) return "signed_out";
			return fresh(0) ? "connected" : "expired";
		}
	}
	/**
	 * A refresh happens when under 60 seconds remain; install then does nothing if the same grant
	 * map is already in the sink.
	 */
	void ensureFresh() throws IOException {
		synchronized(sessionLock) {
			if (unknown || grant==null) throw new Failure("SIGN_IN_REQUIRED");
			if (revokePending) throw new Failure("REVOCATION_PENDING");
			if (clock.wall()<acceptedWall-60_000
					|| clock.elapsed()<acceptedElapsed)
				throw new Failure("CLOCK_CHANGED");
			if (!fresh(60_000)) refresh();
			if (!fresh(0)) throw new Failure("SESSION_EXPIRED");
			install();
		}
	}
	/**
	 * With expires_at 1000 seconds, wall 950000 and margin 60000, this is false because 1000000 is
	 * not above 1010000, so ensureFresh refreshes.
	 */
	private boolean fresh(long margin) {
		if (grant==null) return false;
		try {
			return clock.wall()>=acceptedWall-60_000
					&& clock.elapsed()>=acceptedElapsed
					&& clock.elapsed()-acceptedElapsed<960_000
					&& expiryMillis(grant)>clock.wall()+margin;
		} catch (IOException error) { return false; }
	}
	/**
	 * State refreshing is saved before sending, so a crash mid-refresh reloads as unknown, and the
	 * old header leaves the sink first.
	 */
	private void refresh() throws IOException {
		store.save(record("refreshing",grant));
		Map<String, Object> previous=grant;
		installed=null; sink.clear(); Reply reply;
		try {
			reply=wire.post("refresh",map("refresh_token",text(previous,"refresh_token")));
		} catch (IOException error) {
			makeUnknown(); throw new Failure("REFRESH_OUTCOME_UNKNOWN");
		}
		if (reply.code!=200 || reply.body==null) { makeUnknown(); requireOK(reply); }
		try {
			validateGrant(reply.body,text(previous,"device_id"),null,
					clock.wall(),true);
			// Identity and binding fields must equal the previous grant's, and the refresh token
			// must rotate.
			for (String key : Arrays.asList("sub","device_id","app_id",
					"package_name","viewer_id","grant_id","producer_ref",
					"metadata_provenance_sha256","signing_lineage_sha256"))
				if (!Objects.equals(previous.get(key),reply.body.get(key)))
					throw new Failure("SESSION_BINDING_CHANGED");
			if (Objects.equals(previous.get("refresh_token"),
					reply.body.get("refresh_token")))
				throw new Failure("ROTATION_REQUIRED");
			commit(reply.body);
		} catch (IOException error) { makeUnknown(); throw error; }
	}
	/**
	 * Saving comes before the in-memory update, so a failed save leaves the previous fields;
	 * clearing installed forces the new header into the sink.
	 */
	private void commit(Map<String, Object> next) throws IOException {
		long wall=clock.wall(); store.save(map("version",1L,
				"state","ready","grant",next,"accepted_wall",wall));
		grant=next; acceptedWall=wall;
		acceptedElapsed=clock.elapsed(); unknown=false; revokePending=false;
		installed=null; install();
	}
	private void install() throws IOException {
		if (installed==grant) return;
		sink.accept("Authorization","Bearer "+text(grant,"access_token"),
				expiryMillis(grant),text(grant,"producer_ref"));
		installed=grant;
	}
	private Map<String, Object> record(String state, Map<String, Object> value) {
		return map("version",1L,"state",state,"grant",value,
				"accepted_wall",acceptedWall);
	}
	/**
	 * Memory is cleared before saving, and the sink is cleared even when the save throws.
	 */
	private void makeUnknown() throws IOException {
		unknown=true; grant=null; installed=null;
		try { store.save(map("version",1L,"state","unknown")); }
		finally { sink.clear(); }
	}
	/**
	 * Clears everything locally without contacting the server.
	 */
	void forget() throws IOException {
		cancel(); synchronized(sessionLock) {
		store.save(null); grant=null; installed=null; unknown=false;
		revokePending=false; sink.clear();
		}
	}
	/**
	 * revoking is saved before the request, so after a failure status stays revoke_pending and
	 * begin refuses; a confirmed reply naming the same grant_id erases the record.
	 */
	void revoke() throws IOException {
		cancel(); synchronized(sessionLock) {
		if (grant==null) throw new Failure("SIGN_IN_REQUIRED");
		Map<String, Object> previous=grant;
		store.save(record("revoking",previous)); revokePending=true;
		installed=null; sink.clear(); Reply reply;
		try {
			reply=wire.post("device/revoke",map("refresh_token",
					text(previous,"refresh_token")));
		} catch (IOException error) {
			// revokePending stays true, so the grant remains available for another revoke attempt.
			throw new Failure("REVOCATION_OUTCOME_UNKNOWN");
		}
		requireOK(reply);
		if (!Boolean.TRUE.equals(reply.body.get("revoked")) ||
				!text(previous,"grant_id").equals(reply.body.get("grant_id")))
			throw new Failure("REVOCATION_RESPONSE_INVALID");
		store.save(null); grant=null; installed=null; unknown=false;
		revokePending=false;
		}
	}
	/**
	 * Accepts only the fixed approval address with the user code as its fragment, compared as an
	 * exact string.
	 */
	static String verificationUri(String value, String user) throws Failure {
		if (user==null || !user.matches("[A-HJ-NP-Z2-9]{10}")
				|| !(ORIGIN+APPROVAL_PATH+"#"+user).equals(value))
			throw new Failure("VERIFICATION_URI_REJECTED");
		return value;
	}
	/**
	 * expires_at is in seconds; the upper bound keeps the multiplication by 1000 from overflowing.
	 */
	static long expiryMillis(Map<String, Object> value) throws IOException {
		long expiry=integer(value,"expires_at");
		if (expiry<=0 || expiry>Long.MAX_VALUE/1000)
			throw new Failure("EXPIRY_INVALID");
		return expiry*1000;
	}
	// Rejects unbalanced JSON text or nesting deeper than 8 levels.
	static void checkJsonNesting(String json) throws Failure {
		// Brackets inside strings are skipped, and escapes are tracked so a backslash-quote does
		// not end a string.
		int depth=0; boolean text=false, escaped=false;
		for (int i=0;i<json.length();i++) {
			char item=json.charAt(i);
			if (text) {
				if (escaped) escaped=false;
				else if (item=='\\') escaped=true;
				else if (item=='"') text=false;
			} else if (item=='"') text=true;
			else if (item=='{' || item=='[') {
				if (++depth>8) throw new Failure("RESPONSE_INVALID");
			} else if (item=='}' || item==']') {
				if (--depth<0) throw new Failure("RESPONSE_INVALID");
			}
		}
		if (text || depth!=0) throw new Failure("RESPONSE_INVALID");
	}
	/**
	 * expires_at may lie at most 960 seconds past nowWall, the fixed 900 second lifetime plus 60
	 * seconds of slack; with registration given, its binding fields must match.
	 */
	private static void validateGrant(Map<String, Object> value,
			String expectedDevice, Map<String, Object> registration,
			long nowWall, boolean requireUnexpired) throws IOException {
		validateMetadata(value,false);
		if (!"Bearer".equals(value.get("token_type")) ||
				!expectedDevice.equals(value.get("device_id")) ||
				!text(value,"access_token").matches("[a-f0-9]{64}") ||
				!text(value,"refresh_token").matches("[a-f0-9]{64}") ||
				!text(value,"device_id").matches("[a-f0-9]{32}") ||
				!text(value,"viewer_id").matches("[a-f0-9]{32}") ||
				!text(value,"grant_id").matches("[a-f0-9]{32}") ||
				!value.get("grant_id").equals(value.get("producer_ref")) ||
				text(value,"sub").isEmpty() || text(value,"sub").length()>256 ||
				!SCOPES.equals(value.get("scopes")) ||
				integer(value,"expires_in")!=900)
			throw new Failure("GRANT_INVALID");
		long expiry=expiryMillis(value);
		if (expiry-nowWall>960_000 || (requireUnexpired && expiry<=nowWall))
			throw new Failure("EXPIRY_INVALID");
		if (registration!=null) for (String key : Arrays.asList("app_id",
				"package_name","signing_lineage_sha256",
				"metadata_provenance_sha256"))
			if (!Objects.equals(registration.get(key),value.get(key)))
				throw new Failure("SESSION_BINDING_CHANGED");
	}
	/**
	 * challenge true reads issuer, as in the start reply, while grants carry iss; the signing
	 * lineage must hold one to eight hex digests.
	 */
	private static void validateMetadata(Map<String, Object> value,
			boolean challenge) throws IOException {
		if (!ISSUER.equals(value.get(challenge ? "issuer" : "iss"))
				|| !"iptv-native-ru".equals(value.get("aud"))
				|| !"iptv-native-ru".equals(value.get("tenant_id"))
				|| !"russia".equals(value.get("region"))
				|| !PACKAGE.equals(value.get("package_name"))
				|| !text(value,"app_id").matches("[a-z0-9][a-z0-9._-]{0,127}")
				|| !text(value,"metadata_provenance_sha256").matches("[a-f0-9]{64}")
				|| !"registered_release_metadata_not_hardware_attestation"
					.equals(value.get("attestation")))
			throw new Failure("ISSUER_REJECTED");
		Object lineage=value.get("signing_lineage_sha256");
		if (!(lineage instanceof List<?>) || ((List<?>)lineage).isEmpty()
				|| ((List<?>)lineage).size()>8)
			throw new Failure("REGISTRATION_INVALID");
		for (Object item : (List<?>)lineage)
			if (!(item instanceof String) || !((String)item)
					.matches("[a-f0-9]{64}"))
				throw new Failure("REGISTRATION_INVALID");
	}
	/**
	 * 503, 412, 401 or 403, and 429 get their own codes, and any other non-200 becomes
	 * IDENTITY_HTTP_ERROR; a 200 with no body is also rejected.
	 */
	private static void requireOK(Reply reply) throws Failure {
		if (reply.code!=200)
			throw new Failure(reply.code==503 ? "SERVICE_UNAVAILABLE"
					: reply.code==412 ? "REGISTRATION_REQUIRED"
					: reply.code==401 || reply.code==403 ? "SIGN_IN_DENIED"
					: reply.code==429 ? "RATE_LIMITED" : "IDENTITY_HTTP_ERROR");
		if (reply.body==null) throw new Failure("RESPONSE_INVALID");
	}
	/**
	 * Only Long or Integer values pass, so a floating-point 900.0 is rejected.
	 */
	static long integer(Map<String, Object> value, String key) throws Failure {
		Object item=value.get(key);
		if (!(item instanceof Long) && !(item instanceof Integer))
			throw new Failure("RESPONSE_INVALID");
		return ((Number)item).longValue();
	}
	static String text(Map<String, Object> value, String key) throws Failure {
		Object item=value.get(key);
		if (!(item instanceof String)) throw new Failure("RESPONSE_INVALID");
		return (String)item;
	}
	static Map<String, Object> object(Object value) throws Failure {
		if (!(value instanceof Map<?, ?>)) throw new Failure("RESPONSE_INVALID");
		return (Map<String, Object>)value;
	}
	/**
	 * Arguments alternate key and value, and LinkedHashMap keeps them in the order given.
	 */
	static Map<String, Object> map(Object... entries) {
		Map<String, Object> value=new LinkedHashMap<>();
		for (int i=0;i<entries.length;i+=2)
			value.put((String)entries[i],entries[i+1]);
		return value;
	}
}
