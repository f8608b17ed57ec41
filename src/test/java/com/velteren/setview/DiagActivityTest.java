package com.velteren.setview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagActivityTest {
    static Button test(DiagActivity screen, int row) {
        // Reaches a row's button through getChildAt, so row is a position among the views laid out
        // now, not an adapter index.
        return (Button) ((ListView) screen.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.test_button);
    }

    static String row(ListView list, int i) {
        View row = list.getChildAt(i);
        return ((TextView) row.findViewById(R.id.test_name)).getText() + ": " + ((TextView) row.findViewById(R.id.test_desc)).getText();
    }

    static byte[] last(List<byte[]> written) {
        return written.get(written.size() - 1);
    }

    static int color(Button button) {
        // Valid only while the button shows a result colour; its plain background is not a
        // ColorDrawable.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    @Test
    public void runsTestsShowingOnOffAndFail() {
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 13, new byte[128]).diag(1600, 4);
        // The states stored under keys 1 to 3 are what rows 0, 1 and 2 report below.
        unit.testStates.put(1, 0x82);
        unit.testStates.put(2, 0x81);
        unit.testStates.put(3, 0x80);
        AppRun run = new AppRun(unit);
        DiagActivity screen = run.open(0, "Diagnostics", DiagActivity.class);
        ListView list = screen.findViewById(R.id.list);
        assertEquals("Backlight: All lamps on", row(list, 0));
        assertEquals("Light sensor: Reads the ambient light", row(list, 2));
        assertEquals("Test", test(screen, 2).getText().toString());
        Drawable plain = test(screen, 0).getBackground();
        Drawable plain1 = test(screen, 1).getBackground();

        test(screen, 0).performClick();
        AppRun.idle(0);
        // The frame's last byte names the test: row 0 starts test 1, and 0 in that byte stops a
        // running test.
        assertArrayEquals(new byte[] {1, 2, 0x40, 0x07, 4, 1}, last(run.adapter.written));
        assertEquals("On", test(screen, 0).getText().toString());
        assertEquals(Color.BLUE, color(test(screen, 0)));

        test(screen, 2).performClick();                     // another test: the first is put back
        assertEquals("Test", test(screen, 0).getText().toString());
        // Starting another test restores the previous button's text and the very drawable it
        // started with.
        assertSame(plain, test(screen, 0).getBackground());
        AppRun.idle(200);
        assertEquals("Testing", test(screen, 2).getText().toString());
        // 200 ms shows Testing, and the result appears once 500 ms have passed, here as Fail in
        // red.
        AppRun.idle(400);                                   // Fail shows after 500 ms
        assertEquals("Fail", test(screen, 2).getText().toString());
        assertEquals(Color.RED, color(test(screen, 2)));

        test(screen, 1).performClick();
        AppRun.idle(100);
        assertEquals("Off", test(screen, 1).getText().toString());
        // Off leaves the button's plain background, unlike On and Fail.
        assertSame(plain1, test(screen, 1).getBackground());

        test(screen, 1).performClick();                     // the running test again ends it
        assertArrayEquals(new byte[] {1, 2, 0x40, 0x07, 4, 0}, last(run.adapter.written));
        AppRun.idle(300);
        assertEquals("Test", test(screen, 1).getText().toString());

        screen.findViewById(R.id.btn_exit).performClick();
        // Exiting first sends the stop frame, then 200 ms later a further frame before the screen
        // finishes.
        assertArrayEquals(new byte[] {1, 1, 0x40, 0x07, 0}, last(run.adapter.written));
        AppRun.idle(200);
        assertArrayEquals(new byte[] {1, (byte) 0x80, 0x00, 0x0F, 0, 0}, last(run.adapter.written));
        assertTrue(screen.isFinishing());
    }

    static int count(List<byte[]> written, byte[] frame) {
        int n = 0;
        for (byte[] w : written) {
            if (Arrays.equals(frame, w)) n++;
        }
        return n;
    }

    @Test
    public void startsTheUnitOnceAndAStoppedTestLeavesTheListReady() {
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 13, new byte[128]).diag(1600, 4);
        unit.testStates.put(1, 0x82);
        AppRun run = new AppRun(unit);
        DiagActivity screen = run.open(0, "Diagnostics", DiagActivity.class);
        // The frame written on opening must appear exactly once among all the frames sent.
        assertEquals(1, count(run.adapter.written, new byte[] {1, (byte) 0x81, 0x00, 0x0F, 0, 0, 0}));

        test(screen, 0).performClick();
        AppRun.idle(100);
        // A test stopped before its 500 ms result must leave no pending result to spoil the next
        // one.
        test(screen, 0).performClick();                     // stopped inside its 500 ms
        AppRun.idle(600);
        test(screen, 1).performClick();
        // Row 1 starts test 2, and the button shows Testing at once.
        assertArrayEquals(new byte[] {1, 2, 0x40, 0x07, 4, 2}, last(run.adapter.written));
        assertEquals("Testing", test(screen, 1).getText().toString());
    }

    @Test
    public void aRowScrolledIntoViewShowsItsOwnTest() {
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 13, new byte[128]).diag(1600, 4);
        unit.testStates.put(1, 0x82);
        AppRun run = new AppRun(unit);
        // The extra diagnostics are added after the app has read the LRU list but before the
        // screen opens, so the list is long enough to scroll.
        for (int cmd = 4; cmd < 40; cmd++) {
            XmlReader.Diag diag = LaunchActivity.xml.new Diag();
            diag.cmd = cmd;
            diag.name = "Output " + cmd;
            diag.desc = "";
            LaunchActivity.xml.listOfLRUs.get(0).listOfDiags.add(diag);
        }
        DiagActivity screen = run.open(0, "Diagnostics", DiagActivity.class);
        test(screen, 0).performClick();
        AppRun.idle(100);
        assertEquals("On", test(screen, 0).getText().toString());
        ListView list = screen.findViewById(R.id.list);
        // Ten scrolls of 50 pixels push the first rows off screen, so their views are reused for
        // rows further down.
        for (int i = 0; i < 10; i++) {                      // the first rows are reused below
            list.scrollListBy(50);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each visible row, reused or not, must show the plain Test state, so row 0's On state
            // does not follow its view.
            assertEquals(row(list, i), "Test", test(screen, i).getText().toString());
            assertFalse(row(list, i), test(screen, i).getBackground() instanceof ColorDrawable);
        }
    }
}
