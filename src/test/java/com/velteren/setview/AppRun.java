package com.velteren.setview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app from its start on the adapter stand-in, as the README's example does. */
class AppRun {
    final AdapterStandIn adapter;
    final MaintActivity maint;

    AppRun(AdapterStandIn.Unit... units) {
        // The broadcast manager is a singleton that outlives each test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = new AdapterStandIn(app, units);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle(0);
        launch.findViewById(R.id.btn_maint).performClick();
        maint = next(launch, MaintActivity.class);
    }

    /** Runs the main looper for ms milliseconds, or what is due now for 0. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen that from started, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** The same, with the screen's lifecycle for a test to drive on. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return screen;
    }

    /** Taps a unit of the maintenance list and returns its menu. */
    PopupMenu tapUnit(int unit) {
        ListView list = maint.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(unit), unit, unit);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static List<String> titles(PopupMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            titles.add(menu.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Picks a unit's menu entry and returns the screen it opens. */
    <T extends Activity> T open(int unit, String entry, Class<T> type) {
        return launch(unit, entry, type).get();
    }

    <T extends Activity> ActivityController<T> launch(int unit, String entry, Class<T> type) {
        PopupMenu menu = tapUnit(unit);
        MenuItem item = menu.getMenu().getItem(titles(menu).indexOf(entry));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        return start(maint, type);
    }
}
