/*
 * Builds and parses a compact tag-length-value byte list in byteList. Each tag byte holds an id in
 * its top 5 bits and the item length minus one in its low 3 bits, so an item carries 1 to 8 bytes.
 * The Add methods append strings, little-endian numbers and stream markers. The read side walks
 * the list with the shared cursor index: LookForStreamTag leaves it just past a matching marker,
 * and UpdateGaugeAttributes sets it from its argument, finds the NAME_TAG equal to a gauge's name
 * and applies the NEW_ items that follow to that gauge.
 */
package com.velteren.setview;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Custom {
    public static final String TAG = "CustomClass";
    public static final byte NAME_TAG = (byte)0x10;
    public static final byte NEW_NAME_TAG = (byte)0x18;
    public static final byte NEW_UNITS_TAG = (byte)0x20;
    public static final byte NEW_MIN_TAG = (byte)0x28;
    public static final byte NEW_MAX_TAG = (byte)0x30;
    public static final byte NEW_DECIMALS_TAG = (byte)0x38;
    public static final byte NEW_DIVIDE_TAG = (byte)0x40;
    public static final byte NEW_ARC_TAG = (byte)0x48;
    public static final byte STREAM_TAG = (byte)0x08;

    /**
     * Holds the encoded items in order. index is the read position into it, shared by all read
     * methods and advanced past every item they read.
     */
    public List<Byte> byteList = new ArrayList<>();
    public int index = 0;

    /**
     * Returns the low 3 bits plus one, so 0x0A gives 3 and 0x10 gives 1.
     */
    public byte GetTagLength(byte tag){
        return (byte)((tag & 0x07) + 1);
    }

    /**
     * Clears the length bits so tags compare by id; 0x1B gives 0x18.
     */
    public byte GetTagId(byte tag){
        return (byte)(tag & 0xF8);
    }

    /**
     * Stores length - 1 in the low bits, so 3 becomes 0x08 | 2 = 0x0A for STREAM_TAG. A zero
     * length is logged and encoded like 1, and lengths over 8 keep only their low 3 bits after the
     * minus one.
     */
    public byte AddLengthToTag(byte tag, int length){
        if(length == 0){
            Log.e(TAG, "tag with zero length");
       } else {
            length -= 1;
        }
        return (byte)((tag & 0xF8) | (length & 0x07));
    }

    /**
     * Appends a 3-byte stream marker: oper_1 as two little-endian bytes, then the low byte of
     * oper_2, which is what LookForStreamTag compares.
     */
    public void Add_VR_CAN_BLE_tag(int oper_1, int oper_2){
        byteList.add(AddLengthToTag(STREAM_TAG, 3));
        byteList.add((byte)oper_1);
        byteList.add((byte)(oper_1>>8));
        byteList.add((byte)oper_2);
    }

    public void AddString(byte tag, String str_b){
        // A tag cannot say 0 bytes, so an empty string goes out as one space.
        if(str_b.isEmpty()) str_b = " ";
        // Strings over 7 characters are cut to 7.
        int length = str_b.length();
        if(length > 7){
            length = 7;
        }
        byteList.add(AddLengthToTag(tag, length));
        for(int x = 0; x<length; x++){
            byteList.add(str_b.getBytes(Charset.forName("US-ASCII"))[x]);
        }
    }

    /**
     * The length is the number of bytes up to the highest non-zero one, and the bytes go out
     * lowest first: 0x1234 gives tag length 2 and bytes 0x34, 0x12. Zero and negative values take
     * one byte, the low byte.
     */
    public void AddValue(byte tag, long value){
        int length = 1;
        long remain = value;
        while((remain >> 8) > 0){
            remain = remain >> 8;
            length += 1;
        }
        Log.i(TAG,"AddValue " + tag + " : " + value);
        byteList.add(AddLengthToTag(tag, length));
        for(int x = 0; x < length; x++) {
            byteList.add((byte)(value & 0xFF));
            value = value >> 8;
        }
    }

    /**
     * Searches forward from the current index, hopping from tag to tag by 1 + length, for a stream
     * marker with these operands. On a match, index is left just past the marker at the item after
     * it; otherwise it is left at or past the last byte.
     */
    public boolean LookForStreamTag(int oper_1, int oper_2){
        boolean is_it_found = false;
        byte find = AddLengthToTag(STREAM_TAG, 3);

        while((!is_it_found)&&(index < (byteList.size()-1))){
            if(   (byteList.get(index  ) == find)
                &&(byteList.get(index+1) == (byte)oper_1)
                &&(byteList.get(index+2) == (byte)(oper_1>>8))
                &&(byteList.get(index+3) == (byte)oper_2))
            {
                is_it_found = true;
                Log.i(TAG,"match " + String.format ("VR_CAN_BLE %X %X",oper_1,oper_2));
            }
            index += 1+GetTagLength(byteList.get(index));
            Log.i(TAG,"index " + index);
        }
        return is_it_found;
    }

    private int unsignedValueOf(byte val) {
        int i = val;
        if (val < 0) {
            i += 256;
        }
        return i;
    }

    /**
     * Reads the item at index as an unsigned little-endian number and moves index past it, so
     * bytes 0x34, 0x12 give 0x1234.
     */
    private long ReadLong(){
        long return_value = 0;
        int length = GetTagLength(byteList.get(index++));
        long byte_val;

        for(int x = 0; x < length; x++){
            byte_val = unsignedValueOf(byteList.get(index));
            return_value |= (byte_val << (8*x));
            index++;
        }
        Log.i(TAG,"ReadLong " + return_value);
        return return_value;
    }

    /**
     * Reads the string item at index and moves index past it. '?' bytes come out as the degree
     * sign, and %C turns letters to upper case. On any exception it returns an empty string with
     * index only partly advanced.
     */
    private String ReadString(){
        Byte byte_val = 0;
        StringBuilder str_b = new StringBuilder();
        int length = GetTagLength(byteList.get(index++));

        try {
            for (int x = 0; x < length; x++) {
                byte_val = byteList.get(index);
                if (byte_val == '?') {
                    str_b.append('\u00B0');
                } else {
                    str_b.append(String.format("%C", byte_val));
                }
                index++;
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "Exception = " + byte_val );
            return "";
        }

        return str_b.toString();
    }

    /**
     * First loop: starting from index2, it compares each NAME_TAG string with the gauge name and
     * skips the NEW_ items of other entries; any other tag id ends the search.
     */
    public void UpdateGaugeAttributes(XmlReader.Gauge g, int index2){
        index = index2;
        boolean found_parameter_b = false;

        while((!found_parameter_b)&&(index < (byteList.size()-1))){
            switch(GetTagId(byteList.get(index))){
                case NAME_TAG:
                    if(ReadString().equals(g.name)){
                        Log.i(TAG, "gauge name found: " + g.name );
                        found_parameter_b = true;
                    }
                    // continue is used because ReadString has already moved index past the name.
                    continue;
                case NEW_NAME_TAG:
                case NEW_UNITS_TAG:
                case NEW_MIN_TAG:
                case NEW_MAX_TAG:
                case NEW_DECIMALS_TAG:
                case NEW_DIVIDE_TAG:
                case NEW_ARC_TAG:
                    index += 1+GetTagLength(byteList.get(index));
                    break;
                default:
                    index = byteList.size();                    // done with custom data
                    break;
            }
        }

        // Applies each NEW_ item after the matching name until another tag ends the loop, such as
        // the next NAME_TAG, a stream marker or NEW_ARC_TAG, which is not listed here.
        if(found_parameter_b){
            while(index < (byteList.size()-1)){                                        // continue through the list of changes till the end
                switch(GetTagId(byteList.get(index))){
                    case NEW_NAME_TAG:
                        g.name = ReadString();
                        Log.i(TAG, "sub name " + g.name);
                        continue;

                    case NEW_UNITS_TAG:
                        g.units =  ReadString();
                        Log.i(TAG, "sub units " + g.units);
                        continue;

                    case NEW_MIN_TAG:
                        g.min =  (int)ReadLong();
                        Log.i(TAG, "sub min " + g.min);
                        continue;

                    case NEW_MAX_TAG:
                        g.max = (int)ReadLong();
                        Log.i(TAG, "sub max " + g.max);
                        continue;

                    case NEW_DECIMALS_TAG:
                        g.decimal =  (int)ReadLong();
                        // Limits decimals to -1..3: 255 and values below -1 become -1, and 5
                        // becomes 3.
                        if((g.decimal < -1) || (g.decimal ==255)){
                            g.decimal = -1;
                        } else {
                            if(g.decimal > 3){ g.decimal = 3; }
                        }

                        Log.i(TAG, "sub decimal " + g.decimal);
                        continue;

                    case NEW_DIVIDE_TAG:
                        // The divide item is read only to move past it.
                        int divide_val =  (int)ReadLong();
                        Log.i(TAG, "sub divide (ignored) " + divide_val);
                        continue;

                    default:
                        index = byteList.size();                    // done with custom data
                    break;
                }
            }
        }
    }

}
