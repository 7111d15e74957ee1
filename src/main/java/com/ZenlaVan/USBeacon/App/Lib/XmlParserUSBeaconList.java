/*
 * Turns an XML device list into USBeaconData entries held in the instance's USBeaconList. parse
 * moves a pull parser onto the root, and readFeed walks its children, skipping count and passing
 * each device element to readDeviceData. Consecutive device elements form groups of four: the
 * first device of a group creates a new entry and adds it to the list, and all four fill the
 * per-distance slot chosen by their position in the group. readDeviceData sends known child tags
 * to readKeyData and extend_ tags to readDeviceExtData, while readText and skip move the parser
 * through single elements.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a USBeaconList from the <device> elements under <ZenlaVan>.
 */
public class XmlParserUSBeaconList 
{

	private static final String ns = null;
	/**
	 * Created once per parser instance, so calling parse twice appends to the same list.
	 */
	public USBeaconList		BeaconList;
	
	public XmlParserUSBeaconList()
	{
		BeaconList = new USBeaconList();
	}

	public void parse(InputStream in) throws XmlPullParserException, IOException 
    {
        try 
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            readFeed(parser);
        } 
        finally 
        {
            in.close();
        }     
    }


    private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, ns, "ZenlaVan");
        int index = 0;
        USBeaconData p = null;
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            int type = parser.getEventType();
            if(type != XmlPullParser.START_TAG)
            {
            	continue;
            }
            String name = parser.getName();
            if (name.equals("count")) 
            {
            	skip(parser);
            }
            else if (name.equals("device"))
            {
            	// The low two bits give the device's position within its group of four: devices 0
            	// to 7 get idx 0,1,2,3,0,1,2,3, so new entries are created at devices 0 and 4.
            	int idx = ( index & 0x03 );
            	if(idx == 0)
            	{
            		p = new USBeaconData();
            		p.group = "XML";
            	}
            	readDeviceData(p, idx, parser);
            	if(idx == 0)
            	{
            		// The entry goes into the list right after its first device is read; the next
            		// three devices keep writing into the same object through p, so the listed
            		// entry gains their data later.
            		BeaconList.addUSBeaconNotCompare(p);
            	}
            	++index;
            }
        }  
    }

    private void readDeviceData(USBeaconData p, int idx, XmlPullParser parser) throws XmlPullParserException, IOException 
    {      
    	final String[] KeyList = { "id", "version", "name", "beacon_uuid", "mac_address", "mac_status", "distance",
    			 "describe", "tel", "url", "img", "note", "youtube",
    		};
    	parser.require(XmlPullParser.START_TAG, ns, "device");

        while (parser.next() != XmlPullParser.END_TAG) 
        {
            int type = parser.getEventType();
            if(type != XmlPullParser.START_TAG)
            {
            	continue;
            }
            String name = parser.getName();
            // 12 is the last index of the 13 keys in KeyList; the search counts down and ends at
            // -1 when the tag matches none of them.
            int key_id = 12;
            while(key_id >= 0)
            {
            	if(KeyList[key_id].equals(name))
            	{
            		break;
            	}
            	--key_id;
            }
            if(key_id >= 0)
            {
            	readKeyData(p, idx, parser, KeyList[key_id]);
            }
            else if(name.startsWith("extend_"))
            {
            	readDeviceExtData(p, idx, parser, name);
            }
            else
            {
            	skip(parser);//normal not here
            }
        } 		
    }
    
    /**
     * The name and content children of an extend_ element become one USBeaconExtraColumn, appended
     * to the extra list of the distance slot chosen by idx; a missing child leaves that part as
     * "".
     */
    private void readDeviceExtData(USBeaconData p, int idx, XmlPullParser parser, String key) throws XmlPullParserException, IOException
    {
    	parser.require(XmlPullParser.START_TAG, ns, key);
    	
    	String	Name = "";
    	String	Content = "";
    	while (parser.next() != XmlPullParser.END_TAG) 
        {
            int type = parser.getEventType();
            if(type != XmlPullParser.START_TAG)
            {
            	continue;
            }
            String name = parser.getName();            
            if (name.equals("name")) 
            {
            	parser.require(XmlPullParser.START_TAG, ns, "name");
                Name = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "name");  
            } 
            else if (name.equals("content"))
            {
            	parser.require(XmlPullParser.START_TAG, ns, "content");
                Content = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "content");
            }
            else
            {
            	skip(parser);
            }
        }  
    	// Dist.values()[idx] picks a Dist constant by declaration order, so idx 0 to 3 map to its
    	// first four constants.
    	USBeaconData.Dist dd = USBeaconData.Dist.values()[idx];
        USBeaconExtraColumn newExtra = new USBeaconExtraColumn(Name, Content);
        p.DistData.get(dd).extraData.add(newExtra);
    }
    

    /**
     * Stores one known element's text either on the entry itself or on the distance slot for idx.
     * mac_address and mac_status go to both places, so the entry keeps the value from the last
     * device in its group that carried them.
     */
    private void readKeyData(USBeaconData p, int idx, XmlPullParser parser, String key) throws IOException, XmlPullParserException 
    {
    	parser.require(XmlPullParser.START_TAG, ns, key);
        String Value = readText(parser);
    	parser.require(XmlPullParser.END_TAG, ns, key); 
    	
    	USBeaconData.Dist dd = USBeaconData.Dist.values()[idx];
    	USBeaconDistData data = p.DistData.get(dd);
    	
    	if(key.equals("id"))
    	{
    		// Integer.valueOf throws NumberFormatException for an empty or non-numeric value,
    		// which ends the parsing of the whole document.
    		p.id = Integer.valueOf(Value).longValue();
    	}
    	else if(key.equals("version"))
    	{
    		// A version such as "3.12" splits at the first dot into major 3 and minor 12; a value
    		// without a dot leaves both unchanged.
    		int idxF = Value.indexOf('.');
    		if(-1 != idxF)
    		{
    			String ma = Value.substring(0, idxF);
    			++idxF;
    			String mi = Value.substring(idxF);
    			p.major = Integer.valueOf(ma);
    			p.minor = Integer.valueOf(mi);
    		}
    	}
    	else if(key.equals("name"))
    	{
    		p.name = Value;
    	}
    	else if(key.equals("beacon_uuid"))
    	{
    		p.beaconUuid = Value;
    	}
    	else if(key.equals("mac_address"))
    	{
    		p.macAddress = Value;
    		data.mac_address = Value;
    	}
    	else if(key.equals("mac_status"))
    	{
    		p.mac_status = Value;
    		data.mac_status = Value;
    	}
    	else if(key.equals("distance"))
    	{
    		// distance is read but not stored
    	}
    	else if(key.equals("describe"))
    	{
    		data.description = Value;
    	}
    	else if(key.equals("tel"))
    	{
    		data.phone = Value;
    	}
    	else if(key.equals("url"))
    	{
    		data.strWebUrl = Value;
    	}
    	else if(key.equals("img"))
    	{
    		data.strImageUrl = Value;
    	}
    	else if(key.equals("note"))
    	{
    		data.remark = Value;
    	}
    	else if(key.equals("youtube"))
    	{
    		data.youtube = Value;
    	}
    }
    
    /**
     * Returns the element's text and leaves the parser on its end tag, or returns "" for an empty
     * element, where next() already reached the end tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) 
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    /**
     * Throws IllegalStateException unless the parser sits on a start tag, then counts depth from 1
     * until the matching end tag is consumed.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) 
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) 
        {
            switch (parser.next()) 
            {
            case XmlPullParser.END_TAG:
                --depth;
                break;
            case XmlPullParser.START_TAG:
                ++depth;
                break;
            }
        }
     }
}
