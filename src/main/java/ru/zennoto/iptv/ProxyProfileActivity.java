/*
 * Lets the user pick an encrypted proxy profile file, checks it off the UI thread, then unlocks
 * and stores it with a password. Picking a file (request 41) reads at most 8 MiB into pending once
 * it parses as JSON. The import button then hands pending and a copy of the password to
 * ProxyProfileImport.save on the single worker thread. The busy flag and button states keep one
 * job running at a time. The pending bytes and the password chars are zero-filled once used, and
 * pending is also wiped when the activity is destroyed.
 */
package ru.zennoto.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ProxyProfileActivity extends Activity {
    /**
     * A single thread runs file reads and imports one after another, so an import never overlaps a
     * read that replaces pending.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView state;
    private Button open;
    private Button unlock;
    private EditText password;
    /**
     * Raw bytes of the last picked file. They are set on the worker thread, cleared only after a
     * successful import, and zero-filled before being replaced or on destroy; unlock stays
     * disabled while this is null.
     */
    private byte[] pending;
    private boolean busy;

    /**
     * Converts dp to pixels, rounding to the nearest; for example 12 dp at density 2.0 gives 24
     * px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Builds a full-width 56 dp rounded button, appends it to root with a 14 dp top gap, and runs
     * action on click; buttons appear on screen in the order this is called.
     */
    private Button button(LinearLayout root, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xfff4fbff);
        GradientDrawable card = new GradientDrawable();
        card.setColor(0x80243c51);
        card.setCornerRadius(dp(12));
        card.setStroke(dp(1), 0x88ffffff);
        button.setBackground(card);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        layout.topMargin = dp(14);
        root.addView(button, layout);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps this password screen out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(new IceBackdrop(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(48), dp(32), dp(48), dp(32));
        scroll.addView(root);
        setContentView(scroll);
        TextView title = new TextView(this);
        title.setText("YETI³ IPTV · защищённый маршрут");
        title.setTextColor(0xfff4fbff);
        title.setTextSize(25);
        root.addView(title);
        state = new TextView(this);
        state.setText(KzProxy.configured(this)
                ? "Профиль сохранён. Международные версии ТНТ используют маршрут Казахстана."
                : "Импортируйте защищённый профиль IPTV. Обычный ТНТ и ТНТ4 используют прямой маршрут.");
        state.setTextColor(0xffd7eafa);
        state.setTextSize(17);
        root.addView(state);
        open = button(root, "Выбрать защищённый профиль", () -> {
            // Ignored while a read or import runs, so a second pick cannot start in the middle of
            // a job.
            if (busy) return;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 41);
        });
        password = new EditText(this);
        password.setHint("Пароль файла профиля");
        password.setTextColor(0xfff4fbff);
        password.setHintTextColor(0xffb6cadb);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // With state saving off, the typed password is not written into the saved instance state.
        password.setSaveEnabled(false);
        password.setSingleLine();
        password.setMinHeight(dp(56));
        root.addView(password);
        unlock = button(root, "Импортировать", this::unlock);
        // Stays disabled until a file has been read; busy(false) then enables it only when pending
        // is set.
        unlock.setEnabled(false);
        button(root, "Назад", this::finish);
        open.requestFocus();
    }

    /**
     * The one place that sets busy and the control states together; unlock needs both an idle
     * state and a pending file.
     */
    private void busy(boolean value) {
        busy = value;
        open.setEnabled(!value);
        unlock.setEnabled(!value && pending != null);
        password.setEnabled(!value);
    }

    private void message(String text) {
        // Callbacks posted from the worker may arrive after the activity is closing, and then no
        // view is touched.
        if (isFinishing() || isDestroyed()) return;
        busy(false);
        state.setText(text);
    }

    private void unlock() {
        if (busy || pending == null) return;
        // Copies the password into a char array and clears the field, so only this array holds it
        // and it can be zero-filled afterwards.
        char[] secret = new char[password.length()];
        password.getText().getChars(0, password.length(), secret, 0);
        password.setText("");
        // Captures the array this job will decrypt and then wipe.
        byte[] source = pending;
        busy(true);
        state.setText("Открываем защищённый профиль…");
        worker.execute(() -> {
            try {
                // If the user has already left, the throw lands in the catch below, and message()
                // then drops the text because the activity is finishing.
                if (isFinishing() || isDestroyed()) throw new IOException("CANCELED");
                ProxyProfileImport.save(this, source, secret);
                // The file bytes are wiped and pending cleared only after a successful save, so a
                // wrong password keeps the file for another try with unlock enabled again.
                Arrays.fill(source, (byte) 0);
                pending = null;
                runOnUiThread(() -> {
                    message("Профиль сохранён. Маршрут проверяется при открытии международного канала.");
                    // RESULT_OK tells the calling activity that a new profile was stored.
                    setResult(RESULT_OK);
                });
            } catch (Exception error) {
                runOnUiThread(() -> message("Не удалось открыть профиль. Проверьте пароль и профиль IPTV для Казахстана. Предыдущие настройки сохранены."));
            } finally {
                // Runs after success and after failure alike, so the password copy never outlives
                // the job.
                Arrays.fill(secret, '\0');
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker started with request code 41 is handled; a canceled pick leaves the
        // screen unchanged.
        if (requestCode != 41 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri selected = data.getData();
        busy(true);
        worker.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(selected)) {
                if (input == null) throw new IOException();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] temp = new byte[4096]; int read;
                while ((read = input.read(temp)) != -1) {
                    // Stops as soon as the total would pass 8 MiB (8,388,608 bytes), so an
                    // oversized file fails before being fully buffered.
                    if (out.size() + read > 8 * 1024 * 1024) throw new IOException();
                    out.write(temp, 0, read);
                }
                byte[] bytes = out.toByteArray();
                // Parses only to reject non-JSON early; the result is discarded, and decryption
                // waits for unlock.
                new JSONObject(new String(bytes, "UTF-8"));
                // Wipes the bytes of a previously picked file before replacing them.
                if (pending != null) Arrays.fill(pending, (byte) 0);
                pending = bytes;
                runOnUiThread(() -> {
                    message("Введите пароль защищённого файла.");
                    password.requestFocus();
                });
            } catch (Exception error) {
                // Any failure here (no stream, too large, not JSON) leaves the earlier pending
                // file, if any, in place.
                runOnUiThread(() -> message("Файл недоступен. Предыдущий профиль сохранён."));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running job, and ProxyProfileImport.save checks that interrupt
        // before storing anything.
        worker.shutdownNow();
        if (pending != null) Arrays.fill(pending, (byte) 0);
        super.onDestroy();
    }
}
