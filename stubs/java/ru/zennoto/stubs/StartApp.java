/*
 * The start: `mvn -B test -Dtest=StartApp [-Diptv.mode=direct]` starts the stand-ins, launches
 * MainActivity in Robolectric on a TV-sized screen, lets it load (in relay mode without an account, after signing in
 * through the account screen) and play the first channel to its first frame, prints the texts on
 * screen and writes a picture of the screen to target/screen.png.
 */
package ru.zennoto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import ru.zennoto.iptv.MainActivity;
import ru.zennoto.iptv.MediaIdentityActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns.start();
        TvHost.decoders();
        // -Diptv.mode=direct or relay starts in that connection mode, as if chosen on screen before.
        if (System.getProperty("iptv.mode") != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("playback-connection", 0).edit()
                    .putString("mode", System.getProperty("iptv.mode")).commit();
        }
        UsbDrive.mount(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        ListView list = find(root, ListView.class);
        TvHost.runUntil(root, 20_000, () -> list.getCount() > 0 || text(root).contains("SIGN_IN_REQUIRED"));
        // Relay mode without an account: sign in through the account screen first.
        if (list.getCount() == 0 && text(root).contains("SIGN_IN_REQUIRED")) {
            signIn(activity);
            TvHost.runUntil(root, 20_000, () -> list.getCount() > 0);
        }
        if (list.getCount() > 0) {
            list.performItemClick(null, 0, 0);
            TvHost.runUntil(root, 20_000, () -> text(root).contains("Смотрим:"));
        }
        TvHost.runUntil(root, 1_500, () -> false);
        System.out.println("---- screen ----\n" + text(root) + "----------------");
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen picture: target/screen.png");
    }

    /**
     * Signs in through the account screen that the main screen's account button opens: asks for a
     * code, opens the approval page, approves there in the viewer's place, comes back, waits until
     * the account is connected and hands the screen's result back to the main screen.
     */
    public static void signIn(Activity main) throws Exception {
        click(main.getWindow().getDecorView(), "Аккаунт");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<MediaIdentityActivity> account = Robolectric.buildActivity(MediaIdentityActivity.class, request).setup();
        View screen = account.get().getWindow().getDecorView();
        click(screen, "Подключить аккаунт");
        if (!TvHost.runUntil(screen, 10_000, () -> text(screen).contains("Подтвердите подключение")))
            throw new IllegalStateException("NO_CODE_SHOWN " + text(screen));
        click(screen, "Открыть страницу подтверждения");
        IdentityService.approve(shadowOf(account.get()).getNextStartedActivity().getDataString());
        account.pause().stop().restart().resume();
        if (!TvHost.runUntil(screen, 15_000, () -> text(screen).contains("Телевизор подключён")))
            throw new IllegalStateException("NOT_CONNECTED " + text(screen));
        click(screen, "Готово");
        shadowOf(main).receiveResult(request, shadowOf(account.get()).getResultCode(), null);
    }

    public static void click(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)) view.performClick();
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) click(((ViewGroup) view).getChildAt(index), label);
        }
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of every TextView (buttons and list rows included), one a line. */
    public static String text(View view) {
        StringBuilder output = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            output.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                output.append(text(((ViewGroup) view).getChildAt(index)));
            }
        }
        return output.toString();
    }
}
