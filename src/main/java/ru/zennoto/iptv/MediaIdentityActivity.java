/*
 * Shows a TV pairing screen that links the device to a YETI³ account by device code, and lets the
 * user sign out remotely or drop the local login. Every user action and every onStart takes a new
 * generation token, runs its network call on the single worker thread, and posts the result back
 * to the main thread only if the token is still current and the screen is visible. Pairing goes
 * begin, showPair, then a schedule chain that polls until the code is approved, fails or is
 * superseded. onStop invalidates all in-flight work and cancels the client, unless the user
 * deliberately left for the browser.
 */
package ru.zennoto.iptv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TV account pairing screen. Polling stops as soon as the activity leaves
 * the foreground.
 */
public final class MediaIdentityActivity extends Activity {

    /**
     * Main-thread handler for result posts and poll delays; onStop and openBrowser clear every
     * callback on it at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so session calls such as begin, poll, forget and revoke never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Incremented by each new action and by onStop. A task compares its captured value to this, so
     * results of superseded work are silently dropped.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Written on the worker thread and read on the main thread, hence volatile; stays null until
     * the first session lookup completes.
     */
    private volatile MediaIdentityClient client;
    /**
     * Read by worker tasks to skip network calls once the activity is stopped.
     */
    private volatile boolean visible;
    /**
     * True only when an explicit user action handed the verification page to
     * the browser. In that case the pending pair is kept alive in onStop.
     */
    private boolean browserHandoff;

    private TextView status;
    private TextView code;
    private TextView help;
    private ProgressBar progress;
    private Button sign;
    private Button browser;
    private Button revoke;
    private Button forget;
    private Button done;
    /**
     * The pair whose code is on screen; openBrowser refuses to act unless the client still reports
     * this same instance.
     */
    private MediaIdentityClient.Pair pending;

    /**
     * Converts dp to pixels with the current density, e.g. 24 at density 2.0 gives 48.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFFEDF8FF);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private Button action(String text, Runnable runnable) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFFEDF8FF);
        button.setTextSize(17);
        button.setMinHeight(dp(54));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0x70465868);
        surface.setCornerRadius(dp(14));
        surface.setStroke(dp(1), 0xBBEEFAFF);
        button.setBackground(surface);
        // Focus feedback for remote navigation: a focused button grows slightly and goes fully
        // opaque, an unfocused one dims to 0.8 alpha.
        button.setOnFocusChangeListener((view, focused) -> view.animate()
                .alpha(focused ? 1f : 0.8f)
                .scaleX(focused ? 1.015f : 1f)
                .scaleY(focused ? 1.015f : 1f)
                .setDuration(180)
                .start());
        button.setOnClickListener(view -> runnable.run());
        return button;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the pairing code out of screenshots and screen capture.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        MediaViewerAuth.attach(this);
        MediaIdentitySession.attach(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(new IceBackdrop(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(36), dp(24), dp(36), dp(24));
        scroll.addView(root);

        // getIdentifier returns 0 when no drawable has that name, so the logo is simply omitted.
        int banner = getResources().getIdentifier("banner", "drawable", getPackageName());
        if (banner != 0) {
            ImageView logo = new ImageView(this);
            logo.setImageResource(banner);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setContentDescription("YETI³ IPTV");
            root.addView(logo, new LinearLayout.LayoutParams(dp(220), dp(64)));
        }
        TextView title = label("Аккаунт YETI³ IPTV", 28);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        root.addView(label("Подключите телевизор к своему аккаунту. Приложение IPTV не получает и не сохраняет ваш пароль.", 17));

        status = label("Проверяем сохранённую сессию…", 19);
        root.addView(status);
        code = label("", 38);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        code.setTextIsSelectable(false);
        root.addView(code);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar counts seconds, so a 300-second pairing window fills it; showPair and schedule
        // set it to the seconds left.
        progress.setMax(300);
        progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(8)));
        help = label("", 16);
        root.addView(help);

        sign = action("Подключить аккаунт", this::begin);
        root.addView(sign);
        browser = action("Открыть страницу подтверждения", this::openBrowser);
        browser.setEnabled(false);
        root.addView(browser);
        revoke = action("Выйти из аккаунта · отозвать этот ТВ", this::revoke);
        root.addView(revoke);
        forget = action("Удалить вход только на этом ТВ", this::forget);
        root.addView(forget);
        done = action("Готово · вернуться к IPTV", this::finishPairing);
        root.addView(done);

        setContentView(scroll);
        sign.requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        browserHandoff = false;
        // Reset on every start, so a browser handoff protects the pair only through the single
        // stop that follows it.
        long token = generation.incrementAndGet();
        worker.execute(() -> {
            if (!visible || generation.get() != token) return;
            try {
                MediaIdentityClient current = MediaIdentitySession.get();
                client = current;
                // A pair still held by the client, e.g. after returning from the browser, resumes
                // polling instead of starting over.
                MediaIdentityClient.Pair resumed = current.currentPair();
                String state = current.status();
                post(token, () -> {
                    if (resumed != null) {
                        showPair(resumed);
                        schedule(token, resumed);
                    } else {
                        pending = null;
                        showState(state);
                    }
                });
            } catch (IOException error) {
                post(token, () -> error(error));
            }
        });
    }

    private void begin() {
        long token = generation.incrementAndGet();
        // Stops whatever the client was doing for an older pair before asking for a new code.
        if (client != null) client.cancel();
        pending = null;
        browser.setEnabled(false);
        sign.setEnabled(false);
        code.setText("");
        help.setText("");
        progress.setVisibility(View.GONE);
        status.setText("Получаем код подключения…");
        // sign is disabled just above, so focus moves to an enabled button for the remote.
        done.requestFocus();
        worker.execute(() -> {
            if (!visible || generation.get() != token) return;
            try {
                MediaIdentityClient current = MediaIdentitySession.get();
                client = current;
                MediaIdentityClient.Pair next = current.begin();
                post(token, () -> {
                    showPair(next);
                    schedule(token, next);
                    browser.requestFocus();
                });
            } catch (IOException error) {
                post(token, () -> error(error));
            }
        });
    }

    private void showPair(MediaIdentityClient.Pair next) {
        pending = next;
        sign.setEnabled(false);
        browser.setEnabled(true);
        forget.setEnabled(false);
        revoke.setEnabled(false);
        // Needs a user code of at least five characters; e.g. "ABCDE1234" is shown as "ABCDE ·
        // 1234".
        code.setText(next.userCode.substring(0, 5) + " · " + next.userCode.substring(5));
        status.setText("Подтвердите подключение телевизора");
        help.setText("Откройте подтверждение в браузере и войдите в свой аккаунт YETI³. "
                + "Затем вернитесь в IPTV. Пароль приложение не получает.");
        progress.setVisibility(View.VISIBLE);
        // Remaining time in whole seconds, e.g. a deadline 120500 ms ahead gives 120; a past
        // deadline gives 0.
        progress.setProgress((int) Math.max(0, (next.deadline - SystemClock.elapsedRealtime()) / 1000));
    }

    private void openBrowser() {
        MediaIdentityClient.Pair current = pending;
        // Compares by reference, so a pair replaced or dropped in the client counts as expired.
        if (current == null || client == null || client.currentPair() != current) {
            error(new MediaIdentityClient.Failure("PAIR_EXPIRED"));
            return;
        }
        try {
            String uri = MediaIdentityClient.verificationUri(
                    current.verificationUri, current.userCode);
            // Invalidates the running poll chain and clears queued callbacks before leaving;
            // polling resumes through onStart when the user comes back.
            generation.incrementAndGet();
            ui.removeCallbacksAndMessages(null);
            // From here the user is intentionally outside the app. Keep the
            // pending verification rather than cancelling it in onStop.
            browserHandoff = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missingBrowser) {
            browserHandoff = false;
            // No browser: start a fresh token and restart polling here, since the bumped
            // generation above ended the old chain.
            long token = generation.incrementAndGet();
            help.setText("На телевизоре нет браузера. Откройте на своём устройстве адрес подтверждения: "
                    + current.verificationUri);
            schedule(token, current);
        } catch (IOException invalidUri) {
            browserHandoff = false;
            // Ends the poll chain, which would otherwise cover the error with its countdown.
            generation.incrementAndGet();
            error(invalidUri);
        }
    }

    /**
     * Each round waits pollDelay (at least 1 ms), polls on the worker, and on a "not yet" result
     * updates the countdown and reschedules itself with the same token. A new action, onStop or a
     * failure ends the chain.
     */
    private void schedule(long token, MediaIdentityClient.Pair current) {
        if (!visible || generation.get() != token) return;
        long delay = Math.max(1, client.pollDelay(current));
        ui.postDelayed(() -> {
            // Checked again after the delay and once more on the worker, because the token or
            // visibility can change at each hop.
            if (!visible || generation.get() != token) return;
            worker.execute(() -> {
                if (!visible || generation.get() != token) return;
                try {
                    boolean approved = client.poll(current);
                    post(token, () -> {
                        if (approved) {
                            pending = null;
                            setResult(RESULT_OK);
                            code.setText("");
                            progress.setVisibility(View.GONE);
                            showState("connected");
                            done.requestFocus();
                        } else {
                            // Same seconds-left calculation as showPair, so the bar and the status
                            // text stay in step.
                            long seconds = Math.max(
                                    0, (current.deadline - SystemClock.elapsedRealtime()) / 1000);
                            progress.setProgress((int) seconds);
                            status.setText("Ожидаем подтверждения · " + seconds + " с");
                            schedule(token, current);
                        }
                    });
                } catch (IOException error) {
                    post(token, () -> error(error));
                }
            });
        }, delay);
    }

    /**
     * Clears only the login stored on this TV; the result is reported as signed out without
     * contacting the server to revoke.
     */
    private void forget() {
        pending = null;
        browser.setEnabled(false);
        long token = generation.incrementAndGet();
        if (client != null) client.cancel();
        sign.setEnabled(false);
        status.setText("Удаляем сохранённый вход на этом ТВ…");
        worker.execute(() -> {
            if (!visible || generation.get() != token) return;
            try {
                MediaIdentitySession.get().forget();
                post(token, () -> {
                    setResult(RESULT_OK);
                    showState("signed_out");
                });
            } catch (IOException error) {
                post(token, () -> error(error));
            }
        });
    }

    private void revoke() {
        pending = null;
        browser.setEnabled(false);
        long token = generation.incrementAndGet();
        if (client != null) client.cancel();
        // Set before the call too, so the caller sees a changed account state even if revocation
        // then fails.
        setResult(RESULT_OK);
        sign.setEnabled(false);
        revoke.setEnabled(false);
        status.setText("Отзываем сессию этого телевизора…");
        worker.execute(() -> {
            if (!visible || generation.get() != token) return;
            try {
                MediaIdentitySession.get().revoke();
                post(token, () -> {
                    setResult(RESULT_OK);
                    showState("signed_out");
                });
            } catch (IOException error) {
                // Passes revoking=true so any failure here is reported as an unconfirmed
                // revocation that can be retried.
                post(token, () -> error(error, true));
            }
        });
    }

    /**
     * Maps a session state string to the buttons and text. "revoke_pending" blocks a new pairing
     * but allows revoke and forget. "connected" and "expired" allow both. "unknown" allows only
     * forget. Any other value shows the plain not-connected screen.
     */
    private void showState(String state) {
        if ("connected".equals(state)) setResult(RESULT_OK);
        progress.setVisibility(View.GONE);
        code.setText("");
        browser.setEnabled(false);
        boolean revoking = "revoke_pending".equals(state);
        sign.setEnabled(!revoking);
        boolean hasLocalPair = "connected".equals(state) || "expired".equals(state);
        forget.setEnabled(hasLocalPair || revoking || "unknown".equals(state));
        revoke.setEnabled(hasLocalPair || revoking);
        status.setText(revoking ? "Отзыв пока не подтверждён. Повторите действие."
                : "connected".equals(state) ? "Телевизор подключён к аккаунту"
                : "expired".equals(state) ? "Срок сессии истёк"
                : "unknown".equals(state) ? "Подтвердите подключение заново"
                : "Телевизор не подключён к аккаунту");
        help.setText("Вход в аккаунт не меняет выбранный способ получения эфира. "
                + "Избранное и история остаются на телевизоре.");
    }

    private void error(IOException failure) {
        error(failure, false);
    }

    /**
     * Failure codes select the message; any other IOException becomes CONNECTION_ERROR and gets
     * the generic "service unavailable" text. A code starting with REVOCATION_ forces the
     * revocation layout even when revoking is false.
     */
    private void error(IOException failure, boolean revoking) {
        progress.setVisibility(View.GONE);
        code.setText("");
        browser.setEnabled(false);
        sign.setEnabled(true);
        // This local String shadows the code TextView field, so the field is cleared above, before
        // this declaration.
        String code = (failure instanceof MediaIdentityClient.Failure)
                ? ((MediaIdentityClient.Failure) failure).code : "CONNECTION_ERROR";
        boolean unresolvedRevocation = revoking || code.startsWith("REVOCATION_");
        status.setText(unresolvedRevocation ? "Отзыв пока не подтверждён. Повторите действие."
                : "PAIR_EXPIRED".equals(code) ? "Время подключения истекло"
                : "CLOCK_CHANGED".equals(code) ? "Проверьте дату и время телевизора"
                : "REGISTRATION_REQUIRED".equals(code) ? "Вход для этой версии приложения ещё не включён"
                : code.contains("UNKNOWN") ? "Ответ не получен. Подключите аккаунт заново"
                : "Сервис входа пока недоступен. Попробуйте позже.");
        help.setText(unresolvedRevocation
                ? "Удаление входа только на ТВ не подтверждает отзыв на сервере. "
                + "Повторить отзыв можно, когда восстановится соединение."
                : "Текущий способ получения эфира, избранное и история сохранены.");
        // Pairing stays disabled while a revocation is unresolved, and focus goes to retrying it.
        if (unresolvedRevocation) {
            // Keep the remote focus on an enabled action.
            sign.setEnabled(false);
            revoke.setEnabled(true);
            forget.setEnabled(true);
            revoke.requestFocus();
        } else {
            sign.requestFocus();
        }
    }

    /**
     * Runs the update on the main thread only if the same token is still current and the activity
     * is visible and not finishing. Otherwise the late result is discarded.
     */
    private void post(long token, Runnable update) {
        ui.post(() -> {
            if (!visible || isFinishing() || generation.get() != token) return;
            update.run();
        });
    }

    /**
     * Cancels any pending pair even after a browser handoff, so leaving with Done never leaves a
     * code waiting on the client.
     */
    private void finishPairing() {
        browserHandoff = false;
        pending = null;
        if (client != null) client.cancel();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leave through the same cleanup as Done.
        finishPairing();
    }

    @Override
    protected void onStop() {
        visible = false;
        // Any task or callback still running for an older token now finds it stale.
        generation.incrementAndGet();
        // A browser handoff keeps the pending code while this activity is stopped.
        if (!browserHandoff && client != null) {
            client.cancel();
            pending = null;
        }
        ui.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels only on a real finish, not on a configuration-change recreate; shutdownNow then
        // interrupts any call still running on the worker.
        if (isFinishing() && client != null) client.cancel();
        worker.shutdownNow();
        super.onDestroy();
    }
}
