/*
 * Tests the gauge customize screen, reached from Configuration's Gauges row after a custom block
 * is copied into the unit's config. The screen's gauge view fields are read by reflection. set()
 * drives the attribute picker and the setting dialog for each edit. The screen pages through the
 * gauges in a ring and sweeps the dial on a timer. On exit it writes the rebuilt block to the unit
 * and to a private file, both checked byte by byte.
 */
package com.velteren.setview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest {
    /** Length 16, stream tag of CAN 1281 type 1, then RPM renamed REVS with maximum 6000. */
    static final byte[] BLOCK = {16, 0x0A, 0x01, 0x05, 0x01, 0x12, 'R', 'P', 'M', 0x1B, 'R', 'E', 'V', 'S', 0x31, 0x70, 0x17};

    /**
     * The custom block sits at offset 10 of the config, so it is copied there before the app reads
     * the unit.
     */
    static CustomizeActivity open(AdapterStandIn.Unit unit) {
        System.arraycopy(BLOCK, 0, unit.config, 10, BLOCK.length);
        ConfigActivity config = new AppRun(unit).open(0, "Configuration", ConfigActivity.class);
        ConfigActivityTest.tap(config, 3);
        return AppRun.next(config, CustomizeActivity.class);
    }

    static Object shown(CustomizeActivity screen, String field) {
        // The gauge view's fields are private, so the test reads them by reflection and compares
        // boxed values.
        return ReflectionHelpers.getField(screen.findViewById(R.id.gauge), field);
    }

    static String text(CustomizeActivity screen, int id) {
        return ((Button) screen.findViewById(id)).getText().toString();
    }

    /** Picks an attribute and sets it as typed. */
    static void set(CustomizeActivity screen, int attribute, String value) {
        screen.findViewById(R.id.btn_attr).performClick();
        // The attribute list's positions are 0 name, 1 units, 2 decimals, 3 minimum and 4 maximum,
        // as the assertions below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(attribute);
        screen.findViewById(R.id.btn_setting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
    }

    @Test
    public void appliesEditsSavesAndWritesTheCustomBlock() throws Exception {
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 13, ConfigActivityTest.memory());
        CustomizeActivity screen = open(unit);
        assertEquals("SPEED", shown(screen, "legend"));
        // SPEED is shown first; one step right reaches the renamed RPM gauge, whose maximum 6000
        // came from the block.
        screen.findViewById(R.id.btn_right).performClick();
        assertEquals("REVS", shown(screen, "legend"));
        assertEquals(6000f, shown(screen, "max"));
        set(screen, 4, "7000");
        assertEquals("7000", text(screen, R.id.btn_setting));
        assertEquals(7000f, shown(screen, "max"));
        set(screen, 0, "ENGINE");
        assertEquals("ENGINE", shown(screen, "legend"));
        set(screen, 1, "R/MIN");
        assertEquals("R/MIN", shown(screen, "units"));
        assertEquals("Units", text(screen, R.id.btn_attr));

        // Paging runs in a ring both ways: after TEMP comes SPEED again, and left from SPEED is
        // TEMP.
        screen.findViewById(R.id.btn_right).performClick();
        assertEquals("FUEL", shown(screen, "legend"));
        screen.findViewById(R.id.btn_right).performClick();
        assertEquals("TEMP", shown(screen, "legend"));
        screen.findViewById(R.id.btn_right).performClick();
        assertEquals("SPEED", shown(screen, "legend"));
        screen.findViewById(R.id.btn_left).performClick();
        assertEquals("TEMP", shown(screen, "legend"));
        screen.findViewById(R.id.btn_right).performClick();
        set(screen, 2, "5");                                // past the divide's 1 digit
        // With a divide of 10, only one decimal fits, so a request for 5 is capped at 1.
        assertEquals("1", text(screen, R.id.btn_setting));
        set(screen, 3, "10");
        assertEquals("10.0", text(screen, R.id.btn_setting));
        // The minimum is kept raw: 10.0 typed with one decimal and a divide of 10 is stored as
        // 100.
        assertEquals(100f, shown(screen, "min"));        // raw, shown divided by 10

        // The dial sweeps up from the minimum, 96 steps a leg.
        Thread.sleep(300);
        AppRun.idle(0);
        float value = (float) shown(screen, "value");
        assertTrue(value > 10f && value <= 240f);

        screen.findViewById(R.id.btn_exit).performClick();
        AppRun.idle(0);
        // The first byte, 44, counts the bytes after it. REVS's maximum 7000 is 0x1B58, written
        // low first as 0x58, 0x1B, and SPEED carries its new minimum 100 and decimals 1.
        byte[] block = {44, 0x0A, 0x01, 0x05, 0x01,
                0x14, 'S', 'P', 'E', 'E', 'D', 0x28, 100, 0x38, 1,
                0x12, 'R', 'P', 'M', 0x1D, 'E', 'N', 'G', 'I', 'N', 'E', 0x24, 'R', '/', 'M', 'I', 'N', 0x31, 0x58, 0x1B,
                0x13, 'F', 'U', 'E', 'L', 0x13, 'T', 'E', 'M', 'P'};
        assertArrayEquals(block, Arrays.copyOfRange(unit.config, 10, 10 + block.length));
        // The same bytes go to the private file gauge_dash as to the unit.
        try (FileInputStream saved = screen.openFileInput("gauge_dash")) {
            assertArrayEquals(block, saved.readAllBytes());
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLostReadIsAskedAgainTyposChangeNothingAndTheSweepEndsWithTheScreen() throws Exception {
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 13, ConfigActivityTest.memory());
        // Same setup as open(), done by hand so that lose can be set before CustomizeActivity is
        // built.
        System.arraycopy(BLOCK, 0, unit.config, 10, BLOCK.length);
        AppRun run = new AppRun(unit);
        ConfigActivity config = run.open(0, "Configuration", ConfigActivity.class);
        ConfigActivityTest.tap(config, 3);
        run.adapter.lose = 1;                               // the first read of the block is lost
        ActivityController<CustomizeActivity> controller = AppRun.start(config, CustomizeActivity.class);
        CustomizeActivity screen = controller.get();
        // 300 ms is time for the screen to ask again for the lost block, so REVS and its maximum
        // are shown.
        AppRun.idle(300);
        screen.findViewById(R.id.btn_right).performClick();
        assertEquals("REVS", shown(screen, "legend"));

        set(screen, 4, "");
        // An empty maximum leaves 6000 in place, and the fraction typed for decimals leaves 0.
        assertEquals("6000", text(screen, R.id.btn_setting));
        set(screen, 2, "1.5");
        assertEquals("0", text(screen, R.id.btn_setting));

        screen.findViewById(R.id.btn_exit).performClick();
        AppRun.idle(0);
        assertTrue(screen.isFinishing());
        // The screen is fully torn down before the dial is sampled, so the later comparison shows
        // the timer ended with it.
        controller.pause().stop().destroy();
        Thread.sleep(100);                                  // a tick already under way lands
        AppRun.idle(0);
        Object value = shown(screen, "value");
        Thread.sleep(200);
        AppRun.idle(0);
        assertEquals(value, shown(screen, "value"));        // the sweep has stopped
    }
}
