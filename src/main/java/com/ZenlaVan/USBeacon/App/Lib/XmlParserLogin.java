/*
 * Reads an XML login reply from a stream with a pull parser and stores up to five text values in
 * public fields, which the caller reads after parse returns. parse sets up the parser, moves it
 * onto the root element and hands it to readFeed, which walks the root's children. For each child,
 * readText pulls one element's text and skip consumes an unknown element with all its descendants.
 * A field keeps its earlier value when a reply lacks its element, so reusing one instance across
 * replies can mix values from different replies.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a login reply rooted at <ZenlaVan>. Each known child element fills the public field of the
 * same meaning, and a field stays null if its element is absent.
 */
public class XmlParserLogin 
{

    /**
     * A null namespace makes each require call match on the tag name alone, which fits namespace
     * processing being turned off in parse.
     */
    private static final String ns = null;
    public String status;
    public String acc_uuid;
    public String data_uuid;
    public String beacon_uuid;
    public String mbr_id;

    /**
     * The finally block closes the stream on both success and failure, so the caller must not use
     * it afterwards; parser errors still propagate to the caller.
     */
    public void parse(InputStream in) throws XmlPullParserException, IOException 
    {
        try 
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag skips the prolog and whitespace to land on the root start tag that readFeed
            // requires, so a document whose first tag is not ZenlaVan fails there.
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
        // Each child is read or skipped through its own end tag, so the first END_TAG seen here is
        // </ZenlaVan>.
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            int type = parser.getEventType();
            if(type != XmlPullParser.START_TAG)
            {
            	continue;
            }
            String name = parser.getName();
            // Each branch checks the tag again, reads its text and requires the matching end tag,
            // which leaves the parser where the loop's next() moves past this child. A repeated
            // element overwrites the earlier value.
            if (name.equals("status")) 
            {
            	parser.require(XmlPullParser.START_TAG, ns, "status");
                status = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "status");    
            } 
            else if (name.equals("account_uuid"))
            {
            	parser.require(XmlPullParser.START_TAG, ns, "account_uuid");
                acc_uuid = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "account_uuid");            	
            }
            else if (name.equals("dataquery_uuid"))
            {
            	parser.require(XmlPullParser.START_TAG, ns, "dataquery_uuid");
                data_uuid = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "dataquery_uuid");            	
            }
            else if(name.equals("beacon_uuid"))
            {
            	parser.require(XmlPullParser.START_TAG, ns, "beacon_uuid");
                beacon_uuid = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "beacon_uuid");            	
            }            
			else if (name.equals("mbr_id"))
            {
            	parser.require(XmlPullParser.START_TAG, ns, "mbr_id");
                mbr_id = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "mbr_id");            	
            }
            else
            {
                skip(parser);
            }
        }  
    }

    /**
     * If the element holds text, that text is returned and nextTag moves onto the end tag. For an
     * empty element the first next() already lands on the end tag and "" is returned, so callers
     * can require END_TAG in both cases.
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
     * Depth starts at 1 for the start tag already consumed; nested starts raise it and end tags
     * lower it, so for <a><b/></a> the loop stops on </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        int depth = 1;
        while (depth != 0) 
        {
            int type = parser.next();
            if (type == XmlPullParser.END_TAG) depth--;
            else if (type == XmlPullParser.START_TAG) depth++;
        }
    }
  

}
