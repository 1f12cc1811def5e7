/*
 * Stand-in for the parts of a TV box that Robolectric lacks, so a test can play media to its first
 * rendered frame: an H.264 decoder (Robolectric's fake MediaCodec, which hands each input buffer
 * through as one output buffer), a real Surface for every SurfaceView under a view (Robolectric's
 * holder never reports one by itself), a loop that lets Robolectric's frozen clock run, and the
 * system's part for services, which Robolectric only records as started.
 */
package ru.zennoto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

public final class TvHost {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;

    private TvHost() {}

    /** Registers the H.264 decoder; Robolectric clears it again after each test. */
    public static void decoders() {
        int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain,
                CodecProfileLevel.AVCProfileHigh};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel42;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.decoder").setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(AVC, 1920, 1080))
                        .setProfileLevels(levels)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("host.avc.decoder",
                new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17, (in, out) -> out.put(in)));
    }

    /** Callbacks that already heard of their Surface. */
    private static final Set<SurfaceHolder.Callback> served = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Gives every SurfaceView under root a fresh Surface: each holder callback not served yet hears
     * created and changed with a holder that returns that Surface.
     */
    private static void surfaces(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) surfaces(group.getChildAt(i));
        }
        if (!(root instanceof SurfaceView)) return;
        FakeSurfaceHolder fake = shadowOf((SurfaceView) root).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            if (!served.add(callback)) continue;
            Surface surface = new Surface(new SurfaceTexture(0));
            SurfaceHolder holder = new FakeSurfaceHolder() {
                @Override public Surface getSurface() { return surface; }
            };
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888,
                    Math.max(1, root.getWidth()), Math.max(1, root.getHeight()));
        }
    }

    /** The service of each class the app started, so a later request reaches that same service. */
    private static final Map<String, Service> services = new HashMap<>();

    /**
     * Hands each service the app started its intent through onStartCommand, creating the service
     * first when it does not run (yet, or any more since it stopped itself).
     */
    private static void services() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null;) {
            // Robolectric lists bound services too; only the app's own are started here.
            if (!application.getPackageName().equals(intent.getComponent().getPackageName())) continue;
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null || service.getApplication() != application || shadowOf(service).isStoppedBySelf()) {
                Class<? extends Service> type = ReflectionHelpers.loadClass(application.getClassLoader(), name)
                        .asSubclass(Service.class);
                services.put(name, service = Robolectric.buildService(type, intent).create().get());
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Serves surfaces to the players under root (when not null), starts the services the app
     * started and lets the main looper and
     * Robolectric's clock run at the pace of real time, in steps of a few
     * ms, so live streams served by the real clock stay in step, until done holds or timeoutMs of
     * real time has passed.
     */
    public static boolean runUntil(View root, long timeoutMs, BooleanSupplier done) {
        long start = System.nanoTime();
        long ran = 0;
        while (!done.getAsBoolean()) {
            long real = (System.nanoTime() - start) / 1_000_000L;
            if (real > timeoutMs) return false;
            if (root != null) surfaces(root);
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, real - ran)));
            ran = Math.max(ran + 1, real);
            try {
                Thread.sleep(2);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
