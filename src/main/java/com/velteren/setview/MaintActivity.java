/*
 * Shows the units found on the CAN link as a list and opens firmware, configuration or diagnostics
 * screens for a chosen unit. On create it clears the shared unit list in LaunchActivity.xml, binds
 * it to the list view, marks the boot-up phase, starts a 1.6 second timer and sends a boot
 * command. While the screen is resumed, a local broadcast receiver logs each data packet and,
 * during boot-up only, adds a unit for each packet whose trailing 15-byte PID passes a header
 * check. When the timer ends the phase returns to done and packets are only logged. Exit and back
 * both send a restart command before closing.
 */
package com.velteren.setview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class MaintActivity extends Activity {
    public final static String TAG = "MaintActivity";

    private MaintListAdapter maintListAdapter;
    private final CanFunctions can = new CanFunctions();
    /**
     * Phase flag that decides whether incoming packets are parsed as units. The timer resets it to
     * OPER_DONE after 1.6 seconds, and the receiver reads it inside runOnUiThread.
     */
    private int operation = 0;
    private static final int OPER_DONE = 0;
    private static final int OPER_BOOT_UP = 1;

    /**
     * These titles are also the match keys in the popup's click handler, so each entry is added
     * and matched through the same constant.
     */
    final private String menu_item_firmware = "Firmware";
    final private String menu_item_configuration = "Configuration";
    final private String menu_item_diagnostics = "Diagnostics";
    final private String menu_item_history = "History";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maint);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ======================
        // Load the list of LRU's
        // ======================
        LaunchActivity.xml.listOfLRUs.clear();

        // The adapter keeps the list reference it is given, so units added to that same list
        // object appear after a notify call.
        maintListAdapter = new MaintListAdapter(this, LaunchActivity.xml.listOfLRUs);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(maintListAdapter);
        listView.setOnItemClickListener(mItemClickedHandler);

        // ============
        // Exit handler
        // ============
        Button btnExit=findViewById(R.id.btn_exit);
        // The restart command goes out before finish so the units leave boot mode when the user
        // leaves this screen.
        btnExit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        can.sendRestartCommand();
                        finish();
                    }
                });

        // ===========================
        // send anybody command to CB
        // ===========================
        CountDownTimer bootUpTimeoutTimer;
        // Gives units 1600 ms to answer the boot command. The 800 ms tick interval has no effect
        // because onTick is empty.
        bootUpTimeoutTimer = new CountDownTimer(1600, 800) {
            // Not used
            public void onTick(long millisUntilFinished) {
            }
            // In case of timeout
            public void onFinish() {
                operation = OPER_DONE;
                Log.e(TAG,"BOOT UP timeout");
            }
        };
        // The phase is set and the timer started before the boot command is sent, so replies that
        // arrive at once are already accepted.
        operation = OPER_BOOT_UP;
        bootUpTimeoutTimer.start();
        // Send boot request to CB
        can.sendBootCommand();
    }

    public void onBackPressed() {
        can.sendRestartCommand();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is only registered between onResume and onPause, so packets sent while
        // paused are never seen here. Invalidating the adapter redraws rows for any units added
        // meanwhile.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        maintListAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // UART service connected/disconnected
    // This handles my OBD bluetooth adapter
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action stops the app with an AssertionError instead of being
            // ignored.
            if (action == null)
                throw new AssertionError();

            if (action.equals("com.velteren.setview.ACTION_GATT_DISCONNECTED")) {
                Log.e(TAG,"OBD disconnected");
            }
            if (action.equals("com.velteren.setview.ACTION_DATA_AVAILABLE")) {
                // If the extra is missing, txValue is null and the loop below throws a
                // NullPointerException, which the catch block prints.
                final byte[] txValue = intent.getByteArrayExtra("com.velteren.setview.EXTRA_DATA");
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            StringBuilder msg = new StringBuilder();
                            for (byte b : txValue) {
                                // Bytes are written in hex without zero padding, so 0x0A logs as
                                // ":A" and -1 logs as ":FF".
                                msg.append(":").append(Integer.toHexString(unsignedValueOf(b)).toUpperCase());
                            }
                            Log.e(TAG, "RX" + msg);
                            if (operation == OPER_BOOT_UP) {
                                byte[] incomingPid = null;
                                // Packets shorter than 15 bytes are logged but never turned into
                                // units.
                                if (txValue.length >= 15) {
                                    // Take the last 15 bytes as the PID
                                    incomingPid = new byte[15];
                                    // Copies the last 15 bytes: for a 20-byte packet index starts
                                    // at 5 and bytes 5 to 19 become PID bytes 0 to 14.
                                    int index = txValue.length - 15;
                                    int p;
                                    for (p = 0; p < 15; p++)
                                        incomingPid[p] = txValue[index++];
                                    // Accepts a PID only when byte 0 is exactly 1 and byte 1 has
                                    // its high bit set; for example 0x01 0x85 passes, while 0x01
                                    // 0x05 fails.
                                    if (unsignedValueOf(incomingPid[0]) == 1 && ((unsignedValueOf(incomingPid[1]) & 0x80) != 0)) {
                                        Log.e(TAG,"new LRU found");
                                        LaunchActivity.xml.AddLRUfromPID(incomingPid);
                                        // This method does not check for repeats, so the same PID
                                        // received twice is passed to AddLRUfromPID twice.
                                        maintListAdapter.notifyDataSetInvalidated();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velteren.setview.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.velteren.setview.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    static class MaintListAdapter extends BaseAdapter {
        List<XmlReader.LRUnit> items;
        Context context;
        LayoutInflater inflater;


        public MaintListAdapter(Context context, List<XmlReader.LRUnit> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "getView");
            ViewGroup vg;
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                // Inflating with a null parent ignores the layout's root parameters; recycled rows
                // skip this step.
                vg = (ViewGroup) inflater.inflate(R.layout.maint_element, null);
            }
            XmlReader.LRUnit item = items.get(position);
            TextView name = vg.findViewById(R.id.name);
            TextView app_name = vg.findViewById(R.id.app_name);
            TextView ser_nr = vg.findViewById(R.id.serial_nr);
            TextView version = vg.findViewById(R.id.fw_version);

            // Writes the placeholder back into the item, so after the row is drawn the menu and
            // child screens get "??(id)" as the unit name rather than null.
            if (item.name == null) {
                item.name = "??(" + item.model_id + ")";
            }
            if (item.app == null) {
                item.app = "??(" + item.app_id + ")";
            }
            name.setText(item.name);
            app_name.setText(item.app);
            ser_nr.setText("S/N: " + item.serial_nr);
            // Stored version plus 10, divided by ten: a stored 5 shows as "version 1.5", and 0
            // shows as "version 1.0".
            float version_nr = (item.fw_version + 10) / 10.0f;
            version.setText("version " + version_nr);
            return vg;
        }
    }

    /**
     * Maps a signed byte to 0 to 255: -1 becomes 255, -128 becomes 128, and 127 stays 127.
     */
    private int unsignedValueOf(byte val) {
        int r = val;
        if (val < 0)
            r += 256;
        return r;
    }

    private final AdapterView.OnItemClickListener mItemClickedHandler = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // The row position indexes the same list the adapter shows, so it picks the unit that
            // was tapped.
            showMaintMenu(v, maintListAdapter.items.get(position).name, position);
        }
    };

    public void showMaintMenu(View view, final String lru_text, final int lru_index) {
        final PopupMenu maintMenu = new PopupMenu(this, view);
        // Each entry is added only when the unit has that kind of data, so the popup can have zero
        // to three items.
        XmlReader.LRUnit lru = LaunchActivity.xml.listOfLRUs.get(lru_index);
        if (lru.firmware != null)
            maintMenu.getMenu().add(menu_item_firmware);
        if (lru.listOfConfigs.size() > 0)
            maintMenu.getMenu().add(menu_item_configuration);
        if (lru.listOfDiags.size() > 0)
            maintMenu.getMenu().add(menu_item_diagnostics);
        // With no entries the popup is not shown at all, and the tap does nothing.
        if (maintMenu.getMenu().size() > 0) {
            maintMenu.show();
            maintMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getTitle().equals(menu_item_firmware)) {
                        updateFirmware(lru_text, lru_index);
                        return true;
                    }
                    if (menuItem.getTitle().equals(menu_item_configuration)) {
                        adjustConfiguration(lru_text, lru_index);
                        return true;
                    }
                    if (menuItem.getTitle().equals(menu_item_diagnostics)) {
                        doDiagnostics(lru_text, lru_index);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void updateFirmware(String lru_text, int index) {
        Intent i = new Intent(this, FirmwareActivity.class);
        // The unit name travels as the intent's MIME type, and the list position travels as the
        // "lru_index" extra for the next screen to look up the unit.
        i.setType(lru_text);        // LRU name
        i.putExtra("lru_index", index);
        startActivity(i);

    }

    private void adjustConfiguration(String lru_text, int index) {
        Intent i = new Intent(this, ConfigActivity.class);
        // Same hand-off as for firmware: name as the type, list position as "lru_index".
        i.setType(lru_text);        // LRU name
        i.putExtra("lru_index", index);
        startActivity(i);
    }

    private void doDiagnostics(String lru_text, int index) {
        // Same hand-off again, so all three child screens depend on the shared list keeping the
        // same order.
        Intent i = new Intent(this, DiagActivity.class);
        i.setType(lru_text);        // LRU name
        i.putExtra("lru_index", index);
        startActivity(i);
    }
}
