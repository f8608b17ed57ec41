package com.velteren.setview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /** Version 13; Backlight Medium (bits 9-10) beside other bits; Speed trim raw 65; Hours 1234. */
    static byte[] memory() {
        byte[] config = new byte[128];
        config[0] = 13;
        config[1] = (byte) 0x85;
        config[2] = 0x1A;
        config[3] = 0x04;
        config[4] = (byte) 0xD2;
        config[5] = 0x04;
        config[63] = 0x55;
        return config;
    }

    /**
     * Adds bytes 0 to 63 as signed values and keeps the low 8 bits, which matches the unsigned sum
     * modulo 256: two 0x80 bytes give -128 + -128 = -256, and -256 & 0xFF is 0, as 128 + 128 = 256
     * would.
     */
    static int checksum(byte[] config) {
        int sum = 0;
        for (int i = 0; i <= 63; i++) {
            sum += config[i];
        }
        return sum & 0xFF;
    }

    static String row(ConfigActivity screen, int i) {
        ListView list = screen.findViewById(R.id.list);
        return MaintActivityTest.row(list, i);
    }

    /**
     * getChildAt only reaches rows currently laid out, so i must be a visible position.
     */
    static void tap(ConfigActivity screen, int i) {
        ListView list = screen.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(i), i, i);
    }

    @Test
    public void readsEditsAndKeepsTheConfigChecksummed() {
        // The unit is kept so the test can read its config after the screen's writes.
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 13, memory());
        AppRun run = new AppRun(unit);
        ConfigActivity screen = run.open(0, "Configuration", ConfigActivity.class);
        assertEquals("Backlight|Medium", row(screen, 0));
        assertEquals("Speed trim %|2.5", row(screen, 1));
        assertEquals("Hours|1234", row(screen, 2));
        assertEquals("Gauges|>", row(screen, 3));
        // The block's checksum over bytes 0 to 63 has to be zero, and it is checked again after
        // every edit.
        assertEquals(0, checksum(unit.config));

        tap(screen, 0);
        // Item 3 of the Backlight choices is High; it changes byte 1 from 0x85 to 0x87, so the
        // other bits in that byte stay as they were.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppRun.idle(0);
        assertEquals((byte) 0x87, unit.config[1]);
        assertEquals("Backlight|High", row(screen, 0));
        assertEquals(0, checksum(unit.config));

        tap(screen, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText number = dialog.findViewById(R.id.editNumber);
        assertEquals("2.5", number.getText().toString());
        number.setText("7.5");
        // The arrows step by 0.1: 7.5 goes up to 7.6, and two steps down end at 7.4, the value
        // sent on OK.
        dialog.findViewById(R.id.up_btn).performClick();
        assertEquals("7.6", number.getText().toString());
        dialog.findViewById(R.id.down_btn).performClick();
        dialog.findViewById(R.id.down_btn).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
        assertEquals(0x2A, unit.config[2]);                 // raw 7.4 * 10 + 40 = 114
        assertEquals(0x07, unit.config[3]);
        assertEquals("Speed trim %|7.4", row(screen, 1));
        assertEquals(0, checksum(unit.config));
    }

    @Test
    public void aNegativeRawValueOrAReadOnlyEntrySendsNothing() {
        AppRun run = new AppRun(new AdapterStandIn.Unit(291, 100123, 4097, 13, memory()));
        ConfigActivity screen = run.open(0, "Configuration", ConfigActivity.class);
        // Frames sent while the screen loads are taken as the baseline, so only what the edits
        // send is counted.
        int sent = run.adapter.written.size();

        tap(screen, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editNumber)).setText("-4.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
        assertEquals(sent, run.adapter.written.size());

        tap(screen, 2);
        // Hours takes no edit: tapping it opens no new dialog, so the latest dialog is still the
        // Speed trim one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(sent, run.adapter.written.size());
    }

    @Test
    public void aClearedNumberFieldIsLeftAsItIs() {
        AppRun run = new AppRun(new AdapterStandIn.Unit(291, 100123, 4097, 13, memory()));
        ConfigActivity screen = run.open(0, "Configuration", ConfigActivity.class);
        int sent = run.adapter.written.size();
        tap(screen, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText number = dialog.findViewById(R.id.editNumber);
        // An empty field stays empty through both arrows, and OK neither sends a frame nor changes
        // the row.
        number.setText("");
        dialog.findViewById(R.id.up_btn).performClick();
        dialog.findViewById(R.id.down_btn).performClick();
        assertEquals("", number.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(0);
        assertEquals(sent, run.adapter.written.size());
        assertEquals("Speed trim %|2.5", row(screen, 1));
    }

    @Test
    public void aLostReadIsAskedAgainUntilTheScreenIsGone() {
        AppRun run = new AppRun(new AdapterStandIn.Unit(291, 100123, 4097, 13, memory()));
        ActivityController<ConfigActivity> controller = run.launch(0, "Configuration", ConfigActivity.class);
        ConfigActivity screen = controller.get();
        tap(screen, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        run.adapter.lose = 1;                               // the read after the write is lost
        // 300 ms gives the screen time to notice the lost read and ask again, after which the row
        // shows High.
        AppRun.idle(300);
        assertEquals("Backlight|High", row(screen, 0));

        tap(screen, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run.adapter.lose = 100;                             // the unit no longer hears
        AppRun.idle(300);
        screen.findViewById(R.id.btn_exit).performClick();
        // The screen is taken through its full teardown, after which a further second of looper
        // time must send no frame.
        controller.pause().stop().destroy();
        int sent = run.adapter.written.size();
        AppRun.idle(1000);
        assertEquals(sent, run.adapter.written.size());
    }
}
