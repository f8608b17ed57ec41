/*
 * Runs an on-screen diagnostics session for the unit picked by the launching intent's "lru_index".
 * On creation it sends a select-unit command. StateMachine then moves through unit selection and
 * application start as local broadcasts deliver reply bytes. After that, tapping a row's button
 * sends that test's command, and replies change the button's text and colour. The field operation
 * is the state shared by the click listener and StateMachine, while test_diag, test_button and
 * grace_timer describe the one running test. The exit button and back both send a reset, then a
 * boot-halt about 100 ms later, and finish.
 */
package com.velteren.setview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DiagActivity extends Activity {
	public final static String TAG = "DiagActivity";
	
	private CanFunctions can = new CanFunctions();
	private DiagListAdapter diagListAdapter;
	/**
	 * Session phases held in operation. StateMachine has no case for the ready or done phases, so
	 * a reply arriving then is ignored.
	 */
	private static final int OPER_DONE                      = 0;
	private static final int OPER_SELECT_UNIT               = 1;
	private static final int OPER_START_APP                 = 2;
	private static final int OPER_READY_FOR_TEST_SELECTION  = 3;
	private static final int OPER_TESTING                   = 4;
	/**
	 * TESTING2 differs from TESTING only in that a Fail reply is shown; grace_timer moves to it
	 * 500 ms after a test starts.
	 */
	private static final int OPER_TESTING2                  = 5;

	private int operation;
	private XmlReader.LRUnit lrUnit;
	private XmlReader.Diag test_diag;
	private int lru_index;
	private Button test_button;
	/**
	 * Background of the running test's button before it changed, put back on an Off reply or when
	 * the test is stopped.
	 */
	private Drawable test_button_bg_color;
	private CountDownTimer grace_timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diag);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Defaults to the first unit when the extra is absent; the same index goes out with the
		// select-unit command.
		lru_index = getIntent().getIntExtra("lru_index", 0);
		lrUnit = LaunchActivity.xml.listOfLRUs.get(lru_index);

		diagListAdapter = new DiagListAdapter(this, lrUnit.listOfDiags);
		ListView listView = findViewById(R.id.list);
		listView.setAdapter(diagListAdapter);
		TextView textViewTitle = findViewById(R.id.diag_title);
		textViewTitle.setText(lrUnit.name + " Diagnostics");
		diagListAdapter.notifyDataSetInvalidated();

 		Button btnExit = findViewById(R.id.btn_exit);
 		btnExit.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
				EndDiag();
 			}
 		});

 		Log.d(TAG, "onCreate()");

        can.sendSelectUnit(lru_index);
        // Set so that the first reply handled is read as the answer to select-unit.
        operation = OPER_SELECT_UNIT;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while visible, so replies arriving while paused are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}
	
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		EndDiag();
	}
	
	private void EndDiag(){
		can.sendApplicationResetCommand();
		Log.i(TAG, "reset sent");
		// The interval is longer than the 100 ms duration, so onTick has no work and onFinish runs
		// once, spacing the reset and the boot-halt command.
		CountDownTimer timer = new CountDownTimer(100, 200) {
	        public void onTick(long millisUntilFinished) {
	 
	        }
	 
	        public void onFinish() {
				can.sendBootHaltCommand();
		 		finish();
	        }
	    };
	    timer.start();		
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velteren.setview.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	
	
	/**
	 * Each row's id is its diag cmd, set in getView and read here from the button's parent, so the
	 * button must be a direct child of the row root.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener(){
	        public void onClick(View v) { 
	        	ViewGroup vg = (ViewGroup) v.getParent();
	        	Log.i(TAG, "id " + vg.getId());
	            switch(operation) {
	            	case OPER_READY_FOR_TEST_SELECTION: 
	        	        start_diag_test((Button)v, vg.getId());
	        	        break;
	            	case OPER_TESTING:
	            	case OPER_TESTING2:
		            	test_button.setText("Test");
		            	test_button.setBackground(test_button_bg_color);
		            	operation = OPER_READY_FOR_TEST_SELECTION;
		            	
		                // Tapping another test's button switches to that test. Tapping the running
		                // one sends command 0 and looks up a diag with cmd 0, which leaves
		                // test_diag null when there is none.
		                if(test_diag.cmd != vg.getId()) {
		        	        start_diag_test((Button)v, vg.getId());
		                }
		                else {
		                    can.sendDiagnosticTestCommand(0);
	        	            start_diag_test((Button)v, 0);
		                }
	            	default:
	            }
	        }
	};

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final byte[] rxBuffer;

			String action = intent.getAction();
			if (action == null) {
				throw new AssertionError();
			}
			if (action.equals("com.velteren.setview.ACTION_DATA_AVAILABLE")) {
				rxBuffer = intent.getByteArrayExtra("com.velteren.setview.EXTRA_DATA");
				// Posted to the UI thread because StateMachine changes views and the state that
				// the click listener also reads.
				runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  try {
								String print = "";
								  for (byte aRxBuffer : rxBuffer) {
									  print += ":" + Integer.toHexString(unsignedValueOf(aRxBuffer)).toUpperCase();
								  }

								  // A buffer shorter than the indexes StateMachine reads throws
								  // here; the catch drops that reply and keeps the receiver
								  // working.
								  StateMachine(rxBuffer);
							  } catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			}
		}
	};

	private void start_diag_test(Button v, int cmd)
    {
		// Cleared first so an unmatched cmd leaves no test selected and nothing is sent.
		test_diag = null;
		// The last test's grace period ends with it, so it cannot mark a later state.
		if(grace_timer != null) grace_timer.cancel();
		// With duplicate cmds the loop keeps the last match.
		for(int i=0; i < lrUnit.listOfDiags.size(); i++) {
			if(lrUnit.listOfDiags.get(i).cmd == cmd)
				test_diag = lrUnit.listOfDiags.get(i);
		}
		
		if(test_diag != null) {
            test_button = v;
            test_button_bg_color = v.getBackground();
            test_button.setText("Testing");
            can.sendDiagnosticTestCommand(test_diag.cmd);
            operation = OPER_TESTING;
            // "Fail" replies are only shown once this grace period has passed
            grace_timer = new CountDownTimer(500, 500) {
                public void onTick(long millisUntilFinished) {
         
                }
         
                public void onFinish() {
                    operation = OPER_TESTING2;
                }
            };
            grace_timer.start();		
		}
    }
		

	
	/**
	 * Maps a signed byte to 0..255, e.g. (byte)0x88 is -120 and becomes 136.
	 */
	private int unsignedValueOf(byte value) {
		int r = value;
		if(value < 0)
			r += 256;
		return r;
	}
	
	private void StateMachine (byte[] rxBuffer) {
		switch(operation) {
			case OPER_SELECT_UNIT:
				// Byte 0 is 0x01 in every reply handled; byte 1 tells which answer it is, 0x88 for
				// selection and 0x08 for start.
				if(unsignedValueOf(rxBuffer[0]) == 0x01 && unsignedValueOf(rxBuffer[1]) == 0x88){
					Log.i(TAG, "unit selected");
					can.sendSingleRestartCommand();
					operation = OPER_START_APP;
				}
				break;
				
				case OPER_START_APP:
					if(unsignedValueOf(rxBuffer[0]) == 0x01 && unsignedValueOf(rxBuffer[1]) == 0x08){
						Log.i(TAG, "unit started");
						operation = OPER_READY_FOR_TEST_SELECTION;
					}
					break;
					
			case OPER_TESTING:
			case OPER_TESTING2:
				// Bytes 2 and 3 form a little-endian id compared with diag_mode_id, e.g. 0x34 then
				// 0x12 gives 0x1234. The status byte's position then comes from diag_mode_addr.
				if(unsignedValueOf(rxBuffer[0]) == 0x01 
						&& unsignedValueOf(rxBuffer[1]) <= 0x08
						&& (unsignedValueOf(rxBuffer[2]) + (unsignedValueOf(rxBuffer[3]) << 8)) == lrUnit.diag_mode_id
				){
		        	switch(unsignedValueOf ( rxBuffer[lrUnit.diag_mode_addr]) ) {
		        	case 0x80: // Fail
		        		// Before the grace period ends the button keeps showing "Testing".
		        		if(operation == OPER_TESTING2) {
			            	test_button.setText("Fail");
			            	test_button.setBackgroundColor(Color.RED);
		        		}
		            	break;
		        	case 0x81: // Off
		            	test_button.setText("Off");
		            	// Restores the background saved when the test started, rather than setting
		            	// a colour.
		            	test_button.setBackground(test_button_bg_color);
		            	break;
		        	case 0x82: // On 
		            	test_button.setText("On");
		            	test_button.setBackgroundColor(Color.BLUE);
		        		break;
		        	default:
		        	}
				}
			}	
	}
	
	/**
	 * Shows lrUnit.listOfDiags in order; getItemId is only the position, while the diag cmd is
	 * stored as the row view's id.
	 */
	class DiagListAdapter extends BaseAdapter {

	    Context context;
	    LayoutInflater inflater;
	    List<XmlReader.Diag> items = null;

	    public DiagListAdapter(Context context, List<XmlReader.Diag> items) {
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
	    	// Recycled rows get every field rewritten, including the id, so no old test stays
	    	// bound. The row holding the running test's button is not recycled, as replies still
	    	// change that button.
	    	if (convertView != null && convertView.findViewById(R.id.test_button) != DiagActivity.this.test_button) {
	            vg = (ViewGroup) convertView;
	        } else {
	            vg = (ViewGroup)inflater.inflate(R.layout.diag_element, null);
	        }

	        XmlReader.Diag diag = items.get(position);
	        TextView test_name = vg.findViewById(R.id.test_name);
	        TextView test_desc = vg.findViewById(R.id.test_desc);
	        // This local shadows the activity's test_button field, which the recycle check above
	        // compares against.
	        Button test_button = vg.findViewById(R.id.test_button);
	        test_name.setText(diag.name);
	        test_desc.setText(diag.desc);
	        test_button.setText("Test");
	        test_button.setOnClickListener(onClickListener);
	        vg.setId(diag.cmd);

	        return vg;
	    }
 	}
}
