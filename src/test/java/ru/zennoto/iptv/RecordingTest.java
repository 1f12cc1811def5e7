/*
 * Drives recording in direct playback mode, either by clicking through MainActivity or by starting
 * RecordingService directly. Before each test, setUp starts StandIns and the TvHost decoders,
 * stores the direct mode and attaches the playback connection. When the service is started
 * directly, a folder name chooses which playlist the service is given. Results are read from
 * RecordingStore's first entry and from RecordingService's static activeId and status, which the
 * helpers poll through TvHost.runUntil. A drive mounted with UsbDrive is the recording target, and
 * written files are checked against its canonical path.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.stubs.StandIns;
import ru.zennoto.stubs.StartApp;
import ru.zennoto.stubs.TvHost;
import ru.zennoto.stubs.UsbDrive;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Byte length of the sample transport stream, resolved against the working directory.
     * Recording sizes are compared in multiples of it, so a recording that keeps two segments must
     * hold exactly 2 * SEGMENT bytes.
     */
    private static final long SEGMENT = new File("stubs/media/stream.ts").length();
    private final Context context = RuntimeEnvironment.getApplication();
    private View root;

    @Before
    public void directMode() {
        StandIns.start();
        TvHost.decoders();
        // commit writes synchronously, so the mode is already stored when attach and the later
        // activity run.
        context.getSharedPreferences("playback-connection", 0).edit().putString("mode", "direct").commit();
        PlaybackConnection.attach(context);
    }

    private void launch() {
        // Builds MainActivity through setup, keeps its decor view as root, and waits until the
        // first ListView found under it has rows.
        root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(run(() -> StartApp.find(root, ListView.class).getCount() > 0));
    }

    private boolean run(BooleanSupplier done) {
        // Every wait shares a 30 000 ms limit. run returns false rather than throwing, so callers
        // wrap it in assertTrue.
        return TvHost.runUntil(root, 30_000, done);
    }

    /** The recordings list: the list beside the player. */
    private ListView recordings() {
        // Searching from the player's parent finds the list beside the player, rather than the
        // channel list that find(root, ...) returns first.
        return StartApp.find((View) StartApp.find(root, ExoVideo.class).getParent(), ListView.class);
    }

    private Button button(String text) {
        // Only touchable views are searched, by exact text. The AssertionError carries the text so
        // a failure names the missing button.
        for (View view : root.getTouchables())
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        throw new AssertionError(text);
    }

    private JSONObject entry() {
        // Returns an empty object when nothing is stored, so polling with optLong and optString
        // yields 0 or "" instead of throwing.
        return RecordingStore.list(context).isEmpty() ? new JSONObject() : RecordingStore.list(context).get(0);
    }

    /** Starts the recorder as the record button does, on a folder of the stand-in origin. */
    private RecordingService record(String folder, String disk) {
        // The id and name extras are both the folder, disk is the target directory, and url ends
        // in the folder's index.m3u8. startCommand(0, 1) delivers the intent as start id 1.
        return Robolectric.buildService(RecordingService.class, new Intent(context, RecordingService.class)
                .putExtra("id", folder).putExtra("name", folder).putExtra("disk", disk)
                .putExtra("url", "https://hls.iptv-stream.example/live/" + folder + "/index.m3u8"))
                .create().startCommand(0, 1).get();
    }

    private JSONObject ended() {
        // A recording has ended once activeId is empty again, and only then is the entry read.
        assertTrue(run(() -> RecordingService.activeId.isEmpty()));
        return entry();
    }

    private String drive() throws Exception {
        // The canonical form keeps the startsWith check in the first test from failing on relative
        // or linked path parts.
        return RecordingStore.disks(context).get(0).getCanonicalPath();
    }

    @Test
    public void recordsThePlayingChannelToTheDriveUntilStopped() throws Exception {
        UsbDrive.mount(context);
        launch();
        ListView channels = StartApp.find(root, ListView.class);
        // Clicks every row whose id is ChannelOne.ru; there is no break, so duplicate rows would
        // each be clicked.
        for (int index = 0; index < channels.getCount(); index++)
            if (((JSONObject) channels.getItemAtPosition(index)).optString("id").equals("ChannelOne.ru"))
                channels.performItemClick(null, index, 0);
        assertTrue(run(() -> StartApp.text(root).contains("Смотрим: ")));
        button("Записать").performClick();
        // Waits for at least three segments on disk and the recording label in the UI, so the stop
        // below acts on a recording in progress.
        assertTrue(run(() -> entry().optLong("bytes") >= 3 * SEGMENT && StartApp.text(root).contains("Запись · ")));
        button("Остановить запись").performClick();
        assertTrue(run(() -> StartApp.text(root).contains("Запись сохранена") && recordings().getCount() == 1));
        JSONObject entry = entry();
        assertEquals("ChannelOne.ru", entry.getString("channel"));
        // Either end state is accepted for a recording stopped by hand.
        assertTrue(entry.getString("state").matches("completed|saved_partial"));
        File file = new File(entry.getString("path"));
        assertTrue(file.getCanonicalPath().startsWith(drive()));
        // The stored byte count must equal the real file size, and the first byte must be 0x47,
        // the MPEG-TS sync byte.
        assertEquals(file.length(), entry.getLong("bytes"));
        try (FileInputStream input = new FileInputStream(file)) {
            assertEquals(0x47, input.read());
        }
        button("Записать"); // the button records again
    }

    @Test
    public void recordingsListPlaysOneBack() throws Exception {
        UsbDrive.mount(context);
        File file = new File(drive(), "evening.ts");
        // The segment is copied onto the drive and registered by hand, so this test covers the
        // list and playback without running the recorder.
        Files.copy(Paths.get("stubs/media/stream.ts"), file.toPath());
        RecordingStore.save(context, new JSONObject().put("key", "evening").put("channel", "ChannelOne.ru")
                .put("name", "Первый канал").put("programme", "Время").put("started", System.currentTimeMillis())
                .put("path", file.getPath()).put("state", "saved_partial").put("bytes", SEGMENT));
        launch();
        ListView list = recordings();
        assertTrue(run(() -> list.getCount() > 0));
        String row = ((android.widget.TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        // The row must show the channel name, programme, state, the size as the platform formats
        // it, and the drive label.
        for (String part : new String[] {"Первый канал", "Время", "saved_partial",
                android.text.format.Formatter.formatShortFileSize(context, SEGMENT), "USB-накопитель"})
            assertTrue(row, row.contains(part));
        list.performItemClick(null, 0, 0);
        assertTrue(run(() -> StartApp.text(root).contains("Смотрим: Первый канал")));
    }

    @Test
    public void encryptedPlaylistIsRefused() throws Exception {
        UsbDrive.mount(context);
        record("encrypted", drive());
        JSONObject entry = ended();
        assertEquals("failed", entry.getString("state"));
        assertEquals("encrypted_source_not_recordable", entry.getString("reason"));
    }

    @Test
    public void masterPlaylistIsFollowedToItsVariant() throws Exception {
        UsbDrive.mount(context);
        RecordingService service = record("master", drive());
        assertTrue(run(() -> entry().optLong("bytes") > 0));
        // The stop action is sent to the same service instance as a second start command, with
        // start id 2.
        service.onStartCommand(new Intent(context, RecordingService.class).setAction("stop"), 0, 2);
        assertTrue(ended().getString("state").matches("completed|saved_partial"));
    }

    @Test
    public void gapInTheMediaSequenceStopsTheRecording() throws Exception {
        UsbDrive.mount(context);
        // The "gap" folder's playlist breaks its media sequence. The two segments written before
        // the break are kept, so bytes equal exactly 2 * SEGMENT and the state is saved_partial.
        record("gap", drive());
        JSONObject entry = ended();
        assertEquals("source_gap", entry.getString("reason"));
        assertEquals("saved_partial", entry.getString("state"));
        assertEquals(2 * SEGMENT, entry.getLong("bytes"));
    }

    @Test
    public void noDriveStopsItBeforeAnythingIsWritten() throws Exception {
        launch();
        // With no drive mounted, the refusal shows at once, so this assertion is not wrapped in
        // run.
        button("Записать").performClick();
        assertTrue(StartApp.text(root).contains("нет USB-накопителя"));
        // The drive is mounted only to learn its path and is ejected at once, so the service
        // receives a disk path that is no longer mounted.
        UsbDrive.mount(context);
        String disk = drive();
        UsbDrive.eject(context);
        record("channelone-ru", disk);
        ended();
        // The failure shows only in the static status: no store entry is made and the directory
        // stays empty.
        assertTrue(RecordingService.status.endsWith("disk_unavailable"));
        assertTrue(RecordingStore.list(context).isEmpty());
        assertEquals(0, new File(disk).list().length);
    }
}
