/*
 * Builds the maintenance list from AdapterStandIn units and checks each row's texts, the menu each
 * unit gets, and the commands the screen writes on start and exit. A second test checks which boot
 * replies the screen takes as units. A row is read as its TextViews' texts joined by "|".
 */
package com.velteren.setview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaintActivityTest {
    /**
     * Every child of the row must be a TextView, or the cast throws.
     */
    static String row(ListView list, int i) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
        String text = "";
        for (int v = 0; v < row.getChildCount(); v++) {
            text += (v == 0 ? "" : "|") + ((TextView) row.getChildAt(v)).getText();
        }
        return text;
    }

    @Test
    public void listsTheUnitsWithTheirMenusAndExitRestarts() {
        AppRun run = new AppRun(new AdapterStandIn.Unit(291, 100123, 4097, 13, new byte[128]),
                new AdapterStandIn.Unit(77, 2044, 8, 4, new byte[64]));
        ListView list = (ListView) run.maint.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("GAUGE|Gauge app|S/N: 100123|version 2.3", row(list, 0));
        assertEquals("IO MODULE|Io app|S/N: 2044|version 1.4", row(list, 1));
        // The first write is {2, 1}, which the adapter answers with each unit's PID.
        assertArrayEquals(new byte[] {2, 1}, run.adapter.written.get(0));

        // Only unit 0 gets Firmware and Configuration in its menu.
        assertEquals(Arrays.asList("Firmware", "Configuration", "Diagnostics"), AppRun.titles(run.tapUnit(0)));
        assertEquals(Arrays.asList("Diagnostics"), AppRun.titles(run.tapUnit(1)));

        run.maint.findViewById(R.id.btn_exit).performClick();
        // Exit writes {2, 2} last, then closes the screen.
        assertArrayEquals(new byte[] {2, 2}, run.adapter.written.get(run.adapter.written.size() - 1));
        assertTrue(run.maint.isFinishing());
    }

    @Test
    public void bootRepliesThatAreNoPidOrComeLateAddNoUnit() {
        // No units, so only the frames sent here can add a row.
        AppRun run = new AppRun();
        // PID for model 77, serial 5: its id is 77 | 5 << 11 = 10317.
        byte[] pid = new AdapterStandIn.Unit(77, 5, 8, 4, null).pid();
        // 14 bytes, one short of a PID.
        run.adapter.send(Arrays.copyOfRange(pid, 1, 15));               // short
        byte[] notFirst = pid.clone();
        notFirst[0] = 2;
        run.adapter.send(notFirst);
        byte[] standard = pid.clone();
        // 0x08 clears the extended bit 0x80 that a PID has.
        standard[1] = 0x08;
        run.adapter.send(standard);
        run.adapter.send(new AdapterStandIn.Unit(5, 6, 7, 0, null).pid());  // not described
        run.adapter.send(new AdapterStandIn.Unit(77, 6, 4097, 0, null).pid());  // another unit's app
        byte[] longer = new byte[20];
        // The 15-byte PID sits at bytes 5 to 19, after five zeros; this is the only frame listed.
        System.arraycopy(new AdapterStandIn.Unit(77, 6, 8, 4, null).pid(), 0, longer, 5, 15);
        run.adapter.send(longer);                                       // its last 15 bytes count
        AppRun.idle(0);
        ListView list = (ListView) run.maint.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The row comes from the 20-byte frame: serial 6.
        assertEquals("IO MODULE|Io app|S/N: 6|version 1.4", row(list, 0));

        AppRun.idle(1700);                                              // the boot window is over
        // The same serial-5 PID was never listed, so arriving late is alone what keeps it out.
        run.adapter.send(pid);
        AppRun.idle(0);
        assertEquals(1, list.getAdapter().getCount());
    }
}
