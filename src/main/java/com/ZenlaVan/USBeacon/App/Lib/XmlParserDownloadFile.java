/*
 * Reads the getDataquery reply stream once and fills status and zipPath. parse sets up a pull
 * parser with namespaces off, moves to the root tag and hands off to readFeed. readFeed reads the
 * text of the two known children and skips every other child's whole subtree. The stream is closed
 * whether or not parsing throws, and a field whose element is absent keeps any value from an
 * earlier parse on the same instance.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the reply to getDataquery, rooted at <ZenlaVan>: <status> ("success" when there is a
 * list to fetch) and <zip_path>, the address of the zipped beacon list. A field stays null if its
 * element is absent.
 */
public class XmlParserDownloadFile 
{

    /**
     * Null here makes each require call accept any namespace.
     */
    private static final String ns = null;
    public String status;
    public String zipPath;

    public void parse(InputStream in) throws XmlPullParserException, IOException 
    {
        try 
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Skips the prolog and whitespace to the root start tag, which readFeed then requires
            // to be <ZenlaVan>.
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
        // Each child is consumed through its own end tag, so the first END_TAG this loop reaches
        // is the root's.
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
            	continue;
            }
            String name = parser.getName();
            if (name.equals("status")) 
            {
                status = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "status");    
            } 
            else if (name.equals("zip_path"))
            {
                zipPath = readText(parser);
            	parser.require(XmlPullParser.END_TAG, ns, "zip_path");            	
            }
            else
            {
            	skip(parser);
            }
        }  
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
        String result = "";
        // An empty element such as <status/> gives END_TAG at once, so the result stays "" and the
        // parser already sits where the caller's require expects it.
        if (parser.next() == XmlPullParser.TEXT) 
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        // Entered on a START_TAG; depth counts open elements, so for <a><b/></a> the loop stops on
        // </a>, the skipped element's own end tag.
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
