package com.velteren.setview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GaugeTest {
    static Object shown(Gauge gauge, String field) {
        return ReflectionHelpers.getField(gauge, field);
    }

    @Test
    public void showsReadingsClampedDividedAndNotTheInvalidValue() {
        Gauge gauge = new Gauge(RuntimeEnvironment.getApplication(), null);
        gauge.setup(Gauge.GaugeType.dial, "TEMP", "\u00b0C", "255", null, 1, 10, 40, 0, 1940);
        gauge.setNumber(255, true);
        assertEquals(false, shown(gauge, "show_val"));
        gauge.setNumber(3000, true);
        assertEquals(190f, shown(gauge, "value"));          // (1940 - 40) / 10
        assertEquals(true, shown(gauge, "show_val"));
        gauge.setNumber(140, true);
        assertEquals(10f, shown(gauge, "value"));
        gauge.setNumber(0, true);
        assertEquals(-4f, shown(gauge, "value"));           // the minimum less the offset

        gauge.setup(Gauge.GaugeType.dial, "RPM", "RPM", null, "V", -1, 1, 0, 0, 8000);
        assertEquals(true, shown(gauge, "round10"));
        assertEquals(1, shown(gauge, "divide"));
    }
}
