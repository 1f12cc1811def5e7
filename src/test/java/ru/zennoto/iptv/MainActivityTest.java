package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.stubs.HlsStream;
import ru.zennoto.stubs.StandIns;
import ru.zennoto.stubs.StartApp;
import ru.zennoto.stubs.TvHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ListView list;

    @Before
    public void directMode() {
        StandIns.start();
        TvHost.decoders();
        HlsStream.OUTAGES.clear();
        context.getSharedPreferences("playback-connection", 0).edit().putString("mode", "direct").commit();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = StartApp.find(activity.getWindow().getDecorView(), ListView.class);
        assertTrue(run(() -> list.getCount() > 0));
    }

    private boolean run(java.util.function.BooleanSupplier done) {
        return TvHost.runUntil(activity.getWindow().getDecorView(), 30_000, done);
    }

    private List<String> listed() {
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < list.getCount(); index++) ids.add(((JSONObject) list.getItemAtPosition(index)).optString("id"));
        return ids;
    }

    private void play(String id) {
        list.performItemClick(null, listed().indexOf(id), 0);
    }

    private long count(String sql) {
        if (!context.getDatabasePath("playback-diagnostics.db").isFile()) return 0;
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                context.getDatabasePath("playback-diagnostics.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(database, sql, null);
        } catch (android.database.sqlite.SQLiteException notYetCreated) {
            return 0;
        } finally {
            database.close();
        }
    }

    private SharedPreferences health() {
        return context.getSharedPreferences("channel-health", 0);
    }

    @Test
    public void directCatalogueLeavesOutHiddenAdultAndDisabledChannels() {
        health().edit().putLong("NTV.ru", System.currentTimeMillis()).putString("reason:NTV.ru", "server_unavailable").commit();
        launch();
        List<String> ids = listed();
        assertTrue(ids.contains("ChannelOne.ru"));
        assertTrue(ids.contains("TNTInternational.ru@SD"));
        assertFalse(ids.contains("NTV.ru"));
        assertFalse(ids.contains("NochnoyKlub.ru"));
        assertFalse(ids.contains("DiscoveryChannel.ru"));
    }

    @Test
    public void clickPlaysToFirstFrameAndKeepsTheLibrary() {
        launch();
        play("ChannelOne.ru");
        assertTrue(run(() -> count("SELECT COUNT(*) FROM events WHERE kind='first_frame' AND channel='ChannelOne.ru'") > 0));
        SharedPreferences library = activity.getPreferences(0);
        assertEquals(1, library.getLong("views_ChannelOne.ru", 0));
        assertTrue(library.getLong("watched_ChannelOne.ru", 0) > 0);
    }

    @Test
    public void failuresHideTheChannelAndOnlyTransientOnesFileARepair() {
        HlsStream.OUTAGES.put("ntv-ru", 404);
        HlsStream.OUTAGES.put("russia1-ru", 503);
        launch();
        play("NTV.ru");
        assertTrue(run(() -> health().contains("NTV.ru")));
        assertEquals("player_error_-404_2004", health().getString("reason:NTV.ru", ""));
        assertFalse(listed().contains("NTV.ru"));
        play("Russia1.ru");
        assertTrue(run(() -> count("SELECT COUNT(*) FROM repair_outbox WHERE channel='Russia1.ru' AND route='direct'") > 0));
        assertEquals("player_error_-503_2004", health().getString("reason:Russia1.ru", ""));
        assertEquals(0, count("SELECT COUNT(*) FROM repair_outbox WHERE channel='NTV.ru'"));
    }

    @Test
    public void switchingTheModeWhilePlayingHidesNoChannel() {
        launch();
        play("ChannelOne.ru");
        assertTrue(run(() -> count("SELECT COUNT(*) FROM events WHERE kind='first_frame' AND channel='ChannelOne.ru'") > 0));
        android.view.View root = activity.getWindow().getDecorView();
        StartApp.click(root, "Режим подключения");
        // the old direct stream's next request meets PLAYBACK_MODE_CHANGED
        assertFalse(TvHost.runUntil(root, 20_000, () -> health().contains("ChannelOne.ru")));
        StartApp.click(root, "Режим подключения");
        assertTrue(run(() -> listed().contains("ChannelOne.ru")));
        assertEquals(0, count("SELECT COUNT(*) FROM repair_outbox"));
    }

    @Test
    public void hiddenChannelWhoseSourceAnswersComesBackWithItsBadge() {
        health().edit().putLong("Karusel.ru", System.currentTimeMillis() - 180_000)
                .putString("reason:Karusel.ru", "first_frame_timeout").commit();
        launch();
        assertTrue(run(() -> listed().contains("Karusel.ru")));
        assertTrue(health().getLong("signal:Karusel.ru", 0) > 0);
        android.view.View row = list.getAdapter().getView(listed().indexOf("Karusel.ru"), null, list);
        assertTrue(((android.widget.TextView) row).getText().toString().contains("снова в эфире"));
    }

    @Test
    public void mediaCacheTakesObjectsPastItsEntryLimit() throws Exception {
        MediaStorage storage = new MediaStorage(context, "");
        for (int index = 0; index <= 300; index++)
            storage.put("logo:" + index, new ByteArrayInputStream(new byte[] {(byte) index}));
        assertEquals(1, storage.get("logo:300", 16).length);
    }
}
