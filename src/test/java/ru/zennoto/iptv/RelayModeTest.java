/*
 * Tests playback through the relay, which requires a signed-in viewer account. Before each test,
 * setUp selects relay mode, attaches the auth and identity singletons, and forgets the session on
 * a worker thread. It then starts MainActivity, which must show SIGN_IN_REQUIRED. Sign-in and the
 * account screen are driven through StartApp, sign-in state is read from the session preferences,
 * and a first frame is confirmed from the diagnostics database. identity posts a refresh token
 * straight to the sign-in service, so a test can revoke or probe a grant from outside the app.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.connector.IpTvMediaViewerSession;
import ru.zennoto.stubs.StandIns;
import ru.zennoto.stubs.StartApp;
import ru.zennoto.stubs.TvHost;

@RunWith(RobolectricTestRunner.class)
public class RelayModeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private View root;
    private ListView list;

    @Before
    public void relayModeSignedOut() throws Exception {
        StandIns.start();
        TvHost.decoders();
        context.getSharedPreferences("playback-connection", 0).edit().putString("mode", "relay").commit();
        // The session lives on in memory from the test before; each test starts signed out.
        MediaViewerAuth.attach(context);
        MediaIdentitySession.attach(context);
        // get() blocks until forget has finished, so the activity below is built signed out. Any
        // failure inside forget is rethrown as ExecutionException.
        Executors.newSingleThreadExecutor().submit(() -> { MediaIdentitySession.get().forget(); return null; }).get();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        list = StartApp.find(root, ListView.class);
        assertTrue(run(() -> StartApp.text(root).contains("SIGN_IN_REQUIRED")));
    }

    private boolean run(java.util.function.BooleanSupplier done) {
        return TvHost.runUntil(root, 30_000, done);
    }

    private void signIn() throws Exception {
        StartApp.signIn(activity);
        assertTrue(run(() -> list.getCount() > 0));
    }

    private List<String> listed() {
        List<String> ids = new ArrayList<>();
        // Collects each row's id in list order. play looks an id up by index, so an id that is not
        // listed gives -1.
        for (int index = 0; index < list.getCount(); index++) ids.add(((JSONObject) list.getItemAtPosition(index)).optString("id"));
        return ids;
    }

    private JSONObject play(String id) {
        // Clicks the row for the id and returns that row's JSON, so a test can read how the
        // channel was resolved.
        list.performItemClick(null, listed().indexOf(id), 0);
        return (JSONObject) list.getItemAtPosition(listed().indexOf(id));
    }

    private boolean firstFrame(String id) {
        return run(() -> {
            // The database may not exist yet. Returning false keeps the poll going instead of
            // opening a missing file.
            if (!context.getDatabasePath("playback-diagnostics.db").isFile()) return false;
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                    context.getDatabasePath("playback-diagnostics.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                // Counts first_frame events for this channel whose detail is route=relay. Any
                // count above zero means the relay route reached a frame.
                return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM events WHERE kind='first_frame'"
                        + " AND detail='route=relay' AND channel=?", new String[] {id}) > 0;
            } catch (android.database.sqlite.SQLiteException notYetCreated) {
                return false;
            }
        });
    }

    private boolean signedIn() {
        // The session counts as signed in while its preferences hold a record key.
        return context.getSharedPreferences("connector-media-viewer-session", 0).contains("record");
    }

    /** Posts the refresh token to the sign-in service as another device of the account would. */
    private static int identity(String operation, String refreshToken) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST with the JSON body. Only the status is
        // returned, for example 200 or 401.
        HttpURLConnection call = (HttpURLConnection) new URL(
                "https://id.iptv-viewer.example/api/network/v1/native/media-viewer/" + operation).openConnection();
        call.setDoOutput(true);
        call.getOutputStream().write(new JSONObject().put("refresh_token", refreshToken).toString().getBytes(StandardCharsets.UTF_8));
        return call.getResponseCode();
    }

    private String refreshToken() throws Exception {
        // Reads the refresh token from the stored grant. It throws JSONException when no session
        // is saved.
        return IpTvMediaViewerSession.load(context).getJSONObject("grant").getString("refresh_token");
    }

    @Test
    public void signingInOnTheAccountScreenLoadsTheRelayCatalogue() throws Exception {
        signIn();
        assertTrue(signedIn());
        // Relay catalogue rows are marked _media_relay, and NochnoyKlub.ru must not be among them.
        assertTrue(((JSONObject) list.getItemAtPosition(0)).optBoolean("_media_relay"));
        assertFalse(listed().contains("NochnoyKlub.ru"));
    }

    @Test
    public void relayChannelPlaysToFirstFrame() throws Exception {
        signIn();
        play("ChannelOne.ru");
        assertTrue(firstFrame("ChannelOne.ru"));
    }

    @Test
    public void coldChannelIsDemandedAndPlayed() throws Exception {
        signIn();
        // Almaty.kz must resolve through media_relay_demand and still reach a relay first frame.
        assertEquals("media_relay_demand", play("Almaty.kz").optString("source_resolver"));
        assertTrue(firstFrame("Almaty.kz"));
    }

    @Test
    public void rejectedTokenClearsTheCredentialAndTheNextRefreshAsksForSignIn() throws Exception {
        signIn();
        assertEquals(200, identity("device/revoke", refreshToken()));
        play("ChannelOne.ru");
        // Once the revoked grant is used, the credential preferences lose their record key. The
        // next channel then shows SIGN_IN_REQUIRED and the session is cleared.
        assertTrue(run(() -> !context.getSharedPreferences("connector-media-credentials", 0).contains("record")));
        play("Russia1.ru");
        assertTrue(run(() -> StartApp.text(root).contains("Россия 1: SIGN_IN_REQUIRED")));
        assertFalse(signedIn());
    }

    @Test
    public void aRejectionOfARequestSignedBeforeARenewalKeepsTheRenewedCredential() throws Exception {
        signIn();
        // Each call signs a new request on a new single-thread executor and returns it with its
        // Authorization header.
        Callable<Request> sign = () -> MediaViewerAuth.authorize(new Request.Builder().url(MediaEdgeRoutes.ENDPOINT).build());
        Request old = Executors.newSingleThreadExecutor().submit(sign).get();
        // accept installs a newer credential, so verify of the earlier request throws.
        // rejected(old) must not clear the renewed credential, and the next signing still carries
        // "Bearer renewed".
        MediaViewerAuth.accept("Authorization", "Bearer renewed", System.currentTimeMillis() + 60_000, "renewal");
        assertThrows(IOException.class, () -> MediaViewerAuth.verify(old));
        MediaViewerAuth.rejected(old);
        assertEquals("Bearer renewed", Executors.newSingleThreadExecutor().submit(sign).get().header("Authorization"));
    }

    @Test
    public void revokeAndForgetLeaveTheAccountSignedOut() throws Exception {
        // Runs both account actions in turn, each after a new sign-in.
        for (String action : new String[] {"Выйти из аккаунта", "Удалить вход только на этом ТВ"}) {
            signIn();
            String token = refreshToken();
            StartApp.click(root, "Аккаунт");
            // The click started MediaIdentityActivity for a result. Its intent is taken from the
            // shadow and used to build that screen directly.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            View screen = Robolectric.buildActivity(MediaIdentityActivity.class, request).setup().get().getWindow().getDecorView();
            assertTrue(TvHost.runUntil(screen, 10_000, () -> StartApp.text(screen).contains("Телевизор подключён")));
            StartApp.click(screen, action);
            assertTrue(TvHost.runUntil(screen, 10_000, () -> StartApp.text(screen).contains("Телевизор не подключён")));
            assertFalse(signedIn());
            // Only revoking ends the grant on the server too.
            assertEquals(action.startsWith("Выйти") ? 401 : 200, identity("refresh", token));
            // Answers the request with -1, which is RESULT_OK. The main screen must then ask for
            // sign-in again.
            shadowOf(activity).receiveResult(request, -1, null);
            assertTrue(run(() -> StartApp.text(root).contains("SIGN_IN_REQUIRED")));
        }
    }
}
