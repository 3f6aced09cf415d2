/*
 * Robolectric tests that check the torch widget only through what a device can observe: the
 * "torch_widget" level (0 to 3) and "torch_light" flag in system settings, the broadcasts whose
 * actions start with the torch prefix, the latest toast, and the drawable each placed instance
 * shows. Each test first seeds settings and then calls place, because button reads the view the
 * manager holds for an id. The tap and send helpers idle the main looper so any queued work has
 * run before anything is checked. torchBroadcasts drains what it reads, so each call sees only
 * broadcasts sent after the previous call.
 */
package com.sec.samsung.torchwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RemoteViews;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the widget as a home screen and the device do: places it, taps it, sends it its
 * broadcasts, and reads the settings, the torch broadcasts, the toast and each instance's image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchWidgetTest.HomeScreen.class)
public class TorchWidgetTest {

    /**
     * The home screen's part that Robolectric lacks: views pushed to the provider's component
     * reach every placed instance of it.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * Routing the component-wide update through getAppWidgetIds hands the same views to every
         * id placed for that provider, which is why shown can expect all instances to agree.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    private ShadowAppWidgetManager home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Kept as the shadow so the tests can create instances and read their views directly.
        home = shadowOf(AppWidgetManager.getInstance(app));
        // Like a home screen that redraws, say after the phone turns, each instance shows only the
        // views it last got.
        home.setAlwaysRecreateViewsDuringUpdate(true);
    }

    private void store(String name, int value) {
        Settings.System.putInt(app.getContentResolver(), name, value);
    }

    /**
     * Returns -1 when the setting was never written, which lets a test tell "never stored" apart
     * from a stored 0.
     */
    private int stored(String name) {
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    private int[] place(int count) {
        int[] ids = home.createWidgets(TorchWidget.class, R.layout.torch_widget, count);
        // Idling lets the placement update finish; clearing afterwards keeps its broadcasts out of
        // every later torchBroadcasts result.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearBroadcastIntents();
        return ids;
    }

    private ImageView button(int id) {
        // Looked up again on every call, because views are recreated on each update and an earlier
        // reference would go stale.
        return home.getViewFor(id).findViewById(R.id.widget_onoff);
    }

    private void tap(int id) {
        button(id).performClick();
        // Without idling, the assertions could run before the work the click queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The torch actions broadcast since the last call, in order. */
    private List<String> torchBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.sec.samsung.torchwidget.torch_")) {
                // Strips the package prefix, so "com.sec.samsung.torchwidget.torch_on_2" is
                // recorded as "torch_on_2".
                actions.add(intent.getAction().substring("com.sec.samsung.torchwidget.".length()));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    /** The drawable that every placed instance shows, 0 for none; fails if they differ. */
    private int shown(int... ids) {
        // Needs at least one id; an empty call fails on ids[0].
        int image = image(ids[0]);
        for (int id : ids) {
            assertEquals("instance " + id, image, image(id));
        }
        return image;
    }

    private int image(int id) {
        // Zero stands for "no image set"; otherwise this is the resource the drawable was created
        // from.
        return button(id).getDrawable() == null ? 0
                : shadowOf(button(id).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placedInstancesShowTheStoredLevelAndCarryTheTap() {
        store("torch_widget", 2);
        // The stored level 2 must appear on both new instances, and a tap on either one advances
        // it to 3.
        int[] ids = place(2);
        assertEquals(R.drawable.torch_on_2, shown(ids));

        tap(ids[1]);
        assertEquals(3, stored("torch_widget"));
    }

    @Test
    public void eachTapStepsThroughTheLevelsOnEveryInstance() {
        int[] ids = place(2);
        assertEquals(R.drawable.torch_off, shown(ids));

        int[] images = {R.drawable.torch_on_1, R.drawable.torch_on_2, R.drawable.torch_on_3};
        for (int level = 1; level <= 3; level++) {
            // level % 2 alternates the tapped instance (1 taps ids[1], 2 taps ids[0], 3 taps
            // ids[1]), so every step checks that a tap on one instance redraws both.
            tap(ids[level % 2]);
            assertEquals(level, stored("torch_widget"));
            assertEquals(List.of("torch_on_" + level), torchBroadcasts());
            assertEquals(images[level - 1], shown(ids));
            // Still -1, so widget taps never write "torch_light".
            assertEquals(-1, stored("torch_light"));
        }

        // A fourth tap wraps from level 3 back to 0 and broadcasts torch_off.
        tap(ids[0]);
        assertEquals(0, stored("torch_widget"));
        assertEquals(List.of("torch_off"), torchBroadcasts());
        assertEquals(R.drawable.torch_off, shown(ids));
    }

    @Test
    public void aTapIsRefusedWhileTheTorchIsOnFromSettings() {
        // With "torch_light" at 1, a tap must only raise the toast; the level, the flag, the
        // broadcasts and the image all stay as they were.
        store("torch_light", 1);
        store("torch_widget", 1);
        int[] ids = place(2);

        tap(ids[0]);
        assertEquals(app.getString(R.string.disable_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored("torch_widget"));
        assertEquals(1, stored("torch_light"));
        assertEquals(List.of(), torchBroadcasts());
        assertEquals(R.drawable.torch_on_1, shown(ids));
    }

    @Test
    public void settingsOnTurnsTheTorchOnAndShowsOff() {
        store("torch_widget", 2);
        int[] ids = place(2);

        send(new Intent("com.sec.samsung.torchwidget.settings_on"));
        assertEquals(1, stored("torch_light"));
        assertEquals(0, stored("torch_widget"));
        // The settings-on broadcast carries the level stored before the reset, here 2, even though
        // the level is then cleared to 0.
        assertEquals(List.of("torch_on_2"), torchBroadcasts());
        assertEquals(R.drawable.torch_off, shown(ids));

        tap(ids[1]);
        assertEquals(app.getString(R.string.disable_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOffTurnsTheTorchOff() {
        store("torch_light", 1);
        store("torch_widget", 3);
        int[] ids = place(2);

        send(new Intent("com.sec.samsung.torchwidget.settings_off"));
        assertEquals(0, stored("torch_light"));
        assertEquals(0, stored("torch_widget"));
        assertEquals(List.of("torch_off"), torchBroadcasts());
        assertEquals(R.drawable.torch_off, shown(ids));

        tap(ids[1]);
        // After the reset a tap starts again from 0, so the level becomes 1.
        assertEquals(1, stored("torch_widget"));
    }

    @Test
    public void widgetOffDeletionAndBootResetTheTorch() {
        int[] ids = place(2);
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, TorchWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]);
        // The three resets share one body; each pass first recreates the same lit state.
        for (Intent intent : List.of(new Intent("com.sec.samsung.torchwidget.widget_off"),
                deleted, new Intent(Intent.ACTION_BOOT_COMPLETED))) {
            // A tap first shows a level, so the reset has to redraw the off image.
            tap(ids[0]);
            store("torch_light", 1);
            store("torch_widget", 3);
            // Drains the tap's broadcast, so only the reset's broadcast is checked below.
            torchBroadcasts();
            send(intent);
            // Passing the action as the message names which reset failed.
            assertEquals(intent.getAction(), 0, stored("torch_light"));
            assertEquals(intent.getAction(), 0, stored("torch_widget"));
            assertEquals(intent.getAction(), List.of("torch_off"), torchBroadcasts());
            assertEquals(intent.getAction(), R.drawable.torch_off, shown(ids));
            tap(ids[1]);
            assertEquals(intent.getAction(), 1, stored("torch_widget"));
        }
    }

    @Test
    public void aLevelOutOfRangeSendsNothingAndSetsNoImage() {
        // Seven lies outside 0 to 3, so the tap must leave it unchanged, send nothing and leave
        // both instances without an image.
        store("torch_widget", 7);
        int[] ids = place(2);

        tap(ids[0]);
        assertEquals(7, stored("torch_widget"));
        assertEquals(List.of(), torchBroadcasts());
        assertEquals(0, shown(ids));
    }
}
