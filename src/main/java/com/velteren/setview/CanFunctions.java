/*
 * Builds byte frames and writes them through LaunchActivity.mService.writeRXCharacteristic, and
 * converts configuration values between raw bit fields and text. Frames starting with 1 carry a
 * CAN message (an identifier plus a payload, built by sendNormalMessage, which the select,
 * address, restart, halt and diagnostic helpers feed). Frames starting with 2 carry a sub-command
 * byte for boot, restart, reset, identity, LRU list, configuration read, XOR write and firmware
 * blocks. makeConfigSetting turns a setting into per-byte XOR masks against the current
 * configuration buffer and hands them to XorConfig, while bitsFromBuffer and getConfigSetting
 * decode raw values back. The fields sn and cfg_val hold state that persists between calls of
 * sendXorConfigByte.
 */
package com.velteren.setview;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CanFunctions
{
	private static final String TAG = "CanFunctions";
	/**
	 * Mixed into the running sum in sendXorConfigByte, so it must hold the intended value before
	 * that method is called.
	 */
	public byte sn;
	/**
	 * Running sum that sendXorConfigByte adds to on every call and sends negated, so each check
	 * byte depends on all earlier calls.
	 */
	public byte cfg_val;

	/**
	 * Frame layout is 1, the payload length, the identifier bytes low to high (two bytes, or four
	 * when extended), then the payload. Bit 7 of the length byte flags an extended identifier, so
	 * the payload must stay below 128 bytes.
	 */
	public void sendNormalMessage(boolean ext_frame, int id, byte[] data)
	{
		int msg_len = 4, x;
		if (ext_frame)
			msg_len += 2;
		byte[] buffer = new byte[msg_len + data.length];
		buffer[0] = 1;
		buffer[1] = (byte) data.length;
		buffer[2] = (byte) id;
		buffer[3] = (byte) (id >> 8);
		// msg_len was enlarged only to size the buffer; it is reset here so that it marks where
		// the payload starts (4, or 6 when extended).
		msg_len = 4;
		if (ext_frame)
		{
			buffer[1] |= 0b10000000;
			buffer[4] = (byte) (id >> 16);
			buffer[5] = (byte) (id >> 24);
			msg_len += 2;
		}
		for (x = 0; x < data.length; x++)
			buffer[x + msg_len] = data[x];
		LaunchActivity.mService.writeRXCharacteristic(buffer);
	}
	
	public void sendSelectUnit(int lru_index)
	{
		byte[] buffer = new byte[4];
		int model_id = LaunchActivity.xml.listOfLRUs.get(lru_index).model_id;
		int ser_nr = LaunchActivity.xml.listOfLRUs.get(lru_index).serial_nr;
		// model_id spans two bytes: its bits above the lowest three go in byte 0, and its lowest
		// three bits fill the top of byte 1 with 8 added below them. For model_id 677 (0x2A5),
		// byte 0 is 0x54 and byte 1 is 0xA8. The serial number follows, high byte first.
		buffer[0] = (byte) (model_id >> 3);
		buffer[1] = (byte) ((model_id << 5) + 8);
		buffer[2] = (byte) (ser_nr >> 8);
		buffer[3] = (byte) (ser_nr);
		sendNormalMessage(true,0x0F00,buffer);
	}
	
	public void sendSetAddress(int address)
	{
		byte[] buffer = new byte[3];
		// The three-byte address is sent low byte first, the reverse of the serial number order in
		// sendSelectUnit.
		buffer[0] = (byte) address;
		buffer[1] = (byte) (address >> 8);
		buffer[2] = (byte) (address >> 16);
		sendNormalMessage(true,0x0F00,buffer);
	}
	
	public void sendSingleRestartCommand()
	{
		byte[] buffer = new byte[1];
		buffer[0] = 0;
		sendNormalMessage(true,0x0F00,buffer);
	}
	
	public void sendApplicationResetCommand()
	{
		byte[] buffer = new byte[1];
		buffer[0] = 0;
		// Non-extended identifier 0x740, unlike the extended 0x0F00 used by the unit commands
		// above.
		sendNormalMessage(false,0x740,buffer);
	}
	
	public void sendBootHaltCommand()
	{
		byte[] buffer = new byte[0];
		sendNormalMessage(true,0x0F00,buffer);
	}
	
	public void sendDiagnosticTestCommand(int command)
	{
		byte[] buffer = new byte[2];
		buffer[0] = 4;
		buffer[1] = (byte)command;
		sendNormalMessage(false,0x740,buffer);
	}
	
	//-----------------------------------------------------------------------------------------
	private int unsignedValueOf(byte val)
	{ int result = val;
	  if (val < 0) result += 256;
	  return result; }
	
	/**
	 * Uppercase hex of the unsigned byte with no zero padding, so 0x05 prints as "5".
	 */
	private String hexOf(byte val)
	{ int result = val;
	  if (val < 0) result += 256;
	  return Integer.toHexString(result).toUpperCase(); }
	
	/**
	 * Reads bytes from start_byte up to last_byte, treating the higher index as the more
	 * significant byte. It then shifts off the bits below start_bit and keeps length bits.
	 * Example: start_bit 10 and length 4 read only byte 1 (last_byte is 15/8 = 1), shift right by
	 * 2 and mask with 0xF. The buffer must contain index last_byte.
	 */
	public int bitsFromBuffer(byte[] buffer, int start_bit, int length)
	{
		int start_byte = start_bit/8,last_byte = (start_bit+length+1)/8,x;
		int shift = start_bit - start_byte*8;
		int val = 0;
		for (x=last_byte;x>=start_byte;x--)
		{	val *= 256;
			val += unsignedValueOf(buffer[x]); }
		val >>= shift;
		val = val & ((1<<length)-1);
		return val;
		
	}
	
	/**
	 * Same extraction over a List of Byte, accumulated in a long so that it can hold wider fields
	 * than the int version.
	 */
	public long bitsFromBuffer(List<Byte> buffer, int start_bit, int length)
	{
		int start_byte = start_bit/8,last_byte = (start_bit+length+1)/8,x;
		int shift = start_bit - start_byte*8;
		long val = 0;
		for (x=last_byte;x>=start_byte;x--)
		{	val *= 256;
			val += unsignedValueOf(buffer.get(x)); }
		val >>= shift;
		val = val & ((1L<<length)-1);
		return val;
		
	}
	//-----------------------------------------------------------------------------------------
	
	private void sendXorConfigByte(int addr, byte xor)
	{
		Log.i(TAG,"XOR:x"+hexOf(xor)+" ADR:"+addr+" CFG:x"+hexOf(cfg_val)+" SN:x"+hexOf(sn));
		byte[] buffer = new byte[5];
		buffer[0] = (byte)addr;
		buffer[1] = (byte)(addr >> 8);
		buffer[2] = xor;
		buffer[3] = 123;
		cfg_val += ((byte)(buffer[3] ^ sn));
		buffer[4] = (byte) -cfg_val;
		sendNormalMessage(true,0x0F00,buffer);
	}
	//-----------------------------------------------------------------------------------------
	public void makeConfigSetting(String setting, XmlReader.Config config, List<Byte> configBuffer)
	{
		long bit_mask, new_val;
		int x,y;
		int value = -1;
		
		// A config with selections maps a name to a stored value. Otherwise the setting is parsed
		// as a number, and Float.valueOf throws NumberFormatException for non-numeric text.
		if (config.selections.size() > 0)	// Selection type config
		{
			// There is no break, so when names repeat the last match wins. If nothing matches,
			// value stays -1 and nothing is sent.
			for (x=0;x<config.selections.size();x++)
				if (config.selections.get(x).name.equals(setting))
					value = config.selections.get(x).value;
			
			if (value >= 0)
			{
				// The field starts at bit address&7 of byte address>>3, and each loop pass covers
				// one byte until bits plus that offset are spanned. Each XOR byte is (current ^
				// new) masked to the field, so XORing it into the current byte sets the field and
				// leaves the other bits alone. Example: address 13, bits 3, value 5 and current
				// byte 0x3F give mask 0xE0 and new 0xA0. The XOR byte is (0x3F^0xA0)&0xE0 = 0x80,
				// and 0x3F^0x80 = 0xBF holds 5 in bits 7..5.
				bit_mask = ((1L << config.bits)-1) << (config.address&7);
				new_val = ((long)value) << (config.address&7);
				List<Byte> xor = new ArrayList<Byte>();
				x = 0;
				y = config.address >> 3;
				while(x<(config.bits+(config.address&7)))
				{
					xor.add((byte) ((configBuffer.get(y) ^ unsignedValueOf((byte)new_val))
							& unsignedValueOf((byte)bit_mask)));
					bit_mask >>= 8;
					new_val >>= 8;
					x += 8;
					y += 1;
				}
				XorConfig(config.address>>3,xor);
			}
		}
		else
		{
			// The raw value is setting × divide + offset, the inverse of getConfigSetting. A
			// negative result sends nothing, and the long cast drops any fraction.
			float fvalue = Float.valueOf(setting);
			if (config.divide != 1)
				fvalue *= config.divide;
			if (config.offset != 0)
				fvalue += config.offset;
			if (fvalue >= 0)
			{
				bit_mask = ((1L << config.bits)-1) << (config.address&7);
				new_val = ((long)fvalue) << (config.address&7);
				List<Byte> xor = new ArrayList<Byte>();
				x = 0;
				y = config.address >> 3;
				while(x<(config.bits+(config.address&7)))
				{
					xor.add((byte) ((configBuffer.get(y) ^ unsignedValueOf((byte)new_val))
							& unsignedValueOf((byte)bit_mask)));
					bit_mask >>= 8;
					new_val >>= 8;
					x += 8;
					y += 1;
				}
				XorConfig(config.address>>3,xor);
			}
		}
	}
	//-----------------------------------------------------------------------------------------
	public String getConfigSetting(long value, XmlReader.Config config)
	{
		String ret = null;
		// Reverses the scaling in makeConfigSetting as (value − offset) / divide; for example,
		// value 250, offset 50 and divide 10 give "20.0". A divide other than 1 takes precedence
		// over selections.
		long adjusted = value - config.offset;
		if (config.divide != 1)
		{
			double dividend = adjusted;
			double divisor = config.divide;
			ret = String.valueOf(dividend / divisor);
		}
		else
		{
			if (config.selections.size() > 0)	// Selection type config
			{
				// Returns the name whose value equals adjusted (the last one if values repeat), or
				// null when none matches.
				for (int x=0;x<config.selections.size();x++)
					if (config.selections.get(x).value == adjusted)
						ret = config.selections.get(x).name;
			}
			else ret = String.valueOf(adjusted);
		}
		Log.i(TAG,"getConfigSetting "+config.name+":"+config.address+":"+config.value);
		return ret;
	}
	
	//-----------------------------------------------------------------------------------------
	
	public void XorConfig(int address, List<Byte> data)
	{
		// The frame is 2, 4, the address low and high bytes, a one-byte count, then the XOR bytes.
		byte[] buffer = new byte[5+data.size()];
		buffer[0] = 2;
		buffer[1] = 4;
		buffer[2] = (byte)address;
		buffer[3] = (byte)(address >> 8);
		buffer[4] = (byte)data.size();
		for (int x=0;x<data.size();x++)
		{	Log.i(TAG,"XOR:"+unsignedValueOf(data.get(x)));
		  buffer[5 + x] = data.get(x);
		}
		LaunchActivity.mService.writeRXCharacteristic(buffer);
		Log.i(TAG,"setConfigCommand sent "+address+":"+data.size());
	}
	
	//-----------------------------------------------------------------------------------------
	
	public void getConfigCommand(int index, int address, int length)
	{
		// The frame is 2, 3, the index byte, then the address and the length, each sent low byte
		// first.
		byte[] buffer = new byte[7];
		buffer[0] = 2;
		buffer[1] = 3;
		buffer[2] = (byte)index;
		buffer[3] = (byte)address;
		buffer[4] = (byte)(address >> 8);
		buffer[5] = (byte)length;
		buffer[6] = (byte)(length >> 8);
		LaunchActivity.mService.writeRXCharacteristic(buffer);
		Log.i(TAG,"getConfigCommand sent "+index+":"+address+":"+length);
	}
	
	//-----------------------------------------------------------------------------------------
	
	public void writeFirmware(int frame, int len, byte[] data, boolean encrypted)
	{
		// data must hold at least len bytes. Bit 7 of the length byte marks unencrypted data, so
		// len must stay below 128, and frame is cut to its low byte.
		byte[] buffer = new byte[4+len];
		buffer[0] = 2;
		buffer[1] = 5;
		buffer[2] = (byte)frame;
		buffer[3] = (byte)len;
		if (!encrypted)
			buffer[3] |= 0b10000000;
		for (int x=0;x<len;x++)
			buffer[x+4] = data[x];
		LaunchActivity.mService.writeRXCharacteristic(buffer);
	}
	
	//-----------------------------------------------------------------------------------------
	
	public void sendBootCommand()
	{
		// Sub-command 1. The restart, reset and identity methods below differ only in this byte
		// (2, 0 and 6).
		byte[] buffer = new byte[2];
		buffer[0] = 2;
		buffer[1] = 1;
		LaunchActivity.mService.writeRXCharacteristic(buffer);
		Log.i(TAG,"BOOT command sent");
	}
	//-----------------------------------------------------------------------------------------
	
	public void sendRestartCommand()
	{
		byte[] buffer = new byte[2];
		buffer[0] = 2;
		buffer[1] = 2;
		LaunchActivity.mService.writeRXCharacteristic(buffer);
		Log.i(TAG,"RESTART command sent");
	}
	//-----------------------------------------------------------------------------------------
	
	public void sendResetCommand()
	{
		byte[] buffer = new byte[2];
		buffer[0] = 2;
		buffer[1] = 0;
		LaunchActivity.mService.writeRXCharacteristic(buffer);
		Log.i(TAG,"RESET command sent");
	}
	//-----------------------------------------------------------------------------------------
	
	public void sendIdentityRequest()
	{
		byte[] buffer = new byte[2];
		buffer[0] = 2;
		buffer[1] = 6;
		LaunchActivity.mService.writeRXCharacteristic(buffer);
		Log.i(TAG,"IDENT command sent");
	}
	//-----------------------------------------------------------------------------------------
	
	public void sendGetLrulist(int index)
	{
		// Sub-command 7, followed by the list index cut to one byte.
		byte[] buffer = new byte[3];
		buffer[0] = 2;
		buffer[1] = 7;
		buffer[2] = (byte)index;
		LaunchActivity.mService.writeRXCharacteristic(buffer);
		Log.i(TAG,"send GET LRU LIST : "+index);
	}
	//-----------------------------------------------------------------------------------------

}
