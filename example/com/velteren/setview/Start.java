package com.velteren.setview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: Android's part under Robolectric. It starts LaunchActivity as the launcher
 * would, with the adapter stand-in holding two units, follows the app to the maintenance screen,
 * prints what that screen lists and saves a picture of it in target/maintenance.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these up front makes every permission check in LaunchActivity.onCreate pass, so
        // it calls connect() at once instead of requesting and waiting for a result.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        new AdapterStandIn(app,
                new AdapterStandIn.Unit(291, 100123, 4097, 13, new byte[128]),
                new AdapterStandIn.Unit(77, 2044, 8, 4, new byte[64]));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // Runs what the main looper has queued, such as the link broadcasts, so the status text
        // printed next reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Launch: " + ((TextView) launch.findViewById(R.id.status)).getText());
        launch.findViewById(R.id.btn_maint).performClick();
        // The click only records the intent it started; the maintenance screen exists once it is
        // built from that intent.
        Activity maint = Robolectric.buildActivity(MaintActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = maint.findViewById(R.id.list);
        System.out.println("Maintenance: " + list.getAdapter().getCount() + " units");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, and every child of that
            // row is read as a TextView.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder();
            for (int v = 0; v < row.getChildCount(); v++) {
                line.append(v == 0 ? "  " : " | ").append(((TextView) row.getChildAt(v)).getText());
            }
            System.out.println(line);
        }

        View screen = maint.getWindow().getDecorView();
        // The decor view has its laid-out size after setup(), and that size fixes the bitmap's
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The stream is closed by try-with-resources, and the target directory must already exist
        // or opening it throws.
        try (FileOutputStream out = new FileOutputStream("target/maintenance.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/maintenance.png");
    }
}
