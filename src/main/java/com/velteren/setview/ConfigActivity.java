/*
 * Shows and edits the configuration of the unit picked by the "lru_index" extra, over a link whose
 * replies arrive as local broadcasts. It first asks for the unit to be selected. StateMachine, run
 * on the UI thread for each reply, then reads the whole configuration block into configBuffer in
 * chunks, while getConfigTimer asks again from the first missing byte every 200 ms. The finished
 * block is decoded into the list entries, and its checksum byte is corrected by a write if needed.
 * A tapped entry opens a choice or number dialog, and once its setting is acknowledged the block
 * is read again.
 */
package com.velteren.setview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ConfigActivity extends Activity {
    public static final String TAG = "ConfigActivity";
    private ConfigListAdapter configListAdapter;
    private CanFunctions can = new CanFunctions();
    /**
     * Holds which of the OPER_ steps the next reply is taken for; StateMachine ignores replies
     * that don't fit that step.
     */
    private int operation;
    private int lru_index;
    /**
     * Holds the configuration bytes received so far, in address order from byte 0. It is cleared
     * at the start of each full read and is also passed to makeConfigSetting when a setting is
     * made.
     */
    public  List<Byte> configBuffer;
    /**
     * Next byte address the read expects. A reply is accepted only if it starts here, and this
     * grows by one for each stored byte.
     */
    private int read_config_address;
    /**
     * One past the last byte to read, which is config_size + 1.
     */
    private int read_config_end_address;
    private static final int OPER_DONE         = 0;
    private static final int OPER_SELECT_UNIT  = 1;
    private static final int OPER_READ_CONFIG  = 2;
    private static final int OPER_SET_CONFIG   = 3;
    private static final int OPER_CONFIG_CSUM  = 4;           // write the checksum value;

    /**
     * Byte offset and size of the customize block, taken from the "C" entry when the configuration
     * is decoded and handed to CustomizeActivity. Both stay 0 until a read completes.
     */
    private int cus_index;
    private int cus_size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Index into LaunchActivity.xml.listOfLRUs; it is 0 when the extra is absent.
        lru_index = getIntent().getIntExtra("lru_index", 0);

        // The adapter shares the unit's own config list, so decoding new values into those objects
        // and invalidating the adapter is enough to redraw the rows.
        configListAdapter = new ConfigListAdapter(this, LaunchActivity.xml.listOfLRUs.get(lru_index).listOfConfigs );
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(configListAdapter);
        listView.setOnItemClickListener(mItemClickedHandler);

        configBuffer = new ArrayList<Byte>();

        TextView t = findViewById(R.id.cfg_title);
        t.setText(LaunchActivity.xml.listOfLRUs.get(lru_index).name + " Configuration");
        configListAdapter.notifyDataSetInvalidated();

        Button exitButton = findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Log.i(TAG, "onCreate()");
        // The receiver is registered only in onResume, after this method returns, so the reply is
        // always handled with operation already set to OPER_SELECT_UNIT.
        can.sendSelectUnit(lru_index);
        operation = OPER_SELECT_UNIT;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replies are listened for only while the screen is in front, and any that arrive while it
        // is paused are not seen. A read in progress is then asked for again by the timer, which
        // keeps running.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A read still waiting for its reply is asked for no more.
        getConfigTimer.cancel();
        super.onDestroy();
    }

    /**
     * Only the data-available action is wanted, and the receiver checks for it again.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velteren.setview.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private AdapterView.OnItemClickListener mItemClickedHandler = new AdapterView.OnItemClickListener() {
        // Entries with access "C" open the customize screen and "RW" entries open an editor; any
        // other access does nothing.
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());

            final XmlReader.Config config = LaunchActivity.xml.listOfLRUs.get(lru_index).listOfConfigs.get(position);

            if (config.access.equals("C")) {
                startCustomize();
            } else {

                if(config.access.equals("RW")) {

                    if (config.selections.size() > 0) {// this is a selection list
                        alertDialog.setTitle(config.name);

                        // Preselects the choice whose name equals the current value. If none
                        // matches, the first is shown selected, and when names repeat the last
                        // match wins.
                        int sel = 0;
                        final String[] strings = new String[config.selections.size()];
                        for (int x = 0; x < config.selections.size(); x++) {
                            strings[x] = config.selections.get(x).name;
                            if (config.value.equals(strings[x])) {
                                sel = x;
                            }
                        }
                        alertDialog.setSingleChoiceItems(strings, sel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "Dialog select " + which);
                                // The chosen name goes to makeConfigSetting, and operation then
                                // waits for the acknowledgement that starts a fresh read.
                                can.makeConfigSetting(config.selections.get(which).name, config, configBuffer);
                                operation = OPER_SET_CONFIG; // stand by for the checksum value
                                dialog.cancel();
                            }
                        }).show();

                    } else {                    // this is a number list
                        LayoutInflater inflater = ConfigActivity.this.getLayoutInflater();

                        View editView = inflater.inflate(R.layout.number_edit, null);
                        alertDialog.setTitle(config.name)
                                .setView(editView);

                        final EditText text = editView.findViewById(R.id.editNumber);
                        // The editor starts from the decoded value text shown in the list.
                        text.setText(config.value);


                        ImageButton plus = editView.findViewById(R.id.up_btn);
                        plus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Steps in units of 1/divide. With divide 10 and text "2.5": 25,
                                // then 26, shown as "2.6". Text that is no number is left as it is.
                                try {
                                    long value = (long) (Float.valueOf(text.getText().toString()) * config.divide);
                                    if (config.divide == 1) {
                                        text.setText(String.valueOf(value + 1));
                                    } else {
                                        text.setText(String.valueOf((float) (value + 1) / config.divide));
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "not a number: " + text.getText());
                                }
                            }
                        });

                        ImageButton minus = editView.findViewById(R.id.down_btn);
                        minus.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // Works like the plus button but steps down. The cast
                                    // truncates toward zero, so "-2.55" with divide 10 gives -25,
                                    // then -26, shown as "-2.6".
                                    long value = (long) (Float.valueOf(text.getText().toString()) * config.divide);
                                    if (config.divide == 1) {
                                        text.setText(String.valueOf(value - 1));
                                    } else {
                                        text.setText(String.valueOf((float) (value - 1) / config.divide));
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "not a number: " + text.getText());
                                }
                            }
                        });

                        alertDialog.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "Dialog set value to : " + text.getText().toString());
                                // If makeConfigSetting throws NumberFormatException, operation is
                                // left unchanged and the dialog still closes.
                                try {
                                    can.makeConfigSetting(text.getText().toString(), config, configBuffer);
                                    operation = OPER_SET_CONFIG; // stand by for the checksum value
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "not a number: " + text.getText());
                                }
                                dialog.cancel();
                            }
                        });
                        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();

                    }
                }


            }
        }
    };

    /**
     * onFinish restarts the timer, so it fires every 200 ms until cancelled, at the latest when
     * the screen is destroyed. Only in OPER_READ_CONFIG does it resend, asking again from the
     * first byte not yet received.
     */
    private CountDownTimer getConfigTimer = new CountDownTimer(200, 200) {

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            Log.e(TAG, "timeout..");
            if(operation == ConfigActivity.OPER_READ_CONFIG){
                // Asks only for the remaining bytes: with end 33 and 20 bytes already in, it
                // requests 13 bytes from address 20.
                can.getConfigCommand(lru_index, read_config_address, read_config_end_address - read_config_address);
                Log.i(TAG, "send another getConfig " + read_config_address + " - " + read_config_end_address);
            }
            // Cancelling before starting makes the next 200 ms period begin afresh; in states
            // other than OPER_READ_CONFIG the timer only logs.
            this.cancel();
            this.start();
        }
    };

    /**
     * Lists each config entry as its name and current value text. The rows read the entry objects
     * directly, so they show whatever StateMachine last decoded.
     */
    class ConfigListAdapter extends BaseAdapter {
        Context context;
        List<XmlReader.Config> items;
        LayoutInflater inflater;

        ConfigListAdapter(Context context, List<XmlReader.Config> items) {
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
            // General ListView optimization code.
            ViewGroup view;
            // Reuses a row view that the list hands back instead of inflating a new one.
            if (convertView != null) {
                view = (ViewGroup) convertView;
            } else {
                view = (ViewGroup) inflater.inflate(R.layout.config_element, null);
            }
            final XmlReader.Config item = items.get(position);

            TextView cfg_name   = view.findViewById(R.id.cfg_name);
            TextView cfg_value  = view.findViewById(R.id.cfg_value);
            cfg_name.setText(item.name);
            cfg_value.setText(item.value);

            return view;
        }

    };

    /**
     * Reads a byte as 0..255, so -1 becomes 255 and 0x88 stays 136, letting reply codes compare
     * with positive constants.
     */
    private int unsignedValueOf(byte val) {
        int i = val;
        if (val < 0) {
            i+=256;
        }
        return i;
    }

    /**
     * Starts a full read of config_size + 1 bytes from address 0 and resets the progress fields
     * and the buffer. Callers start getConfigTimer afterwards so that lost replies are asked for
     * again.
     */
    private void loadTheConfig(){
        int config_length = LaunchActivity.xml.listOfLRUs.get(lru_index).config_size + 1;
        Log.i(TAG, "getConfigCommand 0 - " + config_length);
        can.getConfigCommand(lru_index, 0, config_length);
        read_config_end_address =  config_length;
        read_config_address = 0;
        operation = OPER_READ_CONFIG;
        // Clearing here keeps index x of configBuffer equal to byte address x for the chunks that
        // follow.
        configBuffer.clear();           // clear out the configBuffer
    }

  /************************************************************************************
   * This is the primary task protocol function for BLE_UART.
   *************************************************************************************/

    private void StateMachine(byte[] rxBuffer){

        int address;
        int count;

        // The first reply byte gives the reply type: 2 answers a write or a read, and 1 followed
        // by 0x88 answers the select.
        switch(operation) {
            case OPER_CONFIG_CSUM:
                // An acknowledged checksum write ends the sequence without reading the block
                // again.
                if(unsignedValueOf(rxBuffer[0]) == 2) {
                    Log.i(TAG, "confirm config set");
                    operation = OPER_DONE;
                }
                break;

            case OPER_SET_CONFIG:
                // After a setting is acknowledged, the whole block is read again so the list shows
                // what the unit now holds.
                if(unsignedValueOf(rxBuffer[0]) == 2) {
                    Log.i(TAG, "confirm config checksum set");
                    loadTheConfig();
                    getConfigTimer.start();
                }
                break;

            case OPER_SELECT_UNIT:
                if(unsignedValueOf(rxBuffer[0]) == 1&&unsignedValueOf(rxBuffer[1]) == 0x88) {
                    Log.i(TAG, "unit selected");
                    loadTheConfig();
                    getConfigTimer.start();
                }
                break;

            case OPER_READ_CONFIG:

                if(unsignedValueOf(rxBuffer[0]) == 2) {

                    // A reply is laid out as type, address low byte, address high byte, data, and
                    // one trailing byte that is not stored. For example, the 7-byte reply 2, 0x14,
                    // 0x00, three data bytes, last byte carries 3 bytes for address 20.
                    count = rxBuffer.length - 4;                        // get the count and address value
                    address = unsignedValueOf(rxBuffer[1]) + (unsignedValueOf(rxBuffer[2]) << 8);
                    Log.i(TAG, "read:" + address + " len:" + count);

                    // Replies for any other address, such as a late answer to an earlier request,
                    // are dropped, and the timer keeps running so it asks again.
                    if(address==read_config_address) {                 // if the address matches it is good
                        // The timer is stopped while the chunk is stored and restarted below only
                        // if more bytes are needed.
                        getConfigTimer.cancel();                        // stop timer
                        for (int x=0;x<count;x++) {                     // read in all the values from this message
                            configBuffer.add(rxBuffer[3 + x]);          // store in buffer
                            read_config_address++;
                        }

                        // Decodes every config entry from the completed buffer, passing
                        // config.address and bits to bitsFromBuffer as they are.
                        if (read_config_address>=read_config_end_address) { // done reading so process the config
                            for (int y = 0; y < LaunchActivity.xml.listOfLRUs.get(lru_index).listOfConfigs.size(); y++) {
                                XmlReader.Config config = LaunchActivity.xml.listOfLRUs.get(lru_index).listOfConfigs.get(y);
                                address = config.address;
                                config.name = config.name0;
                                if (config.access.equals("C")){
                                    config.value = ">";
                                    // The address is divided by 8, so an entry at 40 gives byte 5;
                                    // the value read there is kept as the block size for
                                    // CustomizeActivity.
                                    cus_index = address/8;      // index starts at the beginning byte of the location selected
                                    cus_size = (int)can.bitsFromBuffer(configBuffer, address, config.bits);
                                } else {
                                    config.value = can.getConfigSetting(can.bitsFromBuffer(configBuffer, address, config.bits), config);
                                }
                            }

                            // Marked done first; a checksum write below moves it on to
                            // OPER_CONFIG_CSUM.
                            operation = OPER_DONE;
                            configListAdapter.notifyDataSetInvalidated();

                            // evaluate the configuration checksum value
                            XmlReader.LRUnit unit = LaunchActivity.xml.listOfLRUs.get(lru_index);
                            // An address of 0 means there is no configuration checksum to check.
                            if(unit.config_checksum_address != 0) {
                                int over = 0;
                                // Sums the bytes from address + offset up to and including the
                                // checksum byte, so the loop runs only for an offset of zero or
                                // less. The bytes are added as signed values, which leaves the low
                                // 8 bits of the sum the same.
                                for(int zz=unit.config_checksum_address + unit.config_checksum_offset; zz<=unit.config_checksum_address; zz++){
                                    over += configBuffer.get(zz);
                                }
                                int csum0 = configBuffer.get(unit.config_checksum_address);
                                int csum1 = over & 0xFF;
                                Log.i(TAG, "config checksum " + csum0 + "  over " + csum1 );

                                // A sum whose low byte is 0 means the checksum already matches.
                                if( csum1 == 0) {
                                    Log.i(TAG, "correct");
                                } else {
                                    List<Byte> csum_byte = new ArrayList<>();
                                    // Finds the checksum byte that would make the sum 0 and sends
                                    // its XOR with the old one. With over 0x05 and stored 0x10,
                                    // 0x100 - 0x05 + 0x10 = 0x10B; its low byte 0x0B would make
                                    // the sum 0, and 0x10 ^ 0x0B = 0x1B is sent.
                                    csum1 = 0x100 - csum1;
                                    csum1 += csum0;                 // correct for the overage
                                    csum1 = unsignedValueOf((byte) csum1);
                                    csum1 = csum0 ^ csum1;          // if there was an error change the bits to correct it

                                    csum_byte.add((byte) csum1);
                                    // Passes the one-byte XOR pattern and the checksum address to
                                    // XorConfig. Its acknowledgement is taken in OPER_CONFIG_CSUM,
                                    // which does not read the block again.
                                    can.XorConfig(unit.config_checksum_address, csum_byte);
                                    operation = OPER_CONFIG_CSUM;
                                    Log.i(TAG, "checksum at " + unit.config_checksum_address + " set to " + (csum0 ^ csum1)+ " ... " + csum1);
                                }
                            }

                            Log.i(TAG, "done reading config");
                        } else {                                    // more bytes to read so wait for another reply
                            // Restarts the timer; if no reply for the new address comes within 200
                            // ms, onFinish asks for the rest.
                            getConfigTimer.start();
                        }
                    }
                }
            default:
                break;
        }
    }

    // enable navigation to a custom screen to manage more advanced setups.
    private void startCustomize() {
        // cus_index and cus_size come from the last completed read, so they are 0 if the "C" entry
        // is tapped before one has finished.
        Intent intent = new Intent(this, CustomizeActivity.class);
        intent.putExtra("lru_index", lru_index);
        intent.putExtra("cus_index", cus_index);         // index starts at the beginning byte of the location selected
        intent.putExtra("cus_size", cus_size);           // configuration length

        startActivity(intent);
    }

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velteren.setview.ACTION_DATA_AVAILABLE")) {

                final byte[] rx = intent.getByteArrayExtra("com.velteren.setview.EXTRA_DATA");
                // StateMachine and the list adapter are always run on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Any exception, such as one from a reply too short for the bytes
                        // StateMachine reads, is printed and that reply is dropped, so later
                        // replies are still handled.
                        try {
                            // Builds a ":"-separated upper-case hex dump for the log; bytes 2,
                            // 0x14, 0 give ":2:14:0".
                            String look_text = "";
                            for (int x=0;x<rx.length;x++) {
                                look_text += ":" + Integer.toHexString(unsignedValueOf(rx[x])).toUpperCase();
                            }
                            Log.i(TAG,"RX" + look_text);
                            StateMachine(rx);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
}
