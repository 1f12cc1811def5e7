/*
 * The protected route: a profile picked and unlocked on its screen or pushed to the import
 * receiver, the international TNT channels played through the relay's knock and the HTTPS proxy
 * (an https and an http source), a refused knock on the status line, and the route's rules for
 * redirect hops, relay endpoints and cancels.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.zennoto.stubs.ConnectorExport;
import ru.zennoto.stubs.HttpsProxy;
import ru.zennoto.stubs.KnockRelay;
import ru.zennoto.stubs.LocalSockets;
import ru.zennoto.stubs.StandIns;
import ru.zennoto.stubs.StartApp;
import ru.zennoto.stubs.TvHost;

@RunWith(RobolectricTestRunner.class)
public class KzProxyRouteTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void directMode() {
        StandIns.start();
        TvHost.decoders();
        KnockRelay.ADMITTED.clear();
        HttpsProxy.CARRIED.clear();
        context.getSharedPreferences("playback-connection", 0).edit().putString("mode", "direct").commit();
    }

    private static boolean run(View root, BooleanSupplier done) {
        return TvHost.runUntil(root, 30_000, done);
    }

    private static View view(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private View launch(String secret) throws Exception {
        ProxyProfileImport.save(context, ConnectorExport.envelope("pw", secret), "pw".toCharArray());
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        ListView list = StartApp.find(root, ListView.class);
        assertTrue(run(root, () -> list.getCount() > 0));
        return root;
    }

    private static boolean play(View root, String id, String status) {
        ListView list = StartApp.find(root, ListView.class);
        for (int index = 0; index < list.getCount(); index++) {
            if (((JSONObject) list.getItemAtPosition(index)).optString("id").equals(id)) list.performItemClick(null, index, 0);
        }
        return run(root, () -> StartApp.text(root).contains(status));
    }

    @Test
    public void theScreenImportsThePickedFile() throws Exception {
        ProxyProfileActivity screen = Robolectric.buildActivity(ProxyProfileActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        Uri file = Uri.parse("content://connector.export/iptv.yeti3");
        shadowOf(screen.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(ConnectorExport.envelope("pw", KnockRelay.SECRET)));
        view(root, "Выбрать защищённый профиль").performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(run(root, () -> StartApp.text(root).contains("Введите пароль")));
        assertFalse(KzProxy.configured(context));
        StartApp.find(root, EditText.class).setText("pw");
        view(root, "Импортировать").performClick();
        assertTrue(run(root, () -> StartApp.text(root).contains("Профиль сохранён")));
        assertTrue(KzProxy.configured(context));
    }

    @Test
    @Config(shadows = {LocalSockets.Server.class, LocalSockets.Peer.class})
    public void aProfilePushedToTheReceiverIsImported() throws Exception {
        String[] answer = new String[1];
        context.sendOrderedBroadcast(new Intent("ru.zennoto.iptv.IMPORT_PROXY"), null, new BroadcastReceiver() {
            @Override public void onReceive(Context receiver, Intent intent) {
                answer[0] = getResultCode() + " " + getResultData();
            }
        }, null, 1, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[0], answer[0].startsWith("0 "));
        LocalSocket peer = new LocalSocket();
        peer.connect(new LocalSocketAddress(answer[0].substring(2)));
        DataOutputStream push = new DataOutputStream(peer.getOutputStream());
        byte[] profile = ConnectorExport.envelope("pw", KnockRelay.SECRET);
        push.writeInt(profile.length);
        push.write(profile);
        push.writeInt(2);
        push.writeBytes("pw");
        assertEquals("IMPORTED", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
        assertTrue(KzProxy.configured(context));
    }

    @Test
    public void internationalChannelsPlayThroughTheKnockAndTheProxy() throws Exception {
        View root = launch(KnockRelay.SECRET);
        assertTrue(play(root, "TNTInternational.ru@SD", "Смотрим: ТНТ International"));
        assertTrue(HttpsProxy.CARRIED.toString(), HttpsProxy.CARRIED.contains("CONNECT hls.iptv-stream.example:443"));
        assertTrue(play(root, "TNT4International.ru@SD", "Смотрим: ТНТ4 International"));
        assertTrue(HttpsProxy.CARRIED.toString(),
                HttpsProxy.CARRIED.contains("GET http://hls.iptv-stream.example/live/tnt4international-ru/index.m3u8"));
    }

    @Test
    public void aWrongSecretIsRefusedAtTheKnockAndTheStatusLineSaysSo() throws Exception {
        View root = launch("not-the-secret");
        assertTrue(play(root, "TNTInternational.ru@SD", "ТНТ International: KZ_PROFILE_OR_ADMISSION_UNAVAILABLE"));
        assertTrue(HttpsProxy.CARRIED.isEmpty());
    }

    private static Response redirect(Request request, String location) {
        return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(302).message("Found")
                .header("Location", location).body(ResponseBody.create(null, "")).build();
    }

    @Test
    public void everyRedirectHopIsCheckedAndLosesTheCredentials() {
        List<Request> sent = new ArrayList<>();
        Request first = new Request.Builder().url("http://a.example/live/index.m3u8")
                .header("Authorization", "Bearer t").header("Cookie", "c=1").build();
        IOException refused = assertThrows(IOException.class, () -> ProxyRedirects.follow(first, request -> {
            sent.add(request);
            return redirect(request, sent.size() == 1 ? "/moved/index.m3u8" : "https://video.rutube.ru/live");
        }, () -> false));
        assertEquals("PROVIDER_DISABLED_BY_USER", refused.getMessage());
        assertEquals(2, sent.size());
        assertEquals("http://a.example/moved/index.m3u8", sent.get(1).url().toString());
        assertNull(sent.get(1).header("Authorization"));
        assertNull(sent.get(1).header("Cookie"));
        refused = assertThrows(IOException.class, () -> ProxyRedirects.follow(first,
                request -> redirect(request, "https://user:pw@b.example/"), () -> false));
        assertEquals("KZ_HTTP_REDIRECT_INVALID", refused.getMessage());
    }

    @Test
    public void relaySocketsRefuseEveryOtherEndpoint() {
        KzRelaySocketFactory relay = new KzRelaySocketFactory();
        assertEquals("KZ_RELAY_ENDPOINT_INVALID",
                assertThrows(IOException.class, () -> relay.createSocket("127.0.0.1", 443)).getMessage());
        assertEquals("KZ_RELAY_ENDPOINT_INVALID",
                assertThrows(IOException.class, () -> relay.createSocket(KzProxy.HOST, KzRelaySocketFactory.CONTROL)).getMessage());
    }

    @Test
    public void cancellingACallClosesTheSocketItOwns() throws Exception {
        KzProxy.Session session = new KzProxy.Session(new JSONObject().put("secret", "s")
                .put("profile", new JSONObject().put("username", "IPTV")));
        Call call = session.media.newCall(new Request.Builder().url("http://hls.iptv-stream.example/live/a.ts").build());
        Socket owned = new Socket();
        session.owned.register(call, owned);
        call.cancel();
        assertTrue(owned.isClosed());
        Socket late = new Socket();
        assertThrows(IOException.class, () -> session.owned.register(call, late));
        assertTrue(late.isClosed());
    }
}
