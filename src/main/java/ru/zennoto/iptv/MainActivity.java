/*
 * The TV start screen: the channel list with genre tiles, a status line, the player with the
 * programme timeline under it, the recordings on the USB drive and the buttons for the connection
 * mode, the account, the protected route, the quality, the guide and recording the playing channel.
 * Catalogue loads (direct or relay), guide updates, source resolves and probes run on the worker;
 * their results come back to the main thread only while their load or playback generation is still
 * current. A direct playback has a reserve-route controller, and the channels the protected route
 * names play through it once a profile is stored. A playback that fails with a player error or a
 * timeout hides its channel; hidden channels are probed again while the screen is visible and shown
 * with a badge once their source answers, and a new default network clears stale timeouts and
 * resumes the channel that was playing.
 */
package ru.zennoto.iptv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zennoto.tvbalancer.PlaybackController;

/**
 * Builds its two-column layout in code in onCreate, then drives playback through play, stop and
 * failed, which share the playing entry, the resolved stream, one pending timeout and the
 * reserve-route controller. Each catalogue load takes a token from loads and each play takes one
 * from generation. Every result posted back from the two-thread worker checks its token first, so
 * a slow resolve or load that ends after a newer one changes nothing. Player info events arm and
 * cancel the timeout, and a timeout or player error goes through failed, which stops playback
 * before marking the channel in ChannelHealth and redrawing the list. onStart and onStop bound the
 * probe loop, and onDestroy bumps generation and empties the handler before shutting the worker
 * down.
 */
public final class MainActivity extends Activity {
    /** The quality preferences AdaptivePlaybackPolicy.qualityHeight knows, in button order. */
    private static final String[] QUALITIES = {"auto", "1080", "720", "480"};
    /**
     * Time allowed from play until the posted start replaces this timeout with the first-frame
     * one; if it fires first, the channel fails with resolve_timeout.
     */
    private static final long RESOLVE_TIMEOUT_MS = 90_000;
    /**
     * Armed when the URL is handed to the player and cancelled by the first rendered frame.
     */
    private static final long FIRST_FRAME_TIMEOUT_MS = 20_000;
    /**
     * Armed again on every buffering start and cancelled at buffering end or the next first frame,
     * so only one continuous stall of this length fails the channel.
     */
    private static final long BUFFER_TIMEOUT_MS = 45_000;
    /**
     * Delay between probe runs, which happen only while the screen is visible.
     */
    private static final long PROBE_PERIOD_MS = 30_000;

    /**
     * All UI state changes run here; the network callback is delivered on this handler too, so
     * networkChanged never races play or show.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Shared by catalogue loads, guide updates, source resolves, recording lists and probes; only
     * two of these run at a time and the rest wait in the queue.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private SharedPreferences prefs;
    private ChannelHealth health;
    private PlaybackDiagnostics diagnostics;
    private ChannelLogos logos;
    private MediaStorage storage;
    private ExoVideo video;
    private ProgrammeGuide guide;
    private ProgrammeTimeline timeline;
    private TextView status;
    private LinearLayout genres;
    private ArrayAdapter<JSONObject> rows;
    /** Every channel of the last catalogue, hidden ones included, for the probes. */
    private JSONArray catalogue = new JSONArray();
    /** The last relay catalogue, which the next one is reconciled with. */
    private JSONArray relayed = new JSONArray();
    /**
     * Works as the "all categories" value: show compares against the same literal, and it is
     * always the first genre tile.
     */
    private String genre = "Все жанры";
    /**
     * Filled from storage.status() on each catalogue load and repeated in the first line of every
     * status message.
     */
    private String storageStatus = "";
    /**
     * True between onStart and onStop; the probe loop stops itself when it is false.
     */
    private boolean visible;
    /**
     * Counter behind load tokens; a load result is applied only while its token is still the
     * latest.
     */
    private long loads;
    /** Taken by each play and stop; callbacks of an older playback are dropped. */
    private long generation;
    /**
     * The channel or recording entry now playing, or null after stop; the info callbacks, failed
     * and programmes all read it.
     */
    private JSONObject playing;
    /**
     * The single pending timeout runnable, or null when none is armed.
     */
    private Runnable timeout;
    /** The stream play() resolved for the playing channel, which a recording records. */
    private String stream;
    private Button record;
    private ArrayAdapter<JSONObject> recordings;
    /** Moves the direct playback onto the Connector's reserve route and back. */
    private PlaybackController control;
    /** Handle of the default network; 0 while there is none. */
    private long network;
    /** The channel that was playing when the network went away or changed. */
    private JSONObject resume;

    /**
     * Converts density-independent units to pixels, rounding; with a density of 2.0, dp(24) gives
     * 48.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFFEDF8FF);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        return view;
    }

    /**
     * Adds a pill-shaped button to the parent and runs the action on each click; the button is
     * returned so callers can change its text later.
     */
    private Button action(ViewGroup parent, String text, Runnable runnable) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFFEDF8FF);
        button.setTextSize(15);
        button.setSingleLine();
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0x70465868);
        surface.setCornerRadius(dp(14));
        surface.setStroke(dp(1), 0xBBEEFAFF);
        button.setBackground(surface);
        button.setPadding(dp(14), dp(6), dp(14), dp(6));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
        layout.rightMargin = dp(8);
        parent.addView(button, layout);
        button.setOnClickListener(view -> runnable.run());
        return button;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The attachments come first because load() at the end of onCreate already asks
        // PlaybackConnection for the mode.
        StableHttp.attach(this);
        PlaybackConnection.attach(this);
        MediaViewerAuth.attach(this);
        MediaIdentitySession.attach(this);
        // Activity-private preferences holding the quality choice, the favourites set and the
        // per-channel watched times and view counts.
        prefs = getPreferences(MODE_PRIVATE);
        health = new ChannelHealth(this);
        diagnostics = new PlaybackDiagnostics(this);
        logos = new ChannelLogos();
        storage = new MediaStorage(this, "");
        // The logo loader and the rest of the screen share one MediaStorage.
        logos.storage = storage;
        guide = new ProgrammeGuide(this);
        video = new ExoVideo(this);
        // The stored quality applies before any playback starts, and "auto" when none is stored.
        video.setQualityPreference(prefs.getString("quality", "auto"));

        FrameLayout screen = new FrameLayout(this);
        screen.setBackground(new IceBackdrop(this));
        LinearLayout columns = new LinearLayout(this);
        screen.addView(columns);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(dp(24), dp(16), dp(12), dp(16));
        columns.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        status = label("", 15);
        left.addView(status);
        HorizontalScrollView bar = new HorizontalScrollView(this);
        LinearLayout buttons = new LinearLayout(this);
        bar.addView(buttons);
        left.addView(bar);
        action(buttons, "Режим подключения", () -> {
            // The playback ends first, so the old stream's PLAYBACK_MODE_CHANGED hides no channel.
            stop();
            // Flips between direct and relay; load then fetches the catalogue for the new mode.
            PlaybackConnection.select(!PlaybackConnection.relay());
            load();
        });
        action(buttons, "Аккаунт", () -> startActivityForResult(new Intent(this, MediaIdentityActivity.class), 7));
        action(buttons, "Защищённый маршрут", () -> startActivity(new Intent(this, ProxyProfileActivity.class)));
        // The null action is never run, because the next statement replaces the click listener
        // with one that needs the button itself to update its text.
        Button quality = action(buttons, "Качество: " + prefs.getString("quality", "auto"), null);
        quality.setOnClickListener(view -> {
            String current = prefs.getString("quality", "auto");
            String next = QUALITIES[0];
            // Cycles through QUALITIES: "720" at index 2 gives "480", and "480" wraps to "auto"; a
            // stored value not in the list leaves next as "auto".
            for (int index = 0; index < QUALITIES.length; index++)
                if (QUALITIES[index].equals(current)) next = QUALITIES[(index + 1) % QUALITIES.length];
            prefs.edit().putString("quality", next).apply();
            video.setQualityPreference(next);
            quality.setText("Качество: " + next);
        });
        action(buttons, "Обновить программу", () -> updateGuide(true));
        record = action(buttons, "Записать", this::record);
        HorizontalScrollView tiles = new HorizontalScrollView(this);
        genres = new LinearLayout(this);
        tiles.addView(genres);
        left.addView(tiles);
        ListView list = new ListView(this);
        // No layout resource is used; each row is a TextView built by label or reused, and it is
        // re-styled and rebound on every call.
        rows = new ArrayAdapter<JSONObject>(this, 0) {
            @Override public View getView(int position, View reused, ViewGroup parent) {
                TextView row = reused instanceof TextView ? (TextView) reused : label("", 18);
                row.setBackground(new ChannelSelector(getResources().getDisplayMetrics().density));
                bind(row, getItem(position));
                return row;
            }
        };
        list.setAdapter(rows);
        list.setItemsCanFocus(false);
        list.setOnItemClickListener((parent, view, position, id) -> play(rows.getItem(position)));
        // A long press toggles the favourite, and returning true consumes it, so no click and no
        // play follows.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            favorite(rows.getItem(position).optString("id"));
            return true;
        });
        left.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(dp(12), dp(16), dp(24), dp(16));
        columns.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        right.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240)));
        timeline = new ProgrammeTimeline(this);
        timeline.onShift(this::programmes);
        right.addView(timeline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150)));
        ListView saved = new ListView(this);
        recordings = new ArrayAdapter<JSONObject>(this, 0) {
            @Override public View getView(int position, View reused, ViewGroup parent) {
                TextView row = reused instanceof TextView ? (TextView) reused : label("", 15);
                JSONObject entry = getItem(position);
                // Two lines per recording: name and programme ("—" when none is stored), then
                // state, size and the name of the drive holding the file's folder.
                row.setText(entry.optString("name") + " · " + entry.optString("programme", "—") + "\n"
                        + entry.optString("state") + " · " + Formatter.formatShortFileSize(MainActivity.this, entry.optLong("bytes"))
                        + " · " + RecordingStore.diskName(MainActivity.this, new File(entry.optString("path")).getParentFile()));
                return row;
            }
        };
        // The list is filled later on the main thread, after setAdapter below has run.
        listRecordings();
        saved.setAdapter(recordings);
        saved.setOnItemClickListener((parent, view, position, id) -> playRecording(recordings.getItem(position)));
        right.addView(saved, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);

        video.setOnInfoListener((player, what, extra) -> {
            // An empty id is used when nothing is playing, so the callbacks below still log an
            // event.
            String id = playing == null ? "" : playing.optString("id");
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // The reserve-route controller, present only for direct playback, learns that
                // frames flow again.
                if (control != null) control.rendered();
                cancelTimeout();
                health.confirmPlayback(id);
                diagnostics.event("first_frame", id, "route=" + route());
                status("Смотрим: " + playing.optString("name"));
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                if (control != null) control.buffering();
                diagnostics.event("buffering_start", id, "route=" + route());
                // Replaces any pending timeout, so the resolve or first-frame timeout is no longer
                // pending once buffering starts.
                timeout("buffer_timeout", BUFFER_TIMEOUT_MS);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                if (control != null) control.rendered();
                cancelTimeout();
                diagnostics.event("buffering_end", id, "route=" + route());
            }
            return true;
        });
        video.setOnErrorListener((player, what, extra) -> {
            // The reason joins both codes, so what 1 and extra 2 give "player_error_1_2", which
            // failed passes on to ChannelHealth and the diagnostics.
            failed("player_error_" + what + "_" + extra);
            return true;
        });
        video.setOnRecoveryListener((attempt, delay, httpStatus) -> diagnostics.event("recovery",
                playing == null ? "" : playing.optString("id"),
                "attempt=" + attempt + " delay_ms=" + delay + " http_status=" + httpStatus));
        video.setOnAdaptiveListener((event, detail) -> diagnostics.event(event,
                playing == null ? "" : playing.optString("id"), detail));
        // The callback is posted to the ui handler, so network changes are handled on the main
        // thread.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networks, ui);
        load();
        // Not asked for, so the guide is fetched only when EPGServiceGuide judges it due.
        updateGuide(false);
    }

    /**
     * Updates the guide on the worker, the public one when due or asked for and the archive when
     * asked for, then redraws the timeline; an asked-for update tells its counts or failures.
     */
    private void updateGuide(boolean manual) {
        worker.execute(() -> {
            String result;
            try {
                int count = EPGServiceGuide.update(this, guide, manual);
                // A negative count means the guide was not due yet.
                result = count < 0 ? "ещё рано" : Integer.toString(count);
            } catch (Exception error) {
                result = code(error);
            }
            // The archive download runs only when asked for, and its count or error is added to
            // the same message.
            if (manual) {
                try {
                    result += " + " + GuideDownload.update(guide);
                } catch (Exception error) {
                    result += " + " + code(error);
                }
            }
            String counts = result;
            ui.post(() -> {
                // The worker can finish after the activity has closed, and then the views are not
                // touched.
                if (isDestroyed()) return;
                programmes(timeline.centerTime());
                if (manual) status("Программ получено: " + counts);
            });
        });
    }

    /** Shows the playing channel's programmes from an hour before centre to ninety minutes after it. */
    private void programmes(long centre) {
        try {
            // With the centre at 10 000 000 ms, programmes from 6 400 000 to 15 400 000 ms are
            // asked for; the second text depends on whether a channel is playing.
            timeline.set(guide.programmes(playing == null ? "" : playing.optString("id"), centre - 3_600_000L,
                    centre + 5_400_000L), playing == null ? "Выберите канал"
                    : "Нет программы для канала " + playing.optString("name"));
        } catch (Exception error) {
            // On a guide failure the timeline is emptied and shows the error code instead.
            timeline.set(new JSONArray(), code(error));
        }
    }

    private String route() {
        return PlaybackConnection.relay() ? "relay" : "direct";
    }

    private static String code(Exception error) {
        // Falls back to the class name when the message is null, so a bare IOException shows as
        // "IOException".
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }

    private void status(String text) {
        // The first line always carries the mode label, the hidden and returned counts and the
        // drive status; the given text goes on the second line.
        status.setText(PlaybackConnection.label() + " · скрыто: " + health.hiddenCount()
                + " · вернулись: " + health.signalCount() + " · " + storageStatus + "\n" + text);
    }

    private JSONArray channels() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads the bundled channels.json in 4 KiB chunks and parses it as UTF-8 once the stream
        // is closed.
        try (InputStream input = getAssets().open("channels.json")) {
            byte[] buffer = new byte[4_096];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        }
        return new JSONArray(output.toString("UTF-8"));
    }

    private void load() {
        // The token is taken on the main thread before the worker starts, so a second load makes
        // this one stale.
        long token = ++loads;
        status("Загружаем каналы…");
        worker.execute(() -> {
            JSONArray found = new JSONArray();
            ArrayList<String> errors = new ArrayList<>();
            try {
                DirectCatalogue.attach(this);
                // A failure here leaves found empty and records its code, and the broadcast step
                // below still runs.
                found = PlaybackConnection.relay() ? relay() : DirectCatalogue.catalogue(channels());
            } catch (Exception error) {
                errors.add(code(error));
            }
            try {
                // Broadcasts are added only in direct mode, and only those flagged tv_candidate,
                // after the shipped channels.
                JSONArray broadcasts = PlaybackConnection.relay() ? new JSONArray() : RekvioCatalog.load();
                for (int index = 0; index < broadcasts.length(); index++)
                    if (broadcasts.getJSONObject(index).optBoolean("tv_candidate"))
                        found.put(RekvioCatalog.channel(broadcasts.getJSONObject(index)));
            } catch (Exception error) {
                errors.add("REKVIO_" + code(error));
            }
            // Read on the worker, together with the catalogue, and applied only if the load is
            // still current.
            String disk = storage.status();
            JSONArray result = found;
            ui.post(() -> {
                if (token != loads || isDestroyed()) return;
                catalogue = result;
                storageStatus = disk;
                show();
                if (visible) {
                    // Removing the pending run first keeps a single probe loop; the new
                    // catalogue's hidden channels are checked at once.
                    ui.removeCallbacks(probe);
                    ui.post(probe);
                }
                // The count is of visible rows in the current genre, not of the whole catalogue.
                status(errors.isEmpty() ? "Каналов: " + rows.getCount() : String.join(" · ", errors));
            });
        });
    }

    /** The relay catalogue of the shipped channels; those gone since the last one are hidden. */
    private JSONArray relay() throws Exception {
        MediaEdgeRoutes.refresh();
        JSONArray active = MediaEdgeRoutes.catalogue(channels());
        // Compares with the previous relay catalogue before keeping the new one; the first relay
        // load compares with an empty array.
        health.reconcileRelay(relayed, active);
        relayed = active;
        return active;
    }

    /** Lists the visible channels of the chosen genre and redraws the genre tiles. */
    private void show() {
        rows.clear();
        // Insertion order keeps the tiles in first-seen order without duplicates; hidden channels
        // add no tile.
        Set<String> categories = new LinkedHashSet<>();
        categories.add("Все жанры");
        for (int index = 0; index < catalogue.length(); index++) {
            JSONObject channel = catalogue.optJSONObject(index);
            if (channel == null || health.hidden(channel.optString("id"))) continue;
            categories.add(channel.optString("category"));
            // A genre whose channels are all hidden shows no rows, and its tile is gone after this
            // redraw.
            if (genre.equals("Все жанры") || genre.equals(channel.optString("category"))) rows.add(channel);
        }
        genres.removeAllViews();
        for (String category : categories) {
            TextView tile = label(category, 15);
            tile.setBackground(new GenreArt(this, category));
            tile.setFocusable(true);
            // Each tile remembers its own category; clicking it rebuilds both the rows and the
            // tiles.
            tile.setOnClickListener(view -> {
                genre = category;
                show();
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(150), dp(84));
            layout.rightMargin = dp(8);
            genres.addView(tile, layout);
        }
    }

    private void bind(TextView row, JSONObject channel) {
        String id = channel.optString("id");
        String country = channel.optString("country");
        SpannableStringBuilder text = new SpannableStringBuilder();
        // Favourites get a leading star; the set is read afresh for every row.
        if (prefs.getStringSet("favorites", new HashSet<>()).contains(id)) text.append("★ ");
        text.append(channel.optString("name"));
        if (!country.isEmpty()) {
            text.append("  ");
            // The flag is drawn as a span over a single space, followed by the country name.
            text.append(" ", new CountryFlag(this, country), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(CountryFlag.name(country));
        }
        // The "back on air" badge shows while ChannelHealth marks the channel unread; play marks
        // it seen.
        if (health.unread(id)) {
            text.append("  ");
            text.append("снова в эфире", new BadgeSpan(getResources().getDisplayMetrics().density),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        row.setText(text);
        logos.bind(row, channel.optString("logo"), channel.optString("name"));
    }

    private void favorite(String id) {
        // Copied because the set that getStringSet returns must not be modified; remove returning
        // false means the id was absent, so it is added instead.
        Set<String> favorites = new HashSet<>(prefs.getStringSet("favorites", new HashSet<>()));
        if (!favorites.remove(id)) favorites.add(id);
        prefs.edit().putStringSet("favorites", favorites).apply();
        // Redraws the rows so the star appears or disappears at once.
        rows.notifyDataSetChanged();
    }

    private void play(JSONObject channel) {
        // The new generation makes every callback and timeout of the previous playback stale.
        long token = ++generation;
        String id = channel.optString("id");
        // Set before programmes so the timeline already shows this channel's guide.
        playing = channel;
        programmes(timeline.centerTime());
        stream = null;
        // The old player and its reserve-route controller stop before the new source is resolved.
        video.stopPlayback();
        release();
        // Stores the time last watched and increments the view count for this id.
        prefs.edit().putLong("watched_" + id, System.currentTimeMillis())
                .putLong("views_" + id, prefs.getLong("views_" + id, 0) + 1).apply();
        health.markSeen(id);
        rows.notifyDataSetChanged();
        status("Подключаем: " + channel.optString("name"));
        // Armed before the worker runs, so a resolve that never returns still fails the channel.
        timeout("resolve_timeout", RESOLVE_TIMEOUT_MS);
        worker.execute(() -> {
            try {
                JSONObject resolved = SourceResolver.resolve(channel);
                String url = PlaybackRoutes.validate(resolved.getString("url"), false);
                // In direct mode the protected route carries the channels it names once a profile is stored.
                OkHttpClient route = !PlaybackConnection.relay() && KzProxy.targeted(id) && KzProxy.configured(this)
                        ? KzProxy.prepare(this) : null;
                ui.post(() -> {
                    // A newer play or a stop since then drops this result.
                    if (token != generation) return;
                    // Replaces the resolve timeout now that the source is known.
                    timeout("first_frame_timeout", FIRST_FRAME_TIMEOUT_MS);
                    stream = url;
                    video.setVideoURI(Uri.parse(url), route);
                    video.start();
                    // Relay playback keeps control null, so the callbacks above skip the reserve
                    // route.
                    if (!PlaybackConnection.relay()) control = new PlaybackController(this, url, player(url, route), false);
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (token != generation) return;
                    cancelTimeout();
                    diagnostics.event("resolve_failed", id, code(error));
                    status(channel.optString("name") + ": " + code(error));
                });
            }
        });
    }

    /**
     * Stops the running recording, or records the playing channel's stream to the drive with the
     * most free space; the status line follows the recording until it ends.
     */
    private void record() {
        // A non-empty activeId means a recording runs, and the button then stops it instead.
        if (!RecordingService.activeId.isEmpty()) {
            startService(new Intent(this, RecordingService.class).setAction("stop"));
            return;
        }
        ArrayList<File> disks = RecordingStore.disks(this);
        if (disks.isEmpty()) {
            status("Запись: нет USB-накопителя");
            return;
        }
        // stream is set only when a resolved channel starts; a stop or a playing recording leaves
        // it null, so neither can be recorded.
        if (playing == null || stream == null) {
            status("Запись: выберите канал");
            return;
        }
        try {
            // getCanonicalPath can throw, and that is the only IOException caught here.
            startForegroundService(new Intent(this, RecordingService.class)
                    .putExtra("id", playing.optString("id")).putExtra("name", playing.optString("name"))
                    .putExtra("programme", programme(playing.optString("id"))).putExtra("url", stream)
                    .putExtra("disk", disks.get(0).getCanonicalPath()));
        } catch (java.io.IOException error) {
            status("Запись: " + code(error));
            return;
        }
        record.setText("Остановить запись");
        // One polling loop at a time, checking the recorder every second.
        ui.removeCallbacks(recording);
        ui.postDelayed(recording, 1_000);
    }

    /** The title of the channel's programme on air now, when the guide knows it. */
    private String programme(String id) {
        long now = System.currentTimeMillis();
        try {
            // A one-millisecond window starting now yields the programme on air, if the guide has
            // it.
            JSONArray onAir = guide.programmes(id, now, now + 1);
            return onAir.length() > 0 ? onAir.getJSONObject(0).optString("title") : null;
        } catch (Exception error) {
            return null;
        }
    }

    /** Shows the recorder's status while it records, then lists the recordings again. */
    private final Runnable recording = new Runnable() {
        @Override public void run() {
            status(RecordingService.status);
            // Polling continues until the recorder reports no active id; then the button resets
            // and the list reloads.
            if (!RecordingService.activeId.isEmpty()) {
                ui.postDelayed(this, 1_000);
                return;
            }
            record.setText("Записать");
            listRecordings();
        }
    };

    /** Reads the recordings index on the worker and lists it again. */
    private void listRecordings() {
        worker.execute(() -> {
            ArrayList<JSONObject> entries = RecordingStore.list(this);
            // Replaces the whole list with the index just read.
            ui.post(() -> {
                recordings.clear();
                recordings.addAll(entries);
            });
        });
    }

    /** Plays a finished or partly saved recording from its file. */
    private void playRecording(JSONObject entry) {
        // The whole state must match, so only completed and saved_partial entries play.
        if (!entry.optString("state").matches("completed|saved_partial")) return;
        // Bumping the generation drops a pending resolve and disarms old timeouts; no new timeout
        // is armed for a file.
        generation++;
        cancelTimeout();
        release();
        playing = entry;
        stream = null;
        video.setVideoPath(entry.optString("path"));
        video.start();
    }

    /**
     * Only one timeout is pending at a time; it fails the playback only if no play or stop
     * happened since it was armed.
     */
    private void timeout(String reason, long delay) {
        cancelTimeout();
        long token = generation;
        timeout = () -> {
            if (token == generation) failed(reason);
        };
        ui.postDelayed(timeout, delay);
    }

    private void cancelTimeout() {
        if (timeout != null) ui.removeCallbacks(timeout);
        timeout = null;
    }

    /** Hides the playing channel for the reason and files a repair when the failure is transient. */
    private void failed(String reason) {
        // Captured before stop clears playing; with nothing playing, a late error or timeout does
        // nothing.
        JSONObject channel = playing;
        if (channel == null) return;
        String id = channel.optString("id");
        // stop returns the failed playback's generation, which the repair carries as its id.
        long token = stop();
        diagnostics.event("playback_failed", id, "reason=" + reason + " route=" + route());
        // A recording that does not play is no channel to hide.
        if (!id.isEmpty()) {
            health.fail(id, reason);
            // Drops the cached source, so the next play resolves the channel again.
            SourceResolver.invalidate(channel);
            if (ConnectionPolicy.transientFailure(reason))
                diagnostics.repair(id, reason, Long.toString(token), route());
        }
        // Redraws the list so the channel just hidden disappears.
        show();
        status(channel.optString("name") + ": " + reason);
    }

    /** Ends the playback: the player stops and its callbacks are dropped. Returns its generation. */
    private long stop() {
        // Returns the current generation, then moves past it: at 5 it returns 5 and leaves 6.
        long token = generation++;
        playing = null;
        stream = null;
        cancelTimeout();
        video.stopPlayback();
        release();
        return token;
    }

    /** ExoVideo as the reserve-route controller sees it; its messages go to the status line. */
    private PlaybackController.Player player(String url, OkHttpClient route) {
        return new PlaybackController.Player() {
            @Override public void message(String text) { status(text); }
            @Override public void reload() {
                // Fresh connections are made before the same URL and route are loaded again.
                StableHttp.networkChanged();
                video.setVideoURI(Uri.parse(url), route);
                video.start();
            }
            @Override public boolean playing() { return video.isPlaying(); }
            @Override public int position() { return video.getCurrentPosition(); }
        };
    }

    /** Closes the reserve-route control of the last playback. */
    private void release() {
        // Closes the controller before dropping it; calling this with none is harmless.
        if (control != null) control.close();
        control = null;
    }

    /**
     * Follows the default network: a new one drops stale connections and the timeouts that hid
     * channels, and the channel that was playing starts again once the network and the player's
     * view are there.
     */
    private final ConnectivityManager.NetworkCallback networks = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network available) { networkChanged(available.getNetworkHandle()); }
        // A lost network is reported as handle 0.
        @Override public void onLost(Network lost) { networkChanged(0); }
    };

    private void networkChanged(long handle) {
        // On a real route change the playing channel is kept for resume and stale timeouts of
        // hidden channels are cleared, so they can come back.
        if (NetworkHandoffPolicy.routeChanged(network, handle)) {
            network = handle;
            // Only a playing channel is kept; a null playing leaves any earlier resume in place.
            if (playing != null) resume = playing;
            StableHttp.networkChanged();
            for (int index = 0; index < catalogue.length(); index++) {
                String id = catalogue.optJSONObject(index).optString("id");
                if (health.hidden(id)) health.clearStaleTimeout(id);
            }
            show();
        }
        // resume is cleared before play, so one network change restarts the channel at most once.
        if (NetworkHandoffPolicy.shouldResume(handle != 0, video.isAttachedToWindow(), resume != null)) {
            JSONObject channel = resume;
            resume = null;
            play(channel);
        }
    }

    /** Probes up to two due hidden channels and shows again those whose source answers. */
    private final Runnable probe = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            // Each due channel is checked on the worker; a source that does not answer leaves the
            // channel hidden with no message.
            for (JSONObject channel : health.due(catalogue)) {
                worker.execute(() -> {
                    if (!ChannelHealth.sourceResponds(channel)) return;
                    ui.post(() -> {
                        health.restore(channel.optString("id"));
                        show();
                        status("Канал снова в эфире: " + channel.optString("name"));
                    });
                });
            }
            // Reschedules itself; onStop and the visible check end the loop.
            ui.postDelayed(this, PROBE_PERIOD_MS);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // Probes start at once each time the screen becomes visible.
        ui.post(probe);
        // A channel that was playing resumes after pauseForLifecycle paused it in onStop.
        if (playing != null) video.start();
    }

    @Override
    protected void onStop() {
        visible = false;
        ui.removeCallbacks(probe);
        video.pauseForLifecycle();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 7 comes from the account button; a successful sign-in reloads the catalogue.
        if (requestCode == 7 && resultCode == RESULT_OK) load();
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes callbacks still queued on the worker stale.
        generation++;
        // Removes the probe loop, the recording poll and any timeouts in one call.
        ui.removeCallbacksAndMessages(null);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networks);
        video.stopPlayback();
        release();
        logos.close();
        diagnostics.close();
        worker.shutdownNow();
        guide.close();
        super.onDestroy();
    }
}
