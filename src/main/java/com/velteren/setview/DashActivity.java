package com.velteren.setview;

import java.util.ArrayList;
import java.util.List;

/**
 * What the dash shares with the customize screen: the custom block, and the gauges shown for each
 * CAN message, looked up by the message's id and type and the gauge's addr and bits.
 */
class DashActivity {
    static final Custom custom = new Custom();
    static final List<CanMsg> canMsgs = new ArrayList<>();

    static class CanMsg {
        int id;
        int type;
        List<CanPar> pars = new ArrayList<>();
    }

    static class CanPar {
        Gauge gauge;
        int addr;
        int bits;
    }
}
