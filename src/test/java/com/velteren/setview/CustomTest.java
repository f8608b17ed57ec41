/*
 * Tests the Custom block codec with no screen involved. One test fills byteList with two streams
 * and finds the one for CAN 0x501, type 1. It then applies that stream's entries to three gauges
 * and checks which fields change. The other tests build streams with AddValue and AddString and
 * check the bytes, and that a stream read back still lines up after an empty string.
 */
package com.velteren.setview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTest {
    /**
     * Every gauge starts with the same baseline, so a field that keeps it shows the stream did not
     * touch it.
     */
    static XmlReader.Gauge gauge(String name) {
        XmlReader.Gauge g = new XmlReader.Gauge();
        g.name = name;
        g.units = "KM/H";
        g.max = 100;
        g.divide = 10;
        return g;
    }

    @Test
    public void appliesOnlyTheChangesAfterTheGaugesNameInItsStream() {
        Custom custom = new Custom();
        for (int b : new int[] {0,
                0x0A, 0x02, 0x05, 0x01, 0x12, 'R', 'P', 'M', 0x30, 50,     // another dash's stream
                0x0A, 0x01, 0x05, 0x01,
                0x14, 'S', 'P', 'E', 'E', 'D', 0x38, 0xFF, 0x40, 5, 0x23, 'k', '?', '/', 'h',
                0x12, 'R', 'P', 'M', 0x38, 9, 0x29, 0x10, 0x27, 0x48, 1, 0x30, 7}) {
            custom.byteList.add((byte) b);
        }
        // Starting at 1 skips the first byte, which in a real block holds its length.
        custom.index = 1;
        assertTrue(custom.LookForStreamTag(0x501, 1));
        // The index the search leaves behind is where the matching stream's entries start, and
        // each gauge is searched from there.
        int start = custom.index;
        XmlReader.Gauge speed = gauge("SPEED"), rpm = gauge("RPM"), fuel = gauge("FUEL");
        custom.UpdateGaugeAttributes(speed, start);
        custom.UpdateGaugeAttributes(rpm, start);
        custom.UpdateGaugeAttributes(fuel, start);
        assertEquals(-1, speed.decimal);                    // 255 stands for -1
        assertEquals(10, speed.divide);                     // a new divide is ignored
        assertEquals("K\u00b0/H", speed.units);
        assertEquals(100, speed.max);
        assertEquals(3, rpm.decimal);                       // capped at 3
        // The minimum arrives as two bytes, 0x10 then 0x27, low byte first: 0x2710 is 10000.
        assertEquals(10000, rpm.min);
        assertEquals(100, rpm.max);                         // past the arc tag
        // FUEL is not named in the matching stream, so it keeps every baseline value.
        assertEquals(100, fuel.max);
    }

    @Test
    public void writesValuesInTheFewestBytesAndNamesOfAtMostSevenCharacters() {
        Custom custom = new Custom();
        custom.AddValue(Custom.NEW_MAX_TAG, 0x1234);
        custom.AddValue(Custom.NEW_MIN_TAG, 0);
        custom.AddString(Custom.NEW_NAME_TAG, "TOOLONGNAME");
        // 0x1234 is written low byte first as 0x34, 0x12, zero takes a single byte after its tag,
        // and the name is cut to its first seven characters, TOOLONG.
        assertEquals(Arrays.asList(new Byte[] {0x31, 0x34, 0x12, 0x28, 0, 0x1E, 'T', 'O', 'O', 'L', 'O', 'N', 'G'}),
                custom.byteList);
    }

    @Test
    public void anEmptyStringKeepsTheStreamInStep() {
        Custom custom = new Custom();
        custom.AddString(Custom.NAME_TAG, "SPEED");
        custom.AddString(Custom.NEW_UNITS_TAG, "");
        custom.AddValue(Custom.NEW_MAX_TAG, 50);
        custom.AddString(Custom.NAME_TAG, "RPM");
        XmlReader.Gauge speed = gauge("SPEED");
        custom.UpdateGaugeAttributes(speed, 0);
        // The empty units come back as one space, and the maximum written after it is still read
        // at the right place.
        assertEquals(" ", speed.units);
        assertEquals(50, speed.max);
    }
}
