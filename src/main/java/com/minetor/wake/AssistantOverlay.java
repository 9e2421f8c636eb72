/*
 * Shows a floating, non-focusable card in a system overlay window, in one of three layouts: a
 * listening prompt, a status message or a scrollable list of commands. Public show and hide calls
 * may come from any thread. Each one goes through submit, which stamps it with a revision number
 * and posts it to the main thread, where only the newest request still runs. showCard builds the
 * card or updates it in place, attach adds it to the window manager and removeCard takes it away,
 * while card, statusText and cardMode record what is on screen. Card buttons call back into the
 * same public methods, and close rejects every later request.
 */
package com.minetor.wake;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Non-focusable assistant guidance overlay. */
public final class AssistantOverlay implements AutoCloseable {
    private static final String TAG = "WeltOverlay";
    private static final int TEXT = Color.rgb(244, 247, 251);
    private static final int MUTED = Color.rgb(194, 207, 220);
    private static final int ACCENT = Color.rgb(118, 225, 202);

    private final Context context;
    private final WindowManager windows;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Lock guarding closed and revision; it is also held while a posted update runs, so close
     * cannot run in the middle of a card change.
     */
    private final Object requests = new Object();
    private final Runnable onCancel;
    private final Runnable onHelp;

    private View card;
    private TextView statusText;
    private boolean closed;
    /**
     * Incremented by every submit and by close; a posted update runs only if its stamp still
     * equals this value, so a burst of calls collapses to the last one.
     */
    private long revision;
    /**
     * Layout currently shown: 0 status, 1 listening, 2 help, -1 none; showCard compares it to
     * choose between changing the text in place and rebuilding the card.
     */
    private int cardMode = -1;

    public AssistantOverlay(Context appContext, Runnable onCancel, Runnable onHelp) {
        if (appContext == null) throw new IllegalArgumentException("Context is required");
        // The application context is kept rather than the caller's context; the caller's context
        // is used only if getApplicationContext returns null.
        Context application = appContext.getApplicationContext();
        context = application != null ? application : appContext;
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.onCancel = onCancel;
        this.onHelp = onHelp;
    }

    /**
     * Returns false instead of throwing when the context is null or the permission check itself
     * fails.
     */
    public static boolean canShow(Context appContext) {
        if (appContext == null) return false;
        try {
            return Settings.canDrawOverlays(appContext);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    public boolean hasPermission() {
        return canShow(context);
    }

    public void showListening() {
        showListening("");
    }

    public void showListening(String heard) {
        // Null or whitespace-only text becomes empty, which shows the plain listening prompt; any
        // other text is shown with the recognized-text prefix.
        final String value = clean(heard);
        submit(new Runnable() {
            public void run() {
                showCard(false, true, value.length() == 0 ? "Слушаю…" : "Распознано: " + value);
            }
        });
    }

    public void showStatus(String message) {
        final String value = clean(message);
        submit(new Runnable() {
            public void run() {
                showCard(false, false, value);
            }
        });
    }

    public void showHelp() {
        submit(new Runnable() {
            public void run() {
                showCard(true, false, "");
            }
        });
    }

    public void hide() {
        submit(new Runnable() {
            public void run() {
                removeCard();
            }
        });
    }

    @Override
    public void close() {
        synchronized (requests) {
            if (closed) return;
            closed = true;
            revision++;
            main.post(new Runnable() {
                public void run() {
                    removeCard();
                }
            });
        }
    }

    /**
     * Example: showStatus and then hide, called quickly, get revisions 5 and 6; when the first
     * posted runnable runs, revision is already 6, so it returns and only hide takes effect. Calls
     * after close are ignored.
     */
    private void submit(final Runnable update) {
        synchronized (requests) {
            if (closed) return;
            final long request = ++revision;
            main.post(new Runnable() {
                public void run() {
                    synchronized (requests) {
                        if (closed || request != revision) return;
                        update.run();
                    }
                }
            });
        }
    }

    /**
     * Runs only on the main thread, through submit. Without a window manager or overlay
     * permission, any existing card is removed instead of being shown.
     */
    private void showCard(boolean help, boolean listening, String status) {
        if (windows == null || !hasPermission()) {
            removeCard();
            return;
        }
        int mode = help ? 2 : (listening ? 1 : 0);
        // In the same layout only the status text is replaced, so the window is not removed and
        // added again. An empty status shows the ready text. The help layout has no statusText, so
        // a repeated help request changes nothing.
        if (card != null && cardMode == mode) {
            if (statusText != null) {
                String value = status.length() == 0 ? "Готово" : status;
                if (!value.contentEquals(statusText.getText())) statusText.setText(value);
            }
            return;
        }
        removeCard();
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            windows.getDefaultDisplay().getRealMetrics(metrics);
            // The card starts at least 86dp from the top and at least 16dp below the status bar,
            // and leaves 250dp free below it. Example at density 1 with a 1080px-tall screen and a
            // 24px status bar: top is 86 and maxHeight is 744. The clamp to 1 keeps the height
            // positive on a very short screen.
            int top = Math.max(dp(86), statusBarHeight() + dp(16));
            int maxHeight = Math.max(1, metrics.heightPixels - top - dp(250));
            // The width is the screen width minus a 16dp margin on each side, capped at 900dp.
            int width = Math.max(1, Math.min(dp(900), metrics.widthPixels - dp(32)));

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(24), dp(20), dp(24), dp(16));
            layout.setBackground(background(Color.argb(242, 17, 27, 39), ACCENT, 18));
            layout.setElevation(dp(12));
            // Clickable so that taps on empty parts of the card are handled by the card itself;
            // not focusable, in line with the window flag that leaves input focus with other
            // windows.
            layout.setClickable(true);
            layout.setFocusable(false);

            addText(layout, help ? CommandHelp.TITLE
                    : (listening ? CommandHelp.LISTENING_TITLE : "Эй Вельт"), 24, TEXT, true, 0, 12);

            if (help) {
                ScrollView scroll = new ScrollView(context);
                scroll.setFillViewport(false);
                scroll.setVerticalScrollBarEnabled(true);
                LinearLayout list = new LinearLayout(context);
                list.setOrientation(LinearLayout.VERTICAL);
                list.setPadding(0, 0, dp(10), 0);
                // Section titles are drawn in the accent colour when the section is available and
                // muted when it is not; each example is shown in quotation marks.
                for (CommandHelp.Section section : CommandHelp.sections()) {
                    addText(list, section.title, 21, section.available ? ACCENT : MUTED,
                            true, 9, 6);
                    addText(list, section.description, 18, MUTED, false, 0, 7);
                    for (String example : section.examples()) {
                        addText(list, "«" + example + "»", 20, TEXT, false, 0, 7);
                    }
                }
                scroll.addView(list, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Zero height with weight 1 makes the scroll view take only the height left over
                // by the heading, footer and buttons inside the fixed window height.
                layout.addView(scroll, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                addText(layout, CommandHelp.FOOTER, 18, MUTED,
                        false, 12, 10);
                LinearLayout actions = actions(layout);
                button(actions, "Закрыть", false, new Runnable() {
                    public void run() {
                        hide();
                    }
                });
                // The help window is 55% of the screen height, capped by maxHeight, however long
                // the list is.
                attach(layout, width, Math.min((int) (metrics.heightPixels * 0.55f), maxHeight), top);
                cardMode = mode;
            } else {
                if (listening) {
                    addText(layout, CommandHelp.LISTENING_HINT, 18,
                            MUTED, false, 0, 14);
                }
                statusText = addText(layout, status.length() == 0 ? "Готово" : status, 20,
                        listening ? ACCENT : TEXT, false, 0, 12);
                // Fixed at three lines with an ellipsis at the end, so the card keeps its height
                // when the text is replaced in place.
                statusText.setLines(3);
                statusText.setEllipsize(TextUtils.TruncateAt.END);
                if (!listening) {
                    addText(layout, CommandHelp.FOOTER, 18, MUTED,
                            false, 0, 12);
                }
                LinearLayout actions = actions(layout);
                // Switches to the help card through the normal queued path and then tells the
                // owner; an exception thrown by the owner is logged in notifyListener.
                button(actions, "Справка", false, new Runnable() {
                    public void run() {
                        showHelp();
                        notifyListener(onHelp);
                    }
                });
                button(actions, "Отмена", true, new Runnable() {
                    public void run() {
                        hide();
                        notifyListener(onCancel);
                    }
                });

                // Measuring with the exact width and an at-most height gives the content height,
                // so the window fits the card instead of always using maxHeight.
                layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
                attach(layout, width, Math.min(layout.getMeasuredHeight(), maxHeight), top);
                cardMode = mode;
            }
        } catch (RuntimeException failure) {
            Log.w(TAG, "Overlay unavailable", failure);
            removeCard();
        }
    }

    private void attach(View view, int width, int height, int top) {
        // The window type depends on whether the platform is SDK 26 or newer. Not-focusable leaves
        // keyboard and focus with the app underneath, and not-touch-modal lets touches outside the
        // card reach the windows below it.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = top;
        params.setTitle("Эй Вельт");
        // card is set before addView, so if addView throws, the catch in showCard calls
        // removeCard, which clears the fields and logs the failed removal.
        card = view;
        windows.addView(view, params);
    }

    /**
     * The fields are cleared first so the next showCard always rebuilds the card; a failed removal
     * is logged rather than thrown.
     */
    private void removeCard() {
        View view = card;
        card = null;
        statusText = null;
        cardMode = -1;
        if (view != null && windows != null) {
            try {
                windows.removeViewImmediate(view);
            } catch (RuntimeException missing) {
                Log.w(TAG, "Overlay already detached", missing);
            }
        }
    }

    private LinearLayout actions(LinearLayout parent) {
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // Buttons line up on the right edge of the card.
        actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        parent.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return actions;
    }

    private void button(LinearLayout parent, String label, boolean leftMargin, final Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(18);
        button.setTextColor(TEXT);
        button.setAllCaps(false);
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(20), dp(8), dp(20), dp(8));
        button.setBackground(background(Color.rgb(39, 58, 76), Color.rgb(72, 96, 116), 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(54));
        // Used for the second button, to leave a gap between the two.
        if (leftMargin) params.leftMargin = dp(12);
        parent.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A click is ignored after close or when the card's view is no longer attached,
                // for example a tap racing with removal; the action runs after the lock is
                // released.
                synchronized (requests) {
                    if (closed || !view.isAttachedToWindow()) return;
                }
                action.run();
            }
        });
    }

    private TextView addText(LinearLayout parent, String value, int size, int color,
                             boolean bold, int topDp, int bottomDp) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        // Adds 3dp of extra spacing between lines on top of the normal line height.
        text.setLineSpacing(dp(3), 1f);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.setPadding(0, dp(topDp), 0, dp(bottomDp));
        parent.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    private GradientDrawable background(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int statusBarHeight() {
        // Looks up the platform dimension named status_bar_height; returns 0 when that identifier
        // does not exist.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /**
     * Converts dp to pixels with rounding; for example, 16dp at density 1.5 gives 24 px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A null callback is skipped, and a runtime exception from the callback is logged so a button
     * click does not crash the overlay.
     */
    private static void notifyListener(Runnable callback) {
        if (callback == null) return;
        try {
            callback.run();
        } catch (RuntimeException failure) {
            Log.e(TAG, "Overlay listener failed", failure);
        }
    }
}
