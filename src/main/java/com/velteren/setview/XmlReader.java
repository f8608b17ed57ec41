/*
 * Reads a compiled XML resource with Android's pull parser and turns parts of it into in-memory
 * descriptions of units and their dashboard layouts. Each public lookup first calls zeroXml to
 * reopen the parser, so it always scans from the start of the document, and it tracks its position
 * in the tree with local flags instead of building a tree. AddLRUfromPID unpacks ids from a raw
 * byte buffer with bitsFromBuffer, matches them against app and model tags, and appends the filled
 * unit to listOfLRUs. getDashDetailsfromCanMessageId collects a dash's CAN light and gauge
 * definitions, then, once the requested message id and type is seen, places references to them
 * into portrait rows or landscape columns.
 */
package com.velteren.setview;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class XmlReader {
	/**
	 * Single read cursor shared by every method here; the lookups reopen it through zeroXml, and
	 * the attribute helpers read whatever tag it currently sits on.
	 */
	private XmlResourceParser parser = null;
	private Resources res;
	private int res_id;

	/**
	 * Units appended by AddLRUfromPID, one per call that finds a matching model; this class never
	 * clears the list.
	 */
	List<LRUnit> listOfLRUs;

    XmlReader(Resources resources, int resource_id){
    	this.res = resources;
    	this.res_id = resource_id;
    	// Opens the parser at construction, so the attribute helpers and findTag have a parser
    	// before any lookup runs.
    	zeroXml();
    	listOfLRUs = new ArrayList<>(); 
    }
    
	/**
	 * Closes any open parser and opens a new one on the same resource id, which rewinds reading to
	 * the document start; if opening throws, the exception is only printed and parser stays null.
	 */
	private void zeroXml(){
    	try {
    		if(null != this.parser)
    		{
    			this.parser.close();
    			this.parser = null;
    		}
    		this.parser = res.getXml(res_id);
		}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Linear scan of the current tag's attributes that stops at the first exact name match;
     * returns null when the parser is null, the name is absent, or the current event carries no
     * attributes.
     */
    private String getAttributeValue(String attr){
    	String value = null;
    	int i = 0;
    	int len;
    	if (null != parser)
    	{
    		len = parser.getAttributeCount();
    	    while ((null == value)&&(i<len)) {
    	    	if (parser.getAttributeName(i).equals(attr))
    	    	{
    	    		value = parser.getAttributeValue(i);
    	    	}
    	    	else
    	    	{
    	    		i++;
    	    	}
    	    }
    	}
    	return value;
    }

    /**
     * Substitutes the default only when the attribute is absent, e.g. a gauge without "max" yields
     * "1000" from getAttributeValue("max","1000").
     */
    private String getAttributeValue(String attr, String default_string){
    	String value = getAttributeValue(attr);
    	if(value == null) value = default_string;
    	return value;
    }
    
    /**
     * Advances from the current position to the next start tag with this name, consuming every
     * event on the way; returns false at end of document or when reading throws.
     */
    private boolean findTag(String tag){
    	boolean found = false;
    	try {
        	if(null != parser)
        	{
	        	int evType = parser.next();
	        	while((!found)&&(evType != XmlResourceParser.END_DOCUMENT))
	        	{
	        		if((evType == XmlResourceParser.START_TAG)&&(parser.getName().equals(tag)))
	        		{
	        			found = true;
	        		}
	        		else evType = parser.next();
	        	}
        	}
		} catch (Exception e) {
			e.printStackTrace(); 
			return false;
		}
    	return found;
    }
    
    /**
     * Filled by AddLRUfromPID: ids come from the byte buffer, names and firmware from the matching
     * app and model tags, and the lists from the diag, config and can tags that follow.
     */
    public class LRUnit
    {
    	public String name;
    	public String app;
    	int model_id;
    	int serial_nr;
    	int app_id;
    	int fw_version;
    	int sub_id;
    	int firmware_offset;
    	String firmware;
    	int config_size;
    	int config_checksum_address;
    	int config_checksum_offset;
    	int firmware_checksum_address;
    	int diag_mode_id;
    	int diag_mode_addr;
    	List<Diag> listOfDiags;
    	List<Config> listOfConfigs;
    	List<Can> listOfCanMsgs;
    }

	/**
	 * canMsgList holds every CAN definition of the matched dash; the row and column lists hold
	 * references to those same Light and Gauge objects, not copies.
	 */
	public class Dash
	{
    	public String name;
    	List<Can> canMsgList; 
    	List<PortraitRow> portraitRowList;
    	List<LandscapeColumn> landscapeColumnList;
	}

	public class PortraitRow
	{
    	List<Light> lights;
    	List<Gauge> gauges;
	}

	public class LandscapeColumn
	{
    	List<Light> lights;
    	List<Gauge> gauges;
	}

	/**
	 * lights and gauges are created only by getDashDetailsfromCanMessageId; CAN entries made by
	 * AddLRUfromPID leave them null.
	 */
	public class Can
	{
 		public int id;
 		int type;
 		int timeout;
 		List<Light> lights;
 		List<Gauge> gauges;
	}

	/**
	 * min, max, divide, decimal and offset default to 0, 1000, 1, 0 and 0 when their attributes
	 * are absent; can_index and sometimes decimal are set later, when a layout entry picks this
	 * gauge.
	 */
	public static class Gauge
	{
 		public String name;
 		String units;
 		int addr; 
 		int bits;
 		int min;
 		int max;
 		String invalid;
 		int divide;
 		int decimal;
 		int offset;
 		String spec;
 		int can_index;
	}

	public class Light
	{
 		public String name;
 		public int color; 
 		int addr;
 		int can_index;
	}

	public class Diag
	{
 		String type;
 		String name;
 		String desc;
 		int cmd;
	}

	public class Config
	{
 		public String name;
 		public int address;
 		int bits;
 		int divide;
 		int offset;
 		String name0;
 		String access;
 		String value;
 		List<Selection> selections;
	}

	public class Selection
	{
 		public String name;
 		int value;
	}
	
	/**
	 * Reads a signed byte as 0..255, e.g. -1 (bits 0xFF) becomes 255.
	 */
	private int unsignedValueOf (byte val) {
	    return val < 0 ? val + 256 : val;
	}
	
	/**
	 * Treats the buffer as little-endian bits: bytes from last_byte down to start_byte are packed
	 * so higher indices become more significant, then the low bits below start_bit are shifted out
	 * and the result is masked to length bits. Example for start_bit 27, length 18: start_byte 3,
	 * last_byte (27+18+1)/8 = 5, shift 3, so val = b5*65536 + b4*256 + b3, shifted right 3 and
	 * masked with 0x3FFFF.
	 */
	private int bitsFromBuffer(byte buffer[], int start_bit, int length){
		int val, x,mask;
		int start_byte = start_bit / 8;
		int last_byte = (start_bit + length + 1) / 8;
		int shift = start_bit - (start_byte * 8);

		val = 0;
		for(x = last_byte; x >= start_byte; x--)
		{
			val *= 0x100;
			val += unsignedValueOf(buffer[x]);
		}
		val >>= shift;
		mask = (1<<length)-1;
		return val & mask;
	}

	/**
	 * The widest read, sub_id at bits 96..103, touches index (96+8+1)/8 = 13, so the buffer must
	 * hold at least 14 bytes or this throws before any XML is read.
	 */
	public void AddLRUfromPID(byte buffer[]) throws IOException, XmlPullParserException{
		int evType;
		LRUnit newLRU = new LRUnit();
		
		newLRU.model_id = bitsFromBuffer(buffer, 16, 11);
		newLRU.serial_nr = bitsFromBuffer(buffer, 27, 18);
		newLRU.app_id = bitsFromBuffer(buffer, 64, 16);
		newLRU.fw_version = bitsFromBuffer(buffer, 48, 8);
		newLRU.sub_id = bitsFromBuffer(buffer, 96, 8);
	    newLRU.listOfDiags = new ArrayList<>(); 
	    newLRU.listOfConfigs = new ArrayList<>(); 
	    newLRU.listOfCanMsgs = new ArrayList<>(); 
	    String lru_name = null;
	    String app_name = null;
	    String diag_name = null;
	    String config_name = null;
	    boolean model_id_found = false;
	    boolean app_id_found = false;
	    boolean done = false;

	    // Rewinds to the document start so every unit lookup sees all lru blocks.
	    zeroXml();
        evType = parser.next();
        while ((!done)&&(evType != XmlResourceParser.END_DOCUMENT))
        {
        	switch(evType) 
        	{
        		case XmlResourceParser.START_TAG: 
        			switch(parser.getName())
        			{
        			// Remembered for every lru, but copied into the unit only when a model inside
        			// it matches.
        			case "lru":
        				lru_name = getAttributeValue("name");
        				break;
        			case "app":
        				// An app whose id differs clears app_id_found, so models under another app
        				// cannot match.
        				if(Integer.parseInt(getAttributeValue("id")) == newLRU.app_id)
        				{
        					app_name = getAttributeValue("name");
        					app_id_found = true;
        				}
        				else
        				{
        					app_id_found = false;
        				}
        				break;
        			case "model":
        				if(app_id_found && Integer.parseInt(getAttributeValue("id")) == newLRU.model_id)
        				{
        					newLRU.name = lru_name;
        					newLRU.app = app_name;
        					config_name = getAttributeValue("config");
        					diag_name = getAttributeValue("diag");
        					newLRU.firmware = getAttributeValue("firm");
                			String firm_off = getAttributeValue("firm_off");
                			// Missing firm_off means offset 0; a present one must parse as an
                			// integer.
                			if(firm_off != null) newLRU.firmware_offset = Integer.parseInt(firm_off);
                			else newLRU.firmware_offset = 0;
        					model_id_found = true;
        				}
        				break;
        			case "diag":
        				// Reads consecutive test children. The event that ends this inner loop is
        				// not handled by the outer switch, because the outer loop calls
        				// parser.next() again at its bottom.
        				if(model_id_found && getAttributeValue("name").equals(diag_name))
        				{
        					newLRU.diag_mode_id = Integer.parseInt(getAttributeValue("mode_id"));
        					newLRU.diag_mode_addr = Integer.parseInt(getAttributeValue("mode_addr"));
        					while((parser.next() == XmlResourceParser.START_TAG) && (parser.getName().equals("test")))
        					{
        						Diag newDiag = new Diag();
        						newDiag.cmd = Integer.parseInt(getAttributeValue("cmd"));
        						newDiag.type = getAttributeValue("type");
        						newDiag.name = getAttributeValue("name");
        						newDiag.desc = getAttributeValue("desc");
        						newLRU.listOfDiags.add(newDiag);
        						//now skip this tag
        				        int depth = parser.getDepth();
        						while((parser.next() != XmlResourceParser.END_TAG) || (parser.getDepth() > depth))
        						{
        						}
        					}
        				}
        				break;
        			case "config":
        				// name is required here: a config tag without it throws
        				// NullPointerException from equals.
        				if(model_id_found && getAttributeValue("name").equals(config_name))
        				{
        					newLRU.config_size = Integer.parseInt(getAttributeValue("size"));
                			String csum_addr = getAttributeValue("csum_addr");
                			if(csum_addr != null)
                			{
                				newLRU.config_checksum_address = Integer.parseInt(csum_addr);
                				// When csum_addr is given, csum_offset must be given too, or
                				// parseInt receives null and throws.
                				newLRU.config_checksum_offset = Integer.parseInt(getAttributeValue("csum_offset"));
                			}
                			else
                			{
                				newLRU.config_checksum_address = 0;
                				newLRU.config_checksum_offset = 0;
                			}
                			String firm_cs_addr = getAttributeValue("firm_cs_addr");
                			if(firm_cs_addr != null)
                			{
                				newLRU.firmware_checksum_address = Integer.parseInt(firm_cs_addr);
                			}
                			else
                			{
                				newLRU.firmware_checksum_address = 0;
                			}
	        				//now we need properties
	        				while((parser.next() == XmlResourceParser.START_TAG) && (parser.getName().equals("property"))) 
	        				{
	        					Config newConfig = new Config();
	        					newConfig.name0 = getAttributeValue("name");
	        					// Left null here; this method never fills name or value.
	        					newConfig.name = null;
	        					newConfig.value = null;
	        					newConfig.access = getAttributeValue("access");
		    					newConfig.address = Integer.parseInt(getAttributeValue("address"));
		    					newConfig.bits = Integer.parseInt(getAttributeValue("bits"));
		    					String divide = getAttributeValue("divide");
		    					if(divide == null)
		    					{
		    						newConfig.divide = 1;
		    					}
		    					else
		    					{
		    						newConfig.divide = Integer.parseInt(divide);
		    					}
		    					String offset = getAttributeValue("offset");
		    					if(offset == null)
		    					{
		    						newConfig.offset = 0;
		    					}
		    					else
		    					{
		    						newConfig.offset = Integer.parseInt(offset);
		    					}
		    					newConfig.selections = new ArrayList<>();
		    					//read up to the end of this property, collecting its items
		    					int depth = parser.getDepth();
		    					while((parser.next() != XmlResourceParser.END_TAG) || (parser.getDepth() > depth))
		    					{
		    						if((parser.getEventType() == XmlResourceParser.START_TAG) && 
		    								(parser.getName().equals("item")))
		    						{
		    							Selection newSelection = new Selection();
		    							newSelection.name = getAttributeValue("name");
		    							newSelection.value = Integer.parseInt(getAttributeValue("value"));
		    							newConfig.selections.add(newSelection);
		    						}
		    					}
	        					newLRU.listOfConfigs.add(newConfig);
	        				}
        				}
        				break;
        			case "can":
        					// Only id and type are read for a unit; its lights and gauges stay
        					// null.
        					if(model_id_found)
        					{
	        					Can newCanMsg = new Can();
	        					newCanMsg.id = Integer.parseInt(getAttributeValue("id"));
	        					newCanMsg.type = Integer.parseInt(getAttributeValue("type"));
	        					newLRU.listOfCanMsgs.add(newCanMsg);
        					}
        				break;
        			default:
        				
    	    		}
        			break;
        		case XmlResourceParser.END_TAG:		        
        			switch(parser.getName())
        			{
        				case "lru":
        					// The first lru that contained a matching model is stored and ends the
        					// scan; for non-matching lru blocks scanning continues and lru_name is
        					// overwritten by the next one.
        					if(model_id_found)
        					{
            					listOfLRUs.add(newLRU);
            					done = true;
        					}
        					break;
        				case "app":
        					// Leaving an app keeps app_id_found true only once a model has
        					// matched; otherwise it resets to false.
        					app_id_found = model_id_found;
        					break;
        			}
        			break;
        	}	        			        	
	        evType = parser.next();
        }
	}

	/**
	 * Returns the dash containing the CAN message with this id and type. If none matches, the
	 * result still holds the last dash's CAN definitions, empty layout lists and the last lru name
	 * read.
	 */
	public Dash getDashDetailsfromCanMessageId(int msg_id, int msg_type, int can_index_offset) throws IOException, XmlPullParserException{
		int evType;
		Dash dash = new Dash();
		dash.canMsgList  = new ArrayList<>(); 
		dash.portraitRowList  = new ArrayList<>(); 
		dash.landscapeColumnList  = new ArrayList<>(); 

	    boolean done = false;
	    boolean can_id_found = false;
	    boolean in_can = false;
	    String light_name;
	    String gauge_name;
	    String gauge_units;
	    String gauge_decimal;
	    boolean found_gauge;
	    boolean found_light;
	    boolean in_portrait = false;

	    // Rewinds so the search covers every dash from the document start.
	    zeroXml();
        evType = parser.next();
        while ((!done)&&(evType != XmlResourceParser.END_DOCUMENT))
        {
        	switch(evType) 
        	{
    		case XmlResourceParser.START_TAG: 
	        	switch(parser.getName())
	        	{
	        	case "dash":
	        		// Each dash starts with empty lists, so only the definitions of the dash being
	        		// read can be referenced by its layout.
	        		dash.canMsgList.clear();
	        		dash.portraitRowList.clear();
	        		dash.landscapeColumnList.clear();
	        		break;
	        	case "lru":
	        		dash.name = getAttributeValue("name");
	        		break;
	        	case "can":
	        		in_can = true;
	        		Can new_can = new Can();
        			new_can.id = Integer.parseInt(getAttributeValue("id"));
        			new_can.type = Integer.parseInt(getAttributeValue("type"));
        			new_can.timeout = Integer.parseInt(getAttributeValue("timeout"));
	        		dash.canMsgList.add(new_can);
	        		dash.canMsgList.get(dash.canMsgList.size()-1).lights  = new ArrayList<>(); 
	        		dash.canMsgList.get(dash.canMsgList.size()-1).gauges  = new ArrayList<>();
	        		// Once set, can_id_found is never reset, so every later layout tag, up to this
	        		// dash's end tag, is treated as part of the wanted dash.
	        		if((new_can.id == msg_id)&&(new_can.type == msg_type))
	        		{
	        			can_id_found = true;
	        		}
	        		break;
	        	case "light":
	        		// Inside a can tag, a light is a definition; outside it, after a match, it is
	        		// a layout reference.
	        		if(in_can)
	        		{
	        			Light new_light = new Light();
	        			new_light.name = getAttributeValue("name");
	        			// The color attribute is required: getColor switches on the string and a
	        			// null switch value throws NullPointerException.
	        			new_light.color = getColor(getAttributeValue("color"));
	        			new_light.addr = Integer.parseInt(getAttributeValue("addr"));
	        			dash.canMsgList.get(dash.canMsgList.size()-1).lights.add(new_light);
	        		}
	        		else if(can_id_found)
	        		{
	        			light_name = getAttributeValue("name");
	        			found_light = false;
	        			//find the corresponding light
	        			for(int can_index = 0; ((can_index < dash.canMsgList.size()) && (!found_light)); can_index++)
	        			{
	        	    		for(int light_index = 0; ((light_index < dash.canMsgList.get(can_index).lights.size()) && (!found_light)); light_index++)
	        	    		{
	        	        		Light light = dash.canMsgList.get(can_index).lights.get(light_index);
	        	        		if(light.name.equals(light_name))
	        	        		{
	        	        			found_light = true;
	        	        			light.can_index = can_index + can_index_offset;
	        	        			if(in_portrait)
	        	        			{
	        	        				dash.portraitRowList.get(dash.portraitRowList.size()-1).lights.add(light);
	        	        			}
	        	        			else
	        	        			{
	        	        				dash.landscapeColumnList.get(dash.landscapeColumnList.size()-1).lights.add(light);
	        	        			}
	        	        		}
	        	    		}        				
	        			}
	        		}
	        		break;
	        	case "gauge":
	        		if(in_can)
	        		{
	        			Gauge new_gauge = new Gauge();
	        			new_gauge.name = getAttributeValue("name");
	        			new_gauge.units = getAttributeValue("units");
	        			new_gauge.addr = Integer.parseInt(getAttributeValue("addr"));
	        			new_gauge.bits = Integer.parseInt(getAttributeValue("bits"));
	        			new_gauge.min = Integer.parseInt(getAttributeValue("min","0"));
	        			new_gauge.max = Integer.parseInt(getAttributeValue("max","1000"));
	        			new_gauge.invalid = getAttributeValue("invalid");
	        			new_gauge.divide = Integer.parseInt(getAttributeValue("divide","1"));
	        			new_gauge.decimal = Integer.parseInt(getAttributeValue("decimal","0"));
	        			new_gauge.offset = Integer.parseInt(getAttributeValue("offset","0"));
	        			new_gauge.spec = getAttributeValue("spec");
	        			dash.canMsgList.get(dash.canMsgList.size()-1).gauges.add(new_gauge);
	        		}
	        		else if(can_id_found)
	        		{
	        			//find the corresponding gauge
	        			gauge_name = getAttributeValue("name");
	        			// Layout units are reduced to a category, so layout "PSI" matches a
	        			// definition in "BAR" because both map to "press"; units outside the table
	        			// give null, which matches any definition.
	        			gauge_units = getUnitsType(getAttributeValue("units"));
	        			gauge_decimal = getAttributeValue("decimal");
	        			found_gauge = false;
	        			for(int can_index = 0; ((can_index < dash.canMsgList.size()) && (!found_gauge)); can_index++)
	        			{
	        	    		for(int gauge_index = 0; ((gauge_index < dash.canMsgList.get(can_index).gauges.size()) && (!found_gauge)); gauge_index++)
	        	    		{
	        	        		Gauge gauge = dash.canMsgList.get(can_index).gauges.get(gauge_index);
	        	        		if((gauge.name.equals(gauge_name))&&((gauge_units == null)||(gauge_units.equals(getUnitsType(gauge.units)))))
	        	        		{
	        	        			found_gauge = true;
	        	        			gauge.can_index = can_index + can_index_offset;
	        	        			// This changes the shared Gauge object itself, so the new
	        	        			// decimal also shows through canMsgList.
	        	        			if(gauge_decimal != null)
	        	        			{
	        	        				gauge.decimal = Integer.parseInt(gauge_decimal);
	        	        			}
	        	        			if(in_portrait)
	        	        			{
	        	        				dash.portraitRowList.get(dash.portraitRowList.size()-1).gauges.add(gauge);
	        	        			}
	        	        			else
	        	        			{
	        	        				dash.landscapeColumnList.get(dash.landscapeColumnList.size()-1).gauges.add(gauge);
	        	        			}
	        	        		}
	        	    		}        				
	        			}
	        		}
	        		break;
	        	case "portrait":
	        		// in_portrait starts false, so layout entries before any portrait tag go into
	        		// landscape columns.
	        		in_portrait = true;
	        		break;
	        	case "landscape":
	        		in_portrait = false;
	        		break;
	        	case "row":
	        		// Rows and columns are kept only after the match and outside can definitions;
	        		// otherwise later lights and gauges are placed in the previously added one.
	        		if(can_id_found && !in_can){
	        			//description has been found, need to store the row
	        			PortraitRow new_row = new PortraitRow();
	        			dash.portraitRowList.add(new_row);
	    	    		dash.portraitRowList.get(dash.portraitRowList.size()-1).lights  = new ArrayList<>(); 
	    	    		dash.portraitRowList.get(dash.portraitRowList.size()-1).gauges  = new ArrayList<>();
	        		}
	        		break;
	        	case "column":
	        		if(can_id_found && !in_can){
	        			//description has been found, need to store the column
	        			LandscapeColumn new_col = new LandscapeColumn();
	        			dash.landscapeColumnList.add(new_col);
	    	    		dash.landscapeColumnList.get(dash.landscapeColumnList.size()-1).lights  = new ArrayList<>(); 
	    	    		dash.landscapeColumnList.get(dash.landscapeColumnList.size()-1).gauges  = new ArrayList<>();
	        		}
	        		break;
	        	default: break;
	        	}
        		break;
        	case XmlResourceParser.END_TAG:		        
    			switch(parser.getName())
    			{
					case "can":
						in_can = false;
						break;
					case "dash":
						// Only the end of the matching dash stops the scan; earlier dash end tags
						// are passed over.
						if(can_id_found)
						{
    						done = true;
						}
						break;
				}
    			break;
        	}
         	// Not advancing after done leaves the parser on the matching dash's end tag.
         	if(!done) evType = parser.next();
        }
        return dash;
	}

	/**
	 * Maps pressure units to "press" and the two degree units to "temp"; null and any other string
	 * give null.
	 */
	private String getUnitsType(String units){
		if(units != null)
		{
			switch(units){
				case "BAR":
				case "PSI":
					return "press";
				case "\u00b0C":
				case "\u00b0F":
					return "temp";
				default:
					break;
			}
		}
		return null;
	}
	
	/**
	 * Names other than yellow, red and blue give white.
	 */
	private int getColor(String color_name){
		int color = Color.WHITE;
		switch (color_name)
		{
			case "yellow": color = Color.YELLOW; break;
			case "red": color = Color.RED; break;
			case "blue": color = Color.BLUE; break;
		}
		return color;
	}
}
