/*
 * Checks Gauge by calling setup and feeding readings, then reading its private fields by
 * reflection or recording what draw passes to an overridden Canvas. A reading is clamped to the
 * minimum and maximum, then has the offset taken off and is divided. The strip pointer's place
 * depends only on where the reading lies in its range. A second setup as a dial sizes the view
 * anew.
 */
package com.velteren.setview;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GaugeTest {
    /**
     * Reads a private field by name, so a renamed field fails here at run time.
     */
    static Object shown(Gauge gauge, String field) {
        return ReflectionHelpers.getField(gauge, field);
    }

    @Test
    public void showsReadingsClampedDividedAndNotTheInvalidValue() {
        Gauge gauge = new Gauge(RuntimeEnvironment.getApplication(), null);
        gauge.setup(Gauge.GaugeType.dial, "TEMP", "\u00b0C", "255", null, 1, 10, 40, 0, 1940);
        // 255 matches the invalid-value string, so the value is hidden.
        gauge.setNumber(255, true);
        assertEquals(false, shown(gauge, "show_val"));
        // 3000 is above the 1940 maximum and is clamped before the offset and divide apply.
        gauge.setNumber(3000, true);
        assertEquals(190f, shown(gauge, "value"));          // (1940 - 40) / 10
        assertEquals(true, shown(gauge, "show_val"));
        gauge.setNumber(140, true);
        // (140 - 40) / 10 = 10.
        assertEquals(10f, shown(gauge, "value"));
        gauge.setNumber(0, true);
        assertEquals(-4f, shown(gauge, "value"));           // the minimum less the offset

        // With this setup, divide stays 1 and round10 is set.
        gauge.setup(Gauge.GaugeType.dial, "RPM", "RPM", null, "V", -1, 1, 0, 0, 8000);
        assertEquals(true, shown(gauge, "round10"));
        assertEquals(1, shown(gauge, "divide"));
    }

    @Test
    public void stripPointerStandsWhereTheReadingIsInItsRange() {
        String[] units = {"BAR", "BAR", "\u00b0F"};         // a range in \u00b0C shown in \u00b0F
        int[] divides = {10, 1, 1};
        for (int i = 0; i < units.length; i++) {
            Gauge gauge = new Gauge(RuntimeEnvironment.getApplication(), null);
            // All three cases must put the pointer at the same place, 0.67 of the way along,
            // whatever the divide or unit.
            gauge.setup(Gauge.GaugeType.h_strip, "OIL", units[i], "255", null, 1, divides[i], 0, 0, 100);
            gauge.setNumber(67, true);
            gauge.layout(0, 0, 320, 80);
            List<Float> pointer = new ArrayList<>();
            Canvas canvas = new Canvas() {
                @Override
                public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                    // Keeps only vertical lines; the first one drawn is taken as the pointer.
                    if (x0 == x1) pointer.add(x0);
                }
            };
            gauge.draw(canvas);                             // the first draw only sizes
            gauge.draw(canvas);
            // The track spans x = 20 to 300 in the 320-wide view, so 0.67 of it lands at 20 +
            // 187.6 = 207.6, within half a pixel.
            assertEquals(20 + 280 * 0.67f, pointer.get(0), 0.5f);
        }
    }

    @Test
    public void aLaterSetupAsADialSizesTheViewAnew() {
        Gauge gauge = new Gauge(RuntimeEnvironment.getApplication(), null);
        gauge.setup(Gauge.GaugeType.h_strip, "OIL", "BAR", null, null, 0, 1, 0, 0, 100);
        gauge.layout(0, 0, 320, 80);
        List<RectF> arcs = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
                // Records each arc's oval.
                arcs.add(oval);
            }
        };
        gauge.draw(canvas);
        gauge.draw(canvas);
        // The view keeps its 320 by 80 layout; the dial must size itself to it after the change.
        gauge.setup(Gauge.GaugeType.dial, "OIL", "BAR", null, null, 0, 1, 0, 0, 100);
        gauge.draw(canvas);
        gauge.draw(canvas);
        // The first arc recorded must be the dial's, inset 5 pixels on every side of the 320 by 80
        // view.
        assertEquals(new RectF(5, 5, 315, 75), arcs.get(0));
    }
}
