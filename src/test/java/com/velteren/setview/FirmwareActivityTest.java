/*
 * Drives the firmware update screen end to end against AdapterStandIn, whose units record every
 * flashed byte and config write. The tests check the screen's texts, the bytes that land in flash
 * from 2048, and the end address and sum written into config. firstFrames halts an update partway,
 * once the progress bar first moves, so a test can abort it or make the link drop a write at that
 * point. Other cases change the static LaunchActivity.xml before the screen opens, to move the
 * config checksum or to point at a damaged image.
 */
package com.velteren.setview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FirmwareActivityTest {
    /**
     * Casts the found view to TextView, so the id must name one.
     */
    static String text(FirmwareActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void sendsTheUnscrambledImageThenVersionAndChecksums() {
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 5, ConfigActivityTest.memory());
        AppRun run = new AppRun(unit);
        FirmwareActivity screen = run.open(0, "Firmware", FirmwareActivity.class);
        assertEquals("Update complete", text(screen, R.id.firm_title));
        assertEquals("Completed : GAUGE - Gauge app v2.3", text(screen, R.id.textView));
        assertEquals("Exit", text(screen, R.id.firm_btn));
        ProgressBar progress = screen.findViewById(R.id.progressBar);
        // Progress at its maximum means the screen took every frame as acknowledged.
        assertEquals(progress.getMax(), progress.getProgress());

        // The image body as built: (i * 7 + 3) bytes with the swap pair 3, 5 at file offset 512.
        byte[] body = new byte[1282];
        int sum = 0;
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7 + 3);
        }
        body[496] = 3;
        body[497] = 5;
        // Each byte adds one more than its value, wrapped to a byte before summing, so 0x03 adds 4
        // but 0xFF adds 0; only the low 16 bits of the int sum are compared below.
        for (byte b : body) {
            sum += ((b & 0xFF) + 1) & 0xFF;
        }
        // The body must sit in flash starting at 2048, the address the boot frames set before the
        // data frames arrive.
        assertArrayEquals(body, Arrays.copyOfRange(unit.flash, 2048, 2048 + body.length));
        assertEquals(13, unit.config[0]);
        int end = 2048 + body.length;
        // Config bytes 6 to 9 hold the image end and then the sum, each low byte first: end is
        // 2048 + 1282 = 3330 = 0x0D02, so bytes 6 and 7 read 0x02, 0x0D.
        assertArrayEquals(new byte[] {(byte) end, (byte) (end >> 8), (byte) sum, (byte) (sum >> 8)},
                Arrays.copyOfRange(unit.config, 6, 10));
        // After the update, config must still pass the checksum that ConfigActivityTest computes.
        assertEquals(0, ConfigActivityTest.checksum(unit.config));

        // Exit closes the screen, and the maintenance list then shows the unit's new version.
        screen.findViewById(R.id.firm_btn).performClick();
        assertTrue(screen.isFinishing());
        ListView list = (ListView) run.maint.findViewById(R.id.list);
        assertTrue(MaintActivityTest.row(list, 0).endsWith("version 2.3"));
    }

    /** Opens the unit's Firmware screen and runs the update through its first 32 frames. */
    static FirmwareActivity firstFrames(AppRun run) {
        // Picks menu item 0, Firmware, from the unit's menu, then builds the screen from the
        // intent the maintenance screen started.
        PopupMenu menu = run.tapUnit(0);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        FirmwareActivity screen = Robolectric.buildActivity(FirmwareActivity.class,
                shadowOf(run.maint).getNextStartedActivity()).create().start().resume().get();
        ProgressBar progress = screen.findViewById(R.id.progressBar);
        // Runs queued main-looper tasks one at a time, so the update halts the moment progress
        // first moves and the rest of the image is still unsent.
        while (progress.getProgress() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return screen;
    }

    @Test
    public void abortAWrongSelectReplyOrAFailedWriteFailsTheUpdate() {
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 5, ConfigActivityTest.memory());
        AppRun run = new AppRun(unit);
        FirmwareActivity screen = firstFrames(run);
        // Mid-update, the button reads Abort.
        assertEquals("Abort", text(screen, R.id.firm_btn));
        assertEquals("GAUGE - Gauge app version 2.3", text(screen, R.id.textView));
        screen.findViewById(R.id.firm_btn).performClick();
        AppRun.idle(0);
        assertEquals("Update failed", text(screen, R.id.firm_title));
        assertEquals("Exit", text(screen, R.id.firm_btn));
        // The last body byte would be (1281 * 7 + 3) & 0xFF = 10, so a 0 at 2048 + 1281 shows the
        // abort came before it was written.
        assertEquals(0, unit.flash[2048 + 1281]);

        run.adapter.units.clear();                          // the unit no longer answers select
        // With no unit left on the adapter, select goes unanswered and the screen waits on Abort.
        FirmwareActivity again = run.open(0, "Firmware", FirmwareActivity.class);
        assertEquals("Abort", text(again, R.id.firm_btn));
        // A standard frame (0x08 has no 0x80 extended bit) with 8 data bytes arrives where select
        // expects the unit's extended PID frame, and the screen fails on it.
        run.adapter.send(new byte[] {1, 0x08, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        AppRun.idle(0);
        assertEquals("Update failed", text(again, R.id.firm_title));

        // The unit is put back so a fresh update can reach its first frames.
        run.adapter.units.add(unit);
        FirmwareActivity third = firstFrames(run);
        run.adapter.lose = 1;                               // a frame the link fails to send
        // The lost write reaches the app as GATT_FAILURE and no unit sees it, which fails the
        // update.
        AppRun.idle(0);
        assertEquals("Update failed", text(third, R.id.firm_title));
        assertEquals("Exit", text(third, R.id.firm_btn));
    }

    @Test
    public void aConfigChecksumAheadOfItsBytesIsKept() {
        // Widened to 256 bytes so addresses 0x85 to 0x8C exist; they get 0x10 to 0x17.
        byte[] config = Arrays.copyOf(ConfigActivityTest.memory(), 256);
        for (int i = 0; i < 8; i++) {
            config[0x85 + i] = (byte) (0x10 + i);
        }
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 5, config);
        AppRun run = new AppRun(unit);
        // Set on the shared parsed XML after AppRun is built and before the screen opens: the
        // checksum byte sits at 0x85 and covers the 3 bytes after it.
        LaunchActivity.xml.listOfLRUs.get(0).config_checksum_address = 0x85;
        LaunchActivity.xml.listOfLRUs.get(0).config_checksum_offset = 3;
        FirmwareActivity screen = run.open(0, "Firmware", FirmwareActivity.class);
        assertEquals("Update complete", text(screen, R.id.firm_title));
        // 0x11 + 0x12 + 0x13 = 0x36, so the checksum byte must become 0xCA to bring the total to 0
        // mod 256.
        assertEquals(0, (unit.config[0x85] + 0x11 + 0x12 + 0x13) & 0xFF);
        // The covered bytes and the rest of the run are left as they were.
        assertArrayEquals(new byte[] {0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17}, Arrays.copyOfRange(unit.config, 0x86, 0x8D));
    }

    @Test
    public void anImageWithAWrongWordSumIsNotSent() throws Exception {
        AdapterStandIn.Unit unit = new AdapterStandIn.Unit(291, 100123, 4097, 5, ConfigActivityTest.memory());
        AppRun run = new AppRun(unit);
        // Builds a copy of gauge.bin with one changed byte, packs it as an asset in an extra
        // archive under target, and adds that archive to the app's assets by reflection.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        byte[] image;
        try (InputStream in = assets.open("gauge.bin")) {
            image = in.readAllBytes();
        }
        image[700]++;                                       // one byte of the body changed
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("target/bad.ap_"))) {
            zip.putNextEntry(new ZipEntry("assets/bad.bin"));
            zip.write(image);
        }
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, "target/bad.ap_"));
        LaunchActivity.xml.listOfLRUs.get(0).firmware = "bad.bin";  // each start reads lru.xml anew
        // Counts writes made after AppRun's own, so an unchanged count proves the screen sent
        // nothing, not even a select.
        int sent = run.adapter.written.size();
        FirmwareActivity screen = run.open(0, "Firmware", FirmwareActivity.class);
        assertEquals("Update failed", text(screen, R.id.firm_title));
        assertEquals("Exit", text(screen, R.id.firm_btn));
        assertEquals(sent, run.adapter.written.size());
        // Flash stays all zero.
        assertArrayEquals(new byte[0x10000], unit.flash);
    }
}
