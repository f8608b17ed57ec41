/*
 * Runs the launch screen with AdapterStandIn advertising the UART service. It checks that the
 * screen links to the adapter and enables the maintenance button only once every requested
 * permission is granted.
 */
package com.velteren.setview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test
    public void linksOnlyOnceThePermissionsAreGiven() {
        // Clears the LocalBroadcastManager singleton so this test gets a new one for its own
        // application, not one left in the static field by an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registers the advertising device with the shadowed Bluetooth adapter before the screen
        // starts scanning.
        new AdapterStandIn(RuntimeEnvironment.getApplication());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppRun.idle(0);
        // The screen asks for three permissions at start.
        String[] asked = shadowOf(launch).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        TextView status = launch.findViewById(R.id.status);
        assertEquals("Searching for the adapter…", status.getText().toString());

        int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
        // One denial among the three is enough to keep the screen unlinked.
        launch.onRequestPermissionsResult(1, asked, new int[] {g, d, g});
        AppRun.idle(0);
        assertEquals("Bluetooth permission denied", status.getText().toString());
        assertFalse(launch.findViewById(R.id.btn_maint).isEnabled());

        // Answering again with all granted links the adapter.
        launch.onRequestPermissionsResult(1, asked, new int[] {g, g, g});
        AppRun.idle(0);
        assertEquals("Adapter connected", status.getText().toString());
        assertTrue(launch.findViewById(R.id.btn_maint).isEnabled());
    }
}
