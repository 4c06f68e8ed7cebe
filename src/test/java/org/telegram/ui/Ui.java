/*
 * Test support: starts the app, waits for the network and main threads, and finds views by text.
 */
package org.telegram.ui;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

final class Ui {

    static LaunchActivity launch() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> LaunchActivity.getLastFragment() instanceof DialogsActivity
                && LaunchActivity.getLastFragment().getMessagesController().dialogsLoaded);
        return activity;
    }

    /** Runs the main looper until the condition holds (the server answers on another thread). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignore) {
            }
        }
    }

    static void settle() {
        for (int i = 0; i < 20; i++) {
            waitFor(() -> true);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /** The shown TextView whose text contains the given text, or null. */
    static TextView find(View view, String text) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view of the given class. */
    static <T extends View> T first(View view, Class<T> type) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with the given content description. */
    static View described(View root, String description) {
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        root.findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.isEmpty() ? null : views.get(0);
    }

    /** Types a text into the chat's field and taps send. */
    static void send(String text) {
        first(screen(), android.widget.EditText.class).setText(text);
        described(screen(), "Send").performClick();
        waitFor(() -> true);
    }

    /** The row of a list that shows the text, once the host has drawn a frame (a list lays out changed rows there). */
    static View row(String text) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        View view = find(screen(), text);
        while (view != null && !(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        assertTrue("no row with " + text, view != null);
        return view;
    }

    /** Taps the item with the text in the dialog on screen. */
    static void tapInDialog(String text) {
        View menu = openOverlayMenu(screen());
        find(menu != null ? menu : org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        if (menu != null) {
            frames(menu);
        }
        waitFor(() -> true);
    }

    /** The display's frames for a view until it leaves the screen (a second at most); the host draws none. */
    static void frames(View view) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60 && view.isAttachedToWindow(); i++) {
            view.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    /** The action bar's overlay menu open on screen, or null. */
    static View openOverlayMenu(View view) {
        if (view instanceof org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay) {
            return ((org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay) view).isOpened() ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = openOverlayMenu(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the item with the text from the chat list's menu. */
    static void openMenu(String text) {
        first(LaunchActivity.getLastFragment().getActionBar(), org.telegram.ui.ActionBar.ActionBarMenu.class).getChildAt(0).performClick();
        tapInDialog(text);
    }

    /** Taps the button of the dialog on screen that reads exactly the text (a title may read the same). */
    static void tapButton(String text) {
        tapButton(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Taps the clickable view under root that reads exactly the text. */
    static void tapButton(View root, String text) {
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(text) && view.hasOnClickListeners()) {
                view.performClick();
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static View screen() {
        return LaunchActivity.getLastFragment().getParentActivity().getWindow().getDecorView();
    }

    /** Taps the list row that shows the text. */
    static void tapRow(String text) {
        touch(row(text), false);
    }

    static void longPressRow(String text) {
        touch(row(text), true);
    }

    /** A finger on the middle of a list row: a tap, or held for a long press. */
    private static void touch(View row, boolean hold) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }
}
