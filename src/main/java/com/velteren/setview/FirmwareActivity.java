/*
 * Loads a firmware image from the app's assets, checks its 16-bit word sum, decodes a header and
 * swaps word pairs back into place, then streams the image to a selected unit in 16-byte frames.
 * Progress is driven by local broadcasts. Received data goes through StateMachine, whose operation
 * field records which reply is awaited, and send confirmations advance frame streaming. After the
 * image, the version byte and, when configured, the firmware end-address/checksum words and a
 * config checksum byte are updated by reading current bytes and sending old XOR new. Done and
 * failure both end in OPER_DONE, after which replies are ignored.
 */
package com.velteren.setview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that runs one firmware update for the unit chosen by the "lru_index" extra; the button
 * label ("Abort" or "Exit") doubles as state read by EndFirmware.
 */
public class FirmwareActivity extends Activity {
	/**
	 * Current step of the update; StateMachine dispatches each reply on it, and only
	 * OPER_SENDING_CODE lets a send confirmation push the next frame.
	 */
	private int operation = 0;
	private static final int OPER_DONE = 0;
	private static final int OPER_SELECT_UNIT = 1;
	private static final int OPER_SET_ADDRESS = 2;
	private static final int OPER_SENDING_CODE = 3;
	private static final int OPER_WAIT_FOR_WR_ACK = 4;
	private static final int OPER_FIRMWARE_VERSION_READ = 5;
	private static final int OPER_FIRMWARE_VERSION_WRITE = 6;
	private static final int OPER_FIRMWARE_CHECKSUM_READ = 7;
	private static final int OPER_FIRMWARE_CHECKSUM_WRITE = 8;
	private static final int OPER_CHECKSUMED_CONFIG_READ = 9;
	private static final int OPER_CONFIG_CHECKSUM_WRITE = 10;

	private CanFunctions can = new CanFunctions();
	private InputStream inputStream;
	public final static String TAG = "FirmwareActivity";

	private TextView firm_text;
	private ProgressBar progressBar;
	private Button button;
	/**
	 * Unscrambled firmware body sent to the unit, header.size - 18 bytes long.
	 */
	private byte buffer[];
	/**
	 * Index of the next buffer byte to send; set one past buffer.length after the last frame so
	 * the next call moves on to the version read.
	 */
	private int address;
	/**
	 * Frame number within the current block; reset to 0 after each acknowledged block of up to 32
	 * frames.
	 */
	private int frame;
	private XmlReader.LRUnit lrUnit;
	private TextView title;
	private int lru_index;
	/**
	 * First holds the file's word sum; after validation it is reused as the sum of (byte + 1) &
	 * 0xFF over buffer, later written as the firmware checksum.
	 */
	private int checksum;
	private List<Byte> configBuffer;
	/**
	 * Next config address expected in a read reply, advanced per byte received;
	 * config_read_end_address is one past the last byte of the checksummed range.
	 */
	private int config_read_address;
	private int config_read_end_address;

	private class Header {
		int model_id;
		int serial_nr;
		int size;
		String version;
		int ver_byte;
		int offset;
	}

	private Header header = new Header();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		firm_text = findViewById(R.id.textView);
		progressBar = findViewById(R.id.progressBar);
		button = findViewById(R.id.firm_btn);
		title = findViewById(R.id.firm_title);
		configBuffer = new ArrayList<Byte>();
		title.setText("Firmware update");
		lru_index = getIntent().getIntExtra("lru_index", 0);
		lrUnit = LaunchActivity.xml.listOfLRUs.get(lru_index);
		try {
			inputStream = getResources().getAssets().open(lrUnit.firmware);
			// Rewinds the asset stream before the checksum pass.
			inputStream.reset();
			checksum = 0;
			int index;
			// Reads the file as little-endian 16-bit words, counting available() down by two, so
			// bytes 0x34 0x12 add 0x1234; the image is valid when the low 16 bits of the total are
			// zero.
			for (index = inputStream.available(); index > 0; index -= 2) {
				checksum += inputStream.read();
				checksum += inputStream.read() << 8;
			}
			if ((checksum & 0xFFFF) == 0) {// Valid checksum for firmware
				// The checksum pass consumed the stream, so rewind again before reading the
				// header.
				inputStream.reset();
				byte[] hdr = new byte[16];
				if (inputStream.read(hdr) == 16) {
					header.model_id = uVal(hdr[0]) + (uVal(hdr[1]) << 8);
					header.serial_nr = uVal(hdr[2]) + (uVal(hdr[3]) << 8);
					header.size = uVal(hdr[4]) + (uVal(hdr[5]) << 8)
							+ (uVal(hdr[6]) << 16) + (uVal(hdr[7]) << 24);
					header.ver_byte = uVal(hdr[8]) + (uVal(hdr[9]) << 8);
					// The version is ver_byte in tenths, so 23 becomes "2.3".
					header.version = (String.valueOf(header.ver_byte / 10)
							+ "." + String.valueOf(header.ver_byte % 10));
					header.offset = uVal(hdr[10]) + (uVal(hdr[11]) << 8);
				}

				// Size field minus 18 gives the body length; for size 1042 the buffer holds 1024
				// bytes read straight after the 16-byte header.
				buffer = new byte[header.size - 18];
				for (int x = 0; x < buffer.length; x++) {
					buffer[x] = (byte) inputStream.read();
				}

				// At each 512-byte boundary the first two bytes give two word
				// offsets; the words at those offsets are swapped
				index = 0x10; // Position in the file, past the 16-byte header
				// The loop bound max_adr - offset equals buffer.length, so x walks the whole
				// buffer in word steps while index tracks the matching file position.
				int max_adr = header.size + header.offset - 18;
				int buf_val = 0;
				for (int x = 0; x < (max_adr - header.offset); x += 2) {
					// index is x + 16, so the first boundary, file position 0x200, is reached at x
					// = 0x1F0. Only boundaries below (size - 2) rounded down to 512 qualify; with
					// size 1042 that bound is 1024, so only position 512 is used.
					if ((index & 0x1FF) == 0
							&& index < ((header.size - 2) & 0x7FFFFE00)) {
						int val = uVal(buffer[x]) + uVal(buffer[x + 1]);
						int x0 = uVal(buffer[x]) * 2;
						int x1 = uVal(buffer[x + 1]) * 2;
						buf_val = uVal(buffer[x]) + (uVal(buffer[x + 1]) << 8);
						// The two bytes are doubled into byte distances from x; with values 3 and
						// 5, the words at x+6 and x+10 are swapped. Equal or zero distances leave
						// the block untouched.
						if (((x0 != x1) || (val == 0)) && (x0 != 0)
								&& (x1 != 0)) {
							Log.i(TAG, Integer.toHexString(header.offset + x)
									+ "(" + Integer.toHexString(buf_val) + ")");
							byte x0val = buffer[x + x0];
							byte x1val = buffer[x + x1];
							buffer[x + x0] = x1val;
							buffer[x + x1] = x0val;
							byte x0next = buffer[x + x0 + 1];
							buffer[x + x0 + 1] = buffer[x + x1 + 1];
							buffer[x + x1 + 1] = x0next;
						}
					}
					index += 2;
				}

				checksum = 0;

				for (int x = 0; x < buffer.length; x++) {
					// Each byte adds one more than its value, wrapped to 8 bits, so 0xFF adds 0
					// and 0x00 adds 1.
					checksum += (uVal(buffer[x]) + 1) & 0xFF;
				}

				firm_text.setText(lrUnit.name + " - " + lrUnit.app
						+ " version " + header.version);
				progressBar.setProgress(0);
				progressBar.setMax(header.size);

				// Starts the exchange; the reply is handled by StateMachine in OPER_SELECT_UNIT.
				can.sendSelectUnit(lru_index);
				operation = OPER_SELECT_UNIT;

				// Marks the update as running so the button and back key fail it via EndFirmware.
				button.setText("Abort");
			} else {
				Log.e(TAG, "checksum (" + lrUnit.firmware + ") failed !!!");
				failureWithFirmwareUpdate();
			}
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			failureWithFirmwareUpdate();
		}
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EndFirmware();
			}
		});

		Log.d(TAG, "onCreate()");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// With the label still "Abort", a back press also records the update as failed.
		EndFirmware();
	}

	private String hexOf(byte var) {
		// Prints a byte as unsigned uppercase hex without padding, so 0x0A gives "A".
		return Integer.toHexString(uVal(var)).toUpperCase();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replies are only seen while the activity is resumed; onPause removes the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				UARTStatusChangeReceiver);
		super.onPause();
	}

	private void EndFirmware() {
		// "Abort" ends the running update as failed and relabels the button "Exit", so a second
		// press finishes the activity.
		if (button.getText().equals("Abort")) {
			failureWithFirmwareUpdate();
		} else if (button.getText().equals("Retry")) {
			finish();
		} else if (button.getText().equals("Exit")) {
			finish();
		}
	}

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			{
				final String action = intent.getAction();
				if (action.equals("com.velteren.setview.ACTION_DATA_AVAILABLE")) {
					// Received data
					final byte[] rx = intent
							.getByteArrayExtra("com.velteren.setview.EXTRA_DATA");

					// StateMachine updates views, so it runs on the UI thread; any exception in it
					// fails the update.
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								String rxs = "";
								for (int x = 0; x < rx.length; x++) {
									rxs += ":"
											+ Integer.toHexString(uVal(rx[x]))
													.toUpperCase();
								}
								Log.i(TAG, "RX" + rxs);
								StateMachine(rx);
							} catch (Exception e) {
								e.printStackTrace();
								failureWithFirmwareUpdate();
							}
						}
					});
				} else if (action.equals("com.velteren.setview.ACTION_CHARACTERISTIC_SENT_OK")) {
					// Step to next CAN - frame
					if (operation == OPER_SENDING_CODE) {
						try {
							sendFirmwareWrite();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if (action
						.equals("com.velteren.setview.ACTION_CHARACTERISTIC_SENT_FAIL")) {
					Log.e(TAG, "ACTION_CHARACTERISTIC_SENT_FAIL"
							);
					failureWithFirmwareUpdate();
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velteren.setview.ACTION_DATA_AVAILABLE");
		intentFilter
				.addAction("com.velteren.setview.ACTION_CHARACTERISTIC_SENT_OK");
		intentFilter
				.addAction("com.velteren.setview.ACTION_CHARACTERISTIC_SENT_FAIL");
		return intentFilter;
	}

	private int uVal(byte val) {
		// Converts a signed byte to 0..255, so -1 becomes 255.
		if (val >= 0)
			return val;
		else
			return val + 256;
	}

	private void do_config_checksum_update_if_needed() {
		// A checksum address of 0 means the unit has no config checksum, so the update finishes
		// here.
		if (lrUnit.config_checksum_address != 0) {

			if (lrUnit.config_checksum_offset >= 0) {
				// A non-negative offset gives the range from the checksum byte forward, e.g.
				// address 0x40 and offset 7 read 0x40..0x47; config_read_address starts at 0.
				config_read_address += lrUnit.config_checksum_address;
				config_read_end_address = config_read_address + lrUnit.config_checksum_offset + 1;
			} else {
				// A negative offset gives the range ending at the checksum byte, e.g. address 0x40
				// and offset -7 read 0x39..0x40.
				config_read_address = lrUnit.config_checksum_address
						+ lrUnit.config_checksum_offset;
				config_read_end_address = config_read_address
						- lrUnit.config_checksum_offset + 1;
			}

			can.getConfigCommand(lru_index, config_read_address,
					config_read_end_address - config_read_address);
			operation = OPER_CHECKSUMED_CONFIG_READ;
		} else {
			doneWithFirmwareUpdate();
		}

	}

	private void StateMachine(final byte[] rxBuffer) throws IOException {
		int len;
		switch (operation) {
		case OPER_DONE:
			break;
		case OPER_SELECT_UNIT:
			// Select-unit and set-address replies count as success only when their first two bytes
			// are 1 and 136.
			if ((uVal(rxBuffer[0]) == 1) && (uVal(rxBuffer[1]) == 136)) {
				Log.i(TAG, "unit selected");
				can.sendSetAddress(lrUnit.firmware_offset);
				operation = OPER_SET_ADDRESS;
			} else {
				failureWithFirmwareUpdate();
			}
			break;
		case OPER_SET_ADDRESS:
			if ((uVal(rxBuffer[0]) == 1) && (uVal(rxBuffer[1]) == 136)) {
				Log.i(TAG, "address set");
				// Streaming starts at the first buffer byte in frame 0.
				address = 0;
				frame = 0;
				sendFirmwareWrite();
			} else {
				failureWithFirmwareUpdate();
			}
			break;
		case OPER_SENDING_CODE:
		case OPER_WAIT_FOR_WR_ACK:
			// A write reply needs bytes 2 then 5; any other reply fails the update.
			if (uVal(rxBuffer[0]) == 2) {
				if (uVal(rxBuffer[1]) == 5) {
					Log.i(TAG, "firmware write ack'ed : " + address);
					sendFirmwareWrite();
				} else {
					Log.e(TAG, "firmware write nack'ed : " + address);
					failureWithFirmwareUpdate();
				}
			} else {
				failureWithFirmwareUpdate();
			}
			break;
		case OPER_FIRMWARE_VERSION_READ:
			if (uVal(rxBuffer[0]) == 2) {
				// ver_byte 23 stores version 13; if the unit holds 12 at config address 0, the
				// byte sent is 12 ^ 13 = 1.
				int version = header.ver_byte - 10;
				List<Byte> byteToSend = new ArrayList<Byte>();
				byteToSend.add((byte) (rxBuffer[3] ^ version));
				Log.i(TAG, "setting firmware version byte to: " + version);
				can.XorConfig(0, byteToSend);
				lrUnit.fw_version = version;
				operation = OPER_FIRMWARE_VERSION_WRITE;
			} else {
				failureWithFirmwareUpdate();
			}
			break;
		case OPER_FIRMWARE_VERSION_WRITE:
			if (uVal(rxBuffer[0]) == 2) {
				// Without a firmware checksum address and config size, the update ends after the
				// version write.
				if ((lrUnit.firmware_checksum_address > 0)
						&& (lrUnit.config_size > 0)) {
					can.getConfigCommand(lru_index,
							lrUnit.firmware_checksum_address, 4);
					operation = OPER_FIRMWARE_CHECKSUM_READ;
					break;
				}
				doneWithFirmwareUpdate();
			} else {
				failureWithFirmwareUpdate();
			}
			break;
		case OPER_FIRMWARE_CHECKSUM_READ:
			List<Byte> read_bytes = new ArrayList<Byte>();
			if (uVal(rxBuffer[0]) == 2) {
				// Reply layout is 2, address low and high, data, then one trailing byte that is
				// not counted in len.
				len = rxBuffer.length - 4;
				int addr = uVal(rxBuffer[1]) + (uVal(rxBuffer[2]) << 8);
				Log.i(TAG, "read:" + addr + " len:" + len);
				for (int x = 0; x < len; x++) {
					read_bytes.add(rxBuffer[3 + x]);
				}
				List<Byte> byteToSend = new ArrayList<Byte>();
				// Address just past the last firmware byte, sent with the checksum as four
				// little-endian bytes.
				int firm_address = lrUnit.firmware_offset + buffer.length;
				Log.i(TAG, "firmware address : " + firm_address + ", checksum : "
						+ checksum);
				byteToSend.add((byte) (read_bytes.get(0) ^ firm_address));
				byteToSend
						.add((byte) (read_bytes.get(1) ^ (firm_address >> 8)));
				byteToSend.add((byte) (read_bytes.get(2) ^ checksum));
				byteToSend.add((byte) (read_bytes.get(3) ^ (checksum >> 8)));
				int index = 0;
				// All four XOR bytes being zero means the unit already holds these values, so no
				// write is needed.
				while (index < 4 && byteToSend.get(index) == 0) {
					index++;
				}
				if (index == 4) { // If it is already OK !
					Log.i(TAG, "no need to change firmware checksum");
					do_config_checksum_update_if_needed();
				} else {
					Log.i(TAG, "changing firmware checksum");
					can.XorConfig(lrUnit.firmware_checksum_address, byteToSend);
					operation = OPER_FIRMWARE_CHECKSUM_WRITE;
				}
			} else {
				failureWithFirmwareUpdate();
			}
			break;
		case OPER_FIRMWARE_CHECKSUM_WRITE:
			if (uVal(rxBuffer[0]) == 2) {
				do_config_checksum_update_if_needed();
			} else {
				failureWithFirmwareUpdate();
			}
			break;
		case OPER_CHECKSUMED_CONFIG_READ:
			if (uVal(rxBuffer[0]) == 2) {
				len = rxBuffer.length - 4;
				int addr = uVal(rxBuffer[1]) + (uVal(rxBuffer[2]) << 8);
				Log.i(TAG, "config read:" + addr + " len:" + len);
				// Replies for other addresses are ignored and bytes are appended in order, so the
				// buffer keeps the range contiguous.
				if (addr == config_read_address) {
					for (int x = 0; x < len; x++) {
						configBuffer.add(rxBuffer[3 + x]);
						config_read_address += 1;
					}
					if (config_read_address >= config_read_end_address) { // Checksum
																			// complete
						int sum = 0;
						// Bytes are summed as signed Java values; the range is correct when the
						// total is exactly 0.
						for (int i = 0; i < configBuffer.size(); i++)
							sum += configBuffer.get(i);
						// The checksum byte is the first of the range for a non-negative offset
						// and the last otherwise.
						int current = configBuffer.get(configBuffer.size() - 1);
						if (lrUnit.config_checksum_offset >= 0)
							current = configBuffer.get(0);
						Log.i(TAG, "config checksum " + current + "  over "
								+ sum);

						if (sum == 0) { // Correct, no need to correct for
										// checksum
							Log.i(TAG, "correct");
							doneWithFirmwareUpdate();
						} else {
							List<Byte> byteToSend = new ArrayList<Byte>();
							// For bytes 5, 3, 2 with the checksum first, the sum is 10, so value
							// is 251 and 251 ^ 5 = 254 is sent; the new byte 5 ^ 254 = 251, that
							// is -5, brings the sum to 0.
							int value = 256 + current - sum;
							value = uVal((byte) value) ^ current;
							byteToSend.add((byte) value);
							can.XorConfig(lrUnit.config_checksum_address,
									byteToSend);
							Log.i(TAG, "writing checksum set to "
									+ (current ^ value) + " ... " + value);

							operation = OPER_CONFIG_CHECKSUM_WRITE;
						}
					}
				}
			}
			break;
		case OPER_CONFIG_CHECKSUM_WRITE:
			// Other replies here are ignored and the step keeps waiting.
			if (uVal(rxBuffer[0]) == 2) {
				Log.i(TAG, "confirm config checksum set");
				doneWithFirmwareUpdate();
			}
			break;
		}
	}

	private void doneWithFirmwareUpdate() {
		Log.i(TAG, "firmware update done");
		// Progress is forced full on both completion and failure.
		progressBar.setProgress(progressBar.getMax());
		title.setText("Update complete");
		firm_text.setText("Completed : " + lrUnit.name + " - " + lrUnit.app
				+ " v" + header.version);
		// OPER_DONE makes StateMachine and the send confirmations ignore any later replies.
		operation = OPER_DONE;
		button.setText("Exit");
	}

	private void failureWithFirmwareUpdate() {
		Log.e(TAG, "firmware update failure");
		progressBar.setProgress(progressBar.getMax());
		firm_text.setText("Not complete : " + lrUnit.name + " - " + lrUnit.app
				+ " v" + header.version);
		operation = OPER_DONE;
		title.setText("Update failed");
		button.setText("Exit");
	}

	private void sendFirmwareWrite() throws IOException {
		byte[] data = new byte[16];
		int idx = 0;
		// Copies up to 16 bytes from address; idx ends below 16 only at the end of the buffer.
		while (idx < 16 && address < buffer.length) {
			data[idx++] = buffer[address++];
		}
		// Full frames 0..30 stream on send confirmations. Frame 31, a short frame or the end of
		// the buffer is sent and then waits for a write ack, so each acked block is at most 512
		// bytes.
		if ((idx == 16) && (frame < 31)) {
			can.writeFirmware(frame, idx, data, false);
			Log.i(TAG, "frame 16 : " + frame);
			operation = OPER_SENDING_CODE;
			frame++;
			progressBar.setProgress(address);
		} else {
			// When the buffer length is a multiple of 16, an empty frame is still sent once
			// address equals buffer.length.
			if ((idx > 0) || (address == buffer.length)) {
				boolean encrypt = false;
				if (idx == 16) {
					if (address > lrUnit.firmware_offset) {
						encrypt = true;
					} else {
						encrypt = false;
					}
				}

				can.writeFirmware(frame, idx, data, false);
				Log.i(TAG, "frame " + idx + " : " + frame + " encrypt: "
						+ encrypt);
				operation = OPER_WAIT_FOR_WR_ACK;
				// Moving address past the end makes the next call skip sending and request config
				// byte 0 for the version step.
				if (address == buffer.length) {
					address++;
				}
				frame = 0;
				progressBar.setProgress(address);
			} else {
				can.getConfigCommand(lru_index, 0, 1);
				operation = OPER_FIRMWARE_VERSION_READ;
			}
		}
	}
}
