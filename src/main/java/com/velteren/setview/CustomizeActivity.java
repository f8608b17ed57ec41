/*
 * Lets the user edit the name, units, decimals and range of each gauge of one LRU's dash. Each
 * gauge is previewed on a sweeping dial and on the matching live dash gauge, and the result is
 * written back to the device config and to a private file. onCreate builds a CustomGauge for every
 * XML gauge and requests the device's custom-config block over CAN. The broadcast receiver passes
 * each reply to StateMachine, which collects the bytes in custom and then applies any settings
 * already stored for this stream. On exit, SaveToPrivateInternalFile encodes the differences from
 * the XML gauges into custom2, reads more device bytes if the new block is longer, and then
 * StartWritingConfig and NextWriteXor send the block in XOR batches of at most 15 bytes, one batch
 * per reply, before finishing. The operation field decides how each reply is handled, and
 * getConfigTimer re-requests reads that go unanswered.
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
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Clicks, CountDownTimer callbacks and received replies all run on the UI thread, because the
 * receiver posts with runOnUiThread, so they never interleave. TimerMethod runs on the
 * java.util.Timer thread and changes only the sweep fields.
 */
public class CustomizeActivity extends Activity {
    public static final String TAG = "CustomizeActivity";
    private int gauge_index = 0, attr_index = 0;
      /**
       * Each position must match the ATTR_ constant of the same value, because attr_index is used
       * both as the dialog choice and as the index into every attributeList. Indices 5 and 6 have
       * no entry here, so the attribute dialog can only select 0 to 4.
       */
      private String[] AttributesText = {"Name", "Units", "Decimals", "Minimum", "Maximum" };
      private static final int ATTR_NAME = 0, ATTR_UNITS = 1, ATTR_DECIMALS = 2, ATTR_MINIMUM = 3, ATTR_MAXIMUM = 4, ATTR_DIVIDE = 5, ATTR_ARC = 6;
    private Button buttonSet, buttonAttr;
    /**
     * Label and displayed text of one attribute of one gauge; the text is what the setting button
     * shows.
     */
    private class G_Attribute {
        String name;
        String setting;
    }
    /**
     * Editable copy of one XML gauge. can_idx and par_idx record where it came from in
     * dash.canMsgList, and dash_gauge is the live dash view with the same address and bits, or
     * null if none matched.
     */
    private class CustomGauge {
        String name;
        XmlReader.Gauge gauge;
        List<G_Attribute> attributeList;
        int can_idx, par_idx;
        Gauge dash_gauge;
    }
    /**
     * Built in the same order as the nested loop over dash.canMsgList and its gauges, which
     * SaveToPrivateInternalFile depends on when it walks both lists with one counter.
     */
    private List<CustomGauge> customGaugeList;
    private Gauge gauge;
    private XmlReader.Dash dash;
    private CanFunctions can = new CanFunctions();
    /**
     * Holds the config bytes read from the device; element i belongs to address cus_config_start +
     * i, which NextWriteXor relies on when it pairs these bytes with custom2.
     */
    private Custom custom = new Custom();
    /**
     * Shared instance from DashActivity; SaveToPrivateInternalFile clears it and rebuilds it as
     * the new config block, with a length byte in front.
     */
    private final Custom custom2 = DashActivity.custom;
    /**
     * Read progress runs from read_config_address up to read_config_end_address. The write runs
     * from write_address up to write_address_end in batches of write_step bytes.
     */
    private int lru_index, cus_config_start, cus_config_end, read_config_address, read_config_end_address, write_address, write_address_end, write_step;
    /**
     * Decides which replies StateMachine accepts. The states go READ then DONE after loading, and
     * WRITE1 (optional) then WRITE2 after exit is pressed.
     */
    private int operation;
    private static final int OPER_DONE = 0, OPER_READ_CUSTOM_CONFIG = 1, OPER_WRITE_CUSTOM_CONFIG1 = 2, OPER_WRITE_CUSTOM_CONFIG2 = 3;
    /**
     * Sweep state for the preview: test_val moves between min and max by test_step, upward while
     * test_val_pos is true.
     */
    private float max, min, test_step, test_val;
    private boolean test_val_pos;
    /**
     * Index into both custom.byteList and custom2.byteList of the next byte to XOR; it starts at 0
     * and only grows across batches.
     */
    private int write_idx;
    private Timer timer;
    /**
     * Posted to the UI thread by TimerMethod, since the view must not be touched from the Timer
     * thread.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() { gauge.setNumber(test_val, true); }
    };

    /**
     * For a spec containing "V", the divisor comes from the decimals rather than the XML: decimal
     * 2 gives 100, decimal 5 is clamped to 3 and gives 1000. Otherwise gauge.divide is returned
     * unchanged.
     */
    private int GetDivide(XmlReader.Gauge gauge) {
        //figure out if we need to divide...
        int divide = gauge.divide, decimals = TrimInteger(gauge.decimal, 0, 3);
        if(gauge.spec != null) {
            if (gauge.spec.contains("V")) {
                divide = (int) Math.pow(10, decimals);
            }
        }
        return divide;
    }

    /**
     * Converts a raw value to display text. For example, val 1250, offset 50, divide 10 and
     * decimal 1 give (1250 - 50) / 10 = "120.0".
     */
    private String GetStringForGaugeValueInt(int val, XmlReader.Gauge gauge) {
        int offset_val = val - gauge.offset;
        int decimal = TrimInteger(gauge.decimal, 0, 3);
        String frmtStr = "%." + decimal + "f";
        double div_val = (double)offset_val / GetDivide(gauge);
        return String.format(frmtStr, div_val);
    }

    /**
     * Inverse of GetStringForGaugeValueInt: "120.0" with divide 10 and offset 50 gives 1250. Raw
     * results below 0 become 0, and fractions are cut off, so "1.23" with divide 10 gives 12. Text
     * that is not a number throws NumberFormatException to the caller.
     */
    private int GetIntForGaugeValueString(String valStr, XmlReader.Gauge gauge) {
        double val = Double.parseDouble(valStr);
        val *= GetDivide(gauge);
        val += gauge.offset;
        if(val < 0.0) val = 0;
        return (int)val;
    }
    /**
     * Returns the display text of attribute att_i from the gauge's current values; Minimum and
     * Maximum go through the divide and offset conversion. Any index without a case returns "".
     */
    private String SetSetting(int att_i, XmlReader.Gauge gaugeInfo) {
        String ret = "";
        switch(att_i) {
            case ATTR_NAME: ret = gaugeInfo.name; break;
            case ATTR_UNITS: ret = gaugeInfo.units; break;
            case ATTR_DECIMALS: ret = String.valueOf(gaugeInfo.decimal); break;
            case ATTR_MINIMUM: ret = GetStringForGaugeValueInt(gaugeInfo.min, gaugeInfo); break;
            case ATTR_MAXIMUM: ret = GetStringForGaugeValueInt(gaugeInfo.max, gaugeInfo); break;
            case ATTR_ARC: ret = "Set or Edit.."; break;
        }
        return ret;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);
        Intent intent = getIntent();

        lru_index = intent.getIntExtra("lru_index", 0);
        Log.i(TAG, "onCreate() lru_index=" + lru_index);

        try {
            // The dash is looked up from the first CAN message of the chosen LRU, and every later
            // loop takes its gauges from this dash.
            dash = LaunchActivity.xml.getDashDetailsfromCanMessageId(LaunchActivity.xml.listOfLRUs.get(lru_index).listOfCanMsgs.get(0).id,
                                                                     LaunchActivity.xml.listOfLRUs.get(lru_index).listOfCanMsgs.get(0).type,
                                                                     0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        customGaugeList = new ArrayList<CustomGauge>();
        // Creates one CustomGauge for every gauge of every CAN message in the dash, with its
        // attribute texts taken from the XML values.
        for (int can_i = 0; can_i < dash.canMsgList.size(); can_i++) {
            for(int par_i = 0; par_i < dash.canMsgList.get(can_i).gauges.size(); par_i++) {
                XmlReader.Gauge dashGauge = dash.canMsgList.get(can_i).gauges.get(par_i);
                CustomGauge customGauge = new CustomGauge();
                customGauge.name = dashGauge.name;
                customGauge.attributeList = new ArrayList<G_Attribute>();
                for(int att_i = 0; att_i < AttributesText.length; att_i++) {
                    G_Attribute attribute = new G_Attribute();
                    attribute.name = AttributesText[att_i];
                    attribute.setting = SetSetting(att_i, dashGauge);
                    customGauge.attributeList.add(attribute);
                }
                customGauge.gauge = new XmlReader.Gauge();
                customGauge.gauge.name      = dashGauge.name;
                customGauge.gauge.spec      = dashGauge.spec;
                // Also stores the computed divisor back into the XML gauge, so the save step
                // compares against the same divisor.
                customGauge.gauge.divide    = dashGauge.divide = GetDivide(dashGauge); //figure out if we need to divide...
                customGauge.gauge.units     = dashGauge.units;
                customGauge.gauge.max       = dashGauge.max;
                customGauge.gauge.min       = dashGauge.min;
                customGauge.gauge.decimal   = dashGauge.decimal;
                customGauge.gauge.offset    = dashGauge.offset;
                customGauge.gauge.can_index = dashGauge.can_index;
                customGauge.gauge.addr      = dashGauge.addr;
                customGauge.gauge.bits      = dashGauge.bits;
                customGauge.gauge.invalid   = dashGauge.invalid;
                customGauge.can_idx = can_i; customGauge.par_idx = par_i;
                customGaugeList.add(customGauge);

                //find gauge on dash
                boolean found = false;
                customGauge.dash_gauge = null;
                // Stops at the first live parameter whose message id and type, address and bits
                // all match and that has a view, so edits can also be shown on the real dash.
                for (int cm_i = 0; !found && cm_i < DashActivity.canMsgs.size(); cm_i++) {
                    DashActivity.CanMsg canMsg = DashActivity.canMsgs.get(cm_i);
                    if (canMsg.id == dash.canMsgList.get(can_i).id && canMsg.type == dash.canMsgList.get(can_i).type) {
                        for (int g_i = 0; !found && g_i < canMsg.pars.size(); g_i++) {
                            DashActivity.CanPar gauge = canMsg.pars.get(g_i);
                            if (gauge.gauge != null && gauge.addr == dashGauge.addr && gauge.bits == dashGauge.bits ) {
                                customGauge.dash_gauge = gauge.gauge;
                                found = true;
                            }
                        }
                    }
                }
                Log.i(TAG, dashGauge.name + " dash ref found: " + String.valueOf(found));
            }
        }

        custom.byteList.clear();
        // For example, cus_index 100 and cus_size 30 give buffSize 31 and a read of addresses 100
        // to 130, with cus_config_end at 131. The read starts in the READ state with the timeout
        // running, so lost replies are requested again.
        cus_config_start = read_config_address = intent.getIntExtra("cus_index", 255);
        int buffSize = intent.getIntExtra("cus_size", 0) + 1;
        Log.i(TAG, String.format("index %d : size : %d", cus_config_start, buffSize));
        cus_config_end = read_config_address + buffSize;
        read_config_end_address = cus_config_end;
        can.getConfigCommand(lru_index, read_config_address, buffSize);
        Log.i(TAG, "getConfigCommand " + read_config_address + " - " + read_config_end_address);
        operation = OPER_READ_CUSTOM_CONFIG;
        getConfigTimer.start();
        gauge = findViewById(R.id.gauge);

        Button btn_exit = findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveToPrivateInternalFile();
            }
        });

        // Sweep tick every 50 ms; at 96 steps per direction a full rise or fall takes about 4.8 s.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() { TimerMethod(); }
        }, 0, 50);

        //PREVIOUS
        Button buttonPrev = findViewById(R.id.btn_left);
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps from the first gauge to the last.
                if(--gauge_index < 0) gauge_index += customGaugeList.size();
                loadGauge();
            }
        });

        //NEXT
        Button buttonNext = findViewById(R.id.btn_right);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps from the last gauge back to the first.
                if(++gauge_index >= customGaugeList.size()) gauge_index = 0;
                loadGauge();
            }
        });

        buttonAttr = findViewById(R.id.btn_attr);
        buttonAttr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                alertDialog.setTitle("Attribute");
                // Choosing an item switches the attribute, refreshes the button texts and closes
                // the list at once.
                alertDialog.setSingleChoiceItems(AttributesText, attr_index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        Log.i(TAG, "Attribute select " + index);
                        attr_index = index;
                        loadAttribute();
                        dialog.cancel();
                    }
                }).show();
            }
        });

        buttonSet = findViewById(R.id.btn_setting);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder setAttrDialog = new AlertDialog.Builder(v.getContext());
                final EditText text;
                if(attr_index == ATTR_ARC) {
                    setAttrDialog.setTitle("Set or Edit Arc");
                    View dialogView = getLayoutInflater().inflate(R.layout.arc_edit, null);
                    setAttrDialog.setView(dialogView);
                    text = dialogView.findViewById(R.id.editArcValue);
                    text.setText("");
                    text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                } else {
                    setAttrDialog.setTitle("Set " + AttributesText[attr_index]);
                    text = new EditText(v.getContext());
                    // Prefills the field with the current display text, so Minimum and Maximum are
                    // edited in scaled units rather than raw ones.
                    text.setText(buttonSet.getText());
                    if(attr_index == ATTR_NAME || attr_index == ATTR_UNITS)
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    else
                        text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    text.setTextSize(26);
                    setAttrDialog.setView(text);
                };

                setAttrDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String rText = String.valueOf(text.getText());
                        customGaugeList.get(gauge_index).attributeList.get(attr_index).setting = rText;
                        // Text that is no number for a number attribute changes nothing.
                        try {
                            switch(attr_index) {
                                case ATTR_NAME:
                                    customGaugeList.get(gauge_index).gauge.name	    = rText; break;
                                case ATTR_UNITS:
                                    customGaugeList.get(gauge_index).gauge.units    = rText; break;
                                case ATTR_DECIMALS: //refresh the min and max settings for the new decimals
                                    if(customGaugeList.get(gauge_index).gauge.spec != null && customGaugeList.get(gauge_index).gauge.spec.contains("V")) {
                                        // Values below -1 or above 3 are clamped; GetDivide then
                                        // treats -1 as 0, giving divide 1. Text that is no integer
                                        // changes nothing.
                                        customGaugeList.get(gauge_index).gauge.decimal = TrimInteger(Integer.valueOf(rText), -1, 3);
                                        customGaugeList.get(gauge_index).gauge.divide = GetDivide(customGaugeList.get(gauge_index).gauge);
                                    } else {
                                        // Without a "V" spec the divisor stays fixed and limits
                                        // the decimals: divide 100 allows 0 to 2, and divide 1
                                        // allows only 0.
                                        customGaugeList.get(gauge_index).gauge.decimal = TrimInteger(Integer.valueOf(rText), 0, (int)Math.log10(customGaugeList.get(gauge_index).gauge.divide));
                                    }
                                    // The minimum and maximum texts depend on the decimals and the
                                    // divisor, so they are rebuilt even though their raw values
                                    // are unchanged.
                                    customGaugeList.get(gauge_index).attributeList.get(ATTR_MINIMUM).setting = SetSetting(ATTR_MINIMUM, customGaugeList.get(gauge_index).gauge);
                                    customGaugeList.get(gauge_index).attributeList.get(ATTR_MAXIMUM).setting = SetSetting(ATTR_MAXIMUM, customGaugeList.get(gauge_index).gauge);
                                break;
                                case ATTR_MINIMUM:
                                    // Converts the display value back to raw units, so with divide
                                    // 10 and offset 0 the input "12.5" stores 125.
                                    customGaugeList.get(gauge_index).gauge.min = GetIntForGaugeValueString(rText, customGaugeList.get(gauge_index).gauge); break;
                                case ATTR_MAXIMUM:
                                    customGaugeList.get(gauge_index).gauge.max = GetIntForGaugeValueString(rText, customGaugeList.get(gauge_index).gauge); break;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "not a number: " + rText);
                        }
                        customGaugeList.get(gauge_index).attributeList.get(attr_index).setting = SetSetting(attr_index, customGaugeList.get(gauge_index).gauge);
                        // Reapplies the edited values to both dials and restarts the sweep with
                        // the new range.
                        loadGauge();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
                }).show();
            }
        });
        loadGauge();
        loadAttribute();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Replies are received only while the screen is resumed. In the READ state the timeout
        // keeps asking again, so a read that was cut short by a pause carries on after resuming.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // The sweep and a read still waiting for its reply end with the screen.
        timer.cancel();
        getConfigTimer.cancel();
        super.onDestroy();
    }
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velteren.setview.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private void SaveToPrivateInternalFile() {
        custom2.byteList.clear();
        // The block starts with the tag for the dash's first CAN message, which StateMachine later
        // finds with LookForStreamTag.
        custom2.Add_VR_CAN_BLE_tag(dash.canMsgList.get(0).id, dash.canMsgList.get(0).type);
        for (int can_i = 0, par_i = 0; can_i < dash.canMsgList.size(); can_i++) {
            for (int par = 0; par < dash.canMsgList.get(can_i).gauges.size(); par++) {
                XmlReader.Gauge gauge1 = dash.canMsgList.get(can_i).gauges.get(par);
                // par_i counts across all messages, matching the order in which customGaugeList
                // was filled.
                XmlReader.Gauge gauge2 = customGaugeList.get(par_i++).gauge;
                custom2.AddString(Custom.NAME_TAG, gauge1.name);
                // Each gauge is named by its XML name, followed only by the fields that differ
                // from the XML. Values that were loaded from the device and not reverted are
                // therefore written again, not only this session's edits.
                if (!gauge1.name.equals(gauge2.name)) {
                    custom2.AddString(Custom.NEW_NAME_TAG, gauge2.name);
                }
                if (!gauge1.units.equals(gauge2.units)) {
                    custom2.AddString(Custom.NEW_UNITS_TAG, gauge2.units);
                }
                if (gauge1.min != gauge2.min) {
                    custom2.AddValue(Custom.NEW_MIN_TAG, gauge2.min);
                }
                if (gauge1.max != gauge2.max) {
                    custom2.AddValue(Custom.NEW_MAX_TAG, gauge2.max);
                }
                if (gauge1.decimal != gauge2.decimal) {
                    custom2.AddValue(Custom.NEW_DECIMALS_TAG, gauge2.decimal);
                }
            }
        }

        // The length byte counts the bytes after it and is capped at 255 because it is a single
        // byte; it goes at index 0, which is why the read code starts its search at index 1.
        int size = custom2.byteList.size();
        if(size > 255) size = 255;
        custom2.byteList.add(0, (byte)size);

        // NextWriteXor needs an old byte in custom for every new byte, so a longer block first
        // requires reading the device bytes beyond the ones already held.
        if(custom2.byteList.size() > custom.byteList.size()) {
            Log.i(TAG, "reading config in prep of write");
            read_config_address = cus_config_end;
            // For example, 20 bytes held and 26 new ones give a read of 2 + 6 = 8 bytes from
            // cus_config_end.
            read_config_end_address = read_config_address + 2 + custom2.byteList.size() - custom.byteList.size();
            can.getConfigCommand(lru_index, read_config_address, read_config_end_address - read_config_address);
            operation = OPER_WRITE_CUSTOM_CONFIG1;
        } else {
            StartWritingConfig();
        }
        // The private file, named after the dash, gets the same bytes as the device, including the
        // length byte; it is written right away, while the device write is still in progress.
        String filename = dash.name;
        try {
            FileOutputStream outputStream;
            outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
            for(int x = 0; x < custom2.byteList.size(); x++) {
                outputStream.write(custom2.byteList.get(x));
            }
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Clamps value into min..max, with the max test first: TrimInteger(5, 0, 3) is 3 and
     * TrimInteger(-2, 0, 3) is 0.
     */
    private int TrimInteger(final int value, int min, int max) {
        int ret_val = value;
        if(ret_val > max) ret_val = max;
        else if(ret_val < min) ret_val = min;
        return ret_val;
    }
    /**
     * Moves test_val one step toward the current end and reverses at the end, clamping it to the
     * limit. For example, min 0 and max 960 give step 10 and a turn after 96 ticks. If min equals
     * max the step is 0 and the value stays put.
     */
    private void TimerMethod() {
        if(test_val_pos) {
            if(test_val < max) {
                test_val += test_step;
                if (test_val >= max) {
                    test_val = max;
                    test_val_pos = false;
                }
            }
        } else {
            if(test_val > min) {
                test_val -= test_step;
                if (test_val <= min) {
                    test_val = min;
                    test_val_pos = true;
                }
            }
        }
        runOnUiThread(Timer_Tick);
    }
    /**
     * Applies the selected gauge's edited values to the preview dial and, when found, to the live
     * dash gauge, then restarts the sweep and refreshes the setting text.
     */
    private void loadGauge() {
        Log.i(TAG, "loadGauge " + gauge_index);
        if(gauge_index < customGaugeList.size()) {
            Gauge gauge2 = customGaugeList.get(gauge_index).dash_gauge;
            XmlReader.Gauge gauge1 = customGaugeList.get(gauge_index).gauge;
            min = gauge1.min;
            max = gauge1.max;
            gauge.setup(Gauge.GaugeType.dial,
                        gauge1.name,
                        gauge1.units,
                        gauge1.invalid,
                        gauge1.spec,
                        gauge1.decimal,
                        gauge1.divide,
                        gauge1.offset,
                        gauge1.min,
                        gauge1.max);
            if(gauge2 != null) {
                gauge2.setup( Gauge.GaugeType.dial,
                              gauge1.name,
                              gauge1.units,
                              gauge1.invalid,
                              gauge1.spec,
                              gauge1.decimal,
                              gauge1.divide,
                              gauge1.offset,
                              gauge1.min,
                              gauge1.max);
            } else {
                Log.e(TAG, "dash gauge not found " + gauge1.name);
            }
            // Restarts the sweep from min going upward, with the range split into 96 steps.
            test_val = min; test_step = (max - min) / 96;
            test_val_pos = true;
            loadSetting();
        }
    }

    private void loadAttribute()
    {
        Log.i(TAG, "loadAttribute " + attr_index);
        buttonAttr.setText(AttributesText[attr_index]);
        loadSetting();
    }

    private void loadSetting() {
        // Guards against an empty list or an attribute index beyond the list, leaving the button
        // text unchanged.
        if(customGaugeList.size() > gauge_index && customGaugeList.get(gauge_index).attributeList.size() > attr_index) {
            Log.i(TAG, "loadSetting " + customGaugeList.get(gauge_index).attributeList.get(attr_index).setting);
            buttonSet.setText(customGaugeList.get(gauge_index).attributeList.get(attr_index).setting);
        }
    }

    /**
     * Turns a signed byte into 0..255, so -1 becomes 255.
     */
    private int unsignedValueOf(byte b) {
        return (b < 0 ? b + 256 : b);
    }
    private void StateMachine(byte[] rxbuffer) {
        switch(operation) {
            case OPER_READ_CUSTOM_CONFIG:
                // A config reply carries its start address in bytes 1 and 2 (low byte first) and
                // data from byte 3 on; the last byte is not stored, so size is length - 4.
                if(unsignedValueOf(rxbuffer[0]) == 0x02) { //config resp
                    final int size = rxbuffer.length - 4;
                    // For example, bytes 0x10 and 0x01 give address 0x110.
                    int addr = unsignedValueOf(rxbuffer[1]) + (unsignedValueOf(rxbuffer[2]) << 8);
                    // Only a reply that continues exactly at the next expected address is taken,
                    // so repeated or out-of-order replies are ignored.
                    if(addr == read_config_address) {
                        getConfigTimer.cancel();
                        for(int x = 0; x < size; x++) {
                            Log.i(TAG, "loading custom.byteList " + custom.byteList.size() + String.format(" with %X", rxbuffer[3 + x]));
                            custom.byteList.add(rxbuffer[3 + x]);
                            read_config_address++;
                        }
                        if (read_config_address >= read_config_end_address) {
                            operation = OPER_DONE;
                            Log.i(TAG, "done reading config");
                            int id = dash.canMsgList.get(0).id, type = dash.canMsgList.get(0).type;
                            Log.i(TAG, "looking for stream: " + String.format("%X %X", id, type));
                            // Starts the search after the length byte at index 0.
                            custom.index = 1;
                            boolean stream_id_found = custom.LookForStreamTag(id, type);
                            Log.i(TAG, "stream_id_found: " + stream_id_found);
                            if (stream_id_found) {
                                int index = custom.index; // should now be start of this lru configuration
                                for (int x = 0; x < customGaugeList.size(); x++) {
                                    Log.i(TAG, "updating gauge: " + customGaugeList.get(x).name);
                                    // Every gauge is updated from the same start index of this
                                    // stream's section, and its display texts are then rebuilt
                                    // from the result.
                                    custom.UpdateGaugeAttributes(customGaugeList.get(x).gauge, index);
                                    for(int att_i = 0; att_i < AttributesText.length; att_i++) {
                                        G_Attribute attribute = customGaugeList.get(x).attributeList.get(att_i);
                                        attribute.setting = SetSetting(att_i, customGaugeList.get(x).gauge);
                                    }
                                }
                                loadGauge();
                                loadAttribute();
                            }
                        } else {
                            // More bytes are expected, so the timeout is rearmed; if no reply
                            // arrives, it asks for the remaining range again.
                            getConfigTimer.start();
                        }
                    }
                }
                break;
            case OPER_WRITE_CUSTOM_CONFIG1:
                if(unsignedValueOf(rxbuffer[0]) == 0x02) { //config resp
                    final int size = rxbuffer.length - 4;
                    int addr = unsignedValueOf(rxbuffer[1]) + (unsignedValueOf(rxbuffer[2]) << 8);
                    // Same address check and byte collection as the read state, but completion
                    // starts the XOR write instead of applying settings.
                    if(addr == read_config_address) {
                        getConfigTimer.cancel();
                        for(int x = 0; x < size; x++) {
                            Log.i(TAG, String.format("adding to custom.byteList %X", rxbuffer[3 + x]));
                            custom.byteList.add(rxbuffer[3 + x]);
                            read_config_address++;
                        }
                        if (read_config_address >= read_config_end_address) {
                            StartWritingConfig();
                        } else {
                            getConfigTimer.start();
                        }
                    }
                }
                break;
            case OPER_WRITE_CUSTOM_CONFIG2:
                // Any write reply counts as confirmation of the last batch; the next batch is sent
                // only after it, and the screen closes once the whole block has been written.
                if(unsignedValueOf(rxbuffer[0]) == 2) { //write config resp
                    write_address += write_step;
                    Log.i(TAG, "write adr " + write_address + " of " + write_address_end);
                    if(write_address < write_address_end) {
                        NextWriteXor();
                    } else {
                        finish();
                    }
                }
                break;
        }
    }
    /**
     * One-shot 200 ms timeout that restarts itself in onFinish, so it keeps firing until a
     * matching reply or the screen's end cancels it. Only in the read state does it re-request the
     * remaining range.
     */
    private CountDownTimer getConfigTimer = new CountDownTimer(200, 200) {
        public void onTick(long millisUntilFinished) {}
        public void onFinish() {
            Log.e(TAG, "timeout..");
            if(operation == OPER_READ_CUSTOM_CONFIG) {
                can.getConfigCommand(lru_index, read_config_address, read_config_end_address - read_config_address);
                Log.i(TAG, "send another getConfig " + read_config_address + " - " + read_config_end_address);
            }
            // Cancelling and starting again rearms the one-shot timer for another 200 ms.
            cancel();
            start();
        }
    };
    private void NextWriteXor() {
        // Batches are at most 15 bytes, so a 40-byte block is sent as 15, 15 and 10 bytes.
        write_step = (write_address_end - write_address);
        if (write_step > 15) write_step = 15;
        xorBytes.clear();
        for (int i = 0; i < write_step; i++) {
            // Each byte sent is the old device byte XORed with the new byte, so it is zero where
            // nothing changed. This needs custom to hold at least as many bytes as custom2.
            byte xorbyte = (byte) (custom.byteList.get(write_idx) ^ custom2.byteList.get(write_idx));
            Log.i(TAG, String.format("%d: xor %X with %X = %X", write_idx, custom.byteList.get(write_idx), custom2.byteList.get(write_idx), xorbyte));
            xorBytes.add(xorbyte);
            write_idx++;
        }
        Log.i(TAG, "writing (xor'ing) config batch " + write_address + " : " + write_step);
        can.XorConfig(write_address, xorBytes);
    }
    /**
     * Writes the whole new block from the start of the config area, sets the WRITE2 state so that
     * replies advance the batches, and sends the first batch.
     */
    private void StartWritingConfig() {
        Log.i(TAG, "start writing (XOR'ing) to target");
        write_idx = 0;
        write_address = cus_config_start;
        write_address_end = write_address + custom2.byteList.size();
        operation = OPER_WRITE_CUSTOM_CONFIG2;
        NextWriteXor();
    }
    /**
     * Reused buffer for one batch of XOR bytes; NextWriteXor clears it before filling it.
     */
    private List<Byte> xorBytes	    = new ArrayList<>();
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only data broadcasts are handled. The payload is processed on the UI thread, and any
            // exception from a short or missing buffer is caught and printed.
            if (action.equals("com.velteren.setview.ACTION_DATA_AVAILABLE")) {
                final byte[] rxbuffer = intent.getByteArrayExtra("com.velteren.setview.EXTRA_DATA");
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            String tmp="";
                            // Builds a hex dump such as ":2:10:1" for the log before the reply is
                            // passed to the state machine.
                            for(int x = 0; x < rxbuffer.length; x++){
                                tmp += ":" + Integer.toHexString(unsignedValueOf( rxbuffer[x])).toUpperCase();
                            }
                            Log.i(TAG, "RX" + tmp) ;
                            StateMachine(rxbuffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

}
