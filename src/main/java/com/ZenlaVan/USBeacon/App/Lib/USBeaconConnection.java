/*
 * Fetches a zipped beacon list from a server, saves it as USBeaconList.zip under the configured
 * download path, then extracts its myxml.xml entry and parses it into the USBeaconList that
 * getUSBeaconList returns. setServerInfo must run first, because it builds mHttpCmd and normalizes
 * downloadPath. A login then sets the query UUID that checkForUpdates needs, and checkForUpdates
 * stores the zip URL that downloadBeaconListFile fetches. Each network or file step runs on a new
 * thread and reports its outcome to the OnResponse listener as MSG_ codes, on that thread.
 * mHttpConn, webZipFile and mBeaconList are written from these threads.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ZenlaVan.Util.THLLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class USBeaconConnection {
	
    /**
     * Event codes passed to OnResponse.onResponse. A download sends two of them in a row:
     * DOWNLOAD_FINISHED, then a DATA_UPDATE code.
     */
    public static final int MSG_NETWORK_NOT_AVAILABLE   = 1000;
    public static final int MSG_LOGIN_SUCCESSFUL        = 1001;
    public static final int MSG_LOGIN_FAILED            = 1002;
    public static final int MSG_HAS_UPDATE              = 1003;
    public static final int MSG_HAS_NO_UPDATE           = 1004;
    public static final int MSG_DOWNLOAD_FINISHED       = 1005;
    public static final int MSG_DOWNLOAD_FAILED         = 1006;
    public static final int MSG_DATA_UPDATE_FINISHED    = 1007;
    public static final int MSG_DATA_UPDATE_FAILED      = 1008;
    public static final int MSG_LOAD_BEACON_LIST_SUCCESSFULLY  = 1009;
    public static final int MSG_LOAD_BEACON_LIST_FAILED        = 1010;
    @Deprecated
    public static final int MSG_FETCH_IMAGE_SUCCESSFULLY       = 1011;
    @Deprecated
    public static final int MSG_FETCH_IMAGE_FAILED             = 1012;
    
    
    /**
     * Called on the worker thread that finished the step, not on the thread that started it, so a
     * listener that touches views must hand that work to the main thread.
     */
    public interface OnResponse{
        public void onResponse(int event);
    }

    final String FILE_NAME      = "USBeaconList.zip";

    USBeaconServerInfo mServerInfo = null;
    /**
     * Built only by the first setServerInfo, so later calls keep using the first serverUrl.
     */
    USBeaconHttpCommand mHttpCmd = null;
    USBeaconList mBeaconList = new USBeaconList();
    /**
     * Holds the connection of the latest request, and each new request replaces it.
     * checkForUpdates and downloadBeaconListFile copy it into a final local before starting their
     * threads.
     */
    HttpURLConnection mHttpConn = null;
    CookieManager mCookieManager = new CookieManager();
    /**
     * Zip URL from the last successful checkForUpdates. While it is empty, downloadBeaconListFile
     * fails at once.
     */
    String webZipFile = "";
    OnResponse mResponse = null;
    
    public USBeaconConnection(){
    }

    /**
     * Changes the passed info object: downloadPath is trimmed and gets a trailing slash, so "a/b"
     * becomes "a/b/" and FILE_NAME can be appended directly. A downloadPath that is empty after
     * trimming makes charAt(-1) throw. Also installs a process-wide default CookieHandler that
     * accepts all cookies, so cookies set by a login reply are sent with later HttpURLConnection
     * requests.
     */
    public void setServerInfo(USBeaconServerInfo _info, OnResponse _response){
        mServerInfo = _info;
        mResponse   = _response;

        mServerInfo.downloadPath = mServerInfo.downloadPath.trim();
        if ( mServerInfo.downloadPath.charAt(mServerInfo.downloadPath.length()-1) != '/') {
            mServerInfo.downloadPath += "/";
        }

        if(mHttpCmd==null){
            mHttpCmd = new USBeaconHttpCommand(_info.serverUrl);
        }

        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }
    
    /**
     * Loads the stored zip on a background thread. The final event depends only on whether
     * mBeaconList is non-empty afterwards, so a list loaded earlier still gives
     * LOAD_BEACON_LIST_SUCCESSFULLY when the file is missing or fails to parse.
     */
    public void loadLocalBeaconList(){

        new Thread(new Runnable() {
    		public void run(){
    		    String filepath = mServerInfo.downloadPath + FILE_NAME;
    
    		    File file = new File(filepath);
    		    if(file.exists()){
                    if(loadBeaconListFile(filepath)==true && mBeaconList!=null && mBeaconList.getList().isEmpty()==false){
                        THLLog.d("debug", "loadBeaconListFile() finished.");
                    }else{
                        THLLog.d("debug", "loadBeaconListFile() failed.");
                    }    		        
    		    }else{
                    THLLog.d("debug", "Local BeaconListFile not found.");
    		    }
    
                if(mResponse!=null){
                    if(mBeaconList!=null && mBeaconList.getList().isEmpty()==false ){
                        mResponse.onResponse(MSG_LOAD_BEACON_LIST_SUCCESSFULLY);
                    }else{
                        mResponse.onResponse(MSG_LOAD_BEACON_LIST_FAILED);
                    }
                }
    		}
        }).start();
        
        
    }
    
    public void setOnResponse(OnResponse _response){
        mResponse = _response;
    }

    /**
     * Opens the connection on the calling thread, then connects, parses the XML reply and
     * disconnects on a worker thread. A reply with status "success" stores its data_uuid as
     * queryUuid, which checkForUpdates needs. A null status, an unparsable UUID or any other
     * exception in that block is reported as LOGIN_FAILED. getEmailLoginUrl URL-encodes the
     * account and the password.
     */
    @Deprecated
    public void loginWithEmail(String _username, String _password){

        URL url = null;

        try {
            url = new URL(mHttpCmd.getEmailLoginUrl(_username, _password));
            mHttpConn = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            THLLog.e("error", "new URL", e);
        } catch (IOException e) {
            THLLog.e("error", "url.openConnection()", e) ;
        } 
        
        new Thread(new Runnable() {
            public void run(){
            
                try{ 
                    // Connect and read errors are only logged, so the outcome is decided by the
                    // status check below.
                    mHttpConn.connect(); 
                } catch (IOException e ) {
                    THLLog.e("error", "mHttpConn.connect()", e);
                } 
            
                XmlParserLogin xmlLogin = new XmlParserLogin();
                try {
                    xmlLogin.parse(mHttpConn.getInputStream());
                } catch (XmlPullParserException e) {
                    THLLog.e("error", "xmlLogin.parse()", e );
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mHttpConn.disconnect();
        
                if(mResponse!=null){
                    
                    try{
                        if(xmlLogin.status.equals("success")){
                            mServerInfo.queryUuid = UUID.fromString(xmlLogin.data_uuid);
                            mResponse.onResponse(MSG_LOGIN_SUCCESSFUL);
                        }else{
                            mResponse.onResponse(MSG_LOGIN_FAILED);
                        }
                    }catch(Exception e){
                        mResponse.onResponse(MSG_LOGIN_FAILED);
                        THLLog.e("error", "loginWithEmail", e);
                    }
                                        
                }
                
            }
        }).start();
        
        

    }

    /**
     * Same flow as loginWithEmail, but with login_type facebook, and the token goes into the URL
     * without encoding.
     */
    @Deprecated
    public void loginWithFB(String _token){
        URL url = null;

        try {
            url = new URL(mHttpCmd.getFBLoginUrl(_token));
            mHttpConn = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            THLLog.e("error", "new URL", e);
        } catch (IOException e) {
            THLLog.e("error", "url.openConnection()", e) ;
        } 

        new Thread(new Runnable() {
            public void run(){

                try{ 
                    mHttpConn.connect(); 
                } catch (IOException e ) {
                    THLLog.e("error", "mHttpConn.connect()", e);
                } 

                XmlParserLogin xmlLogin = new XmlParserLogin();
                try {
                    xmlLogin.parse(mHttpConn.getInputStream());
                } catch (XmlPullParserException e) {
                    THLLog.e("error", "xmlLogin.parse()", e );
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mHttpConn.disconnect();

                if(mResponse!=null){

                    try{
                        if(xmlLogin.status.equals("success")){
                            mServerInfo.queryUuid = UUID.fromString(xmlLogin.data_uuid);
                            mResponse.onResponse(MSG_LOGIN_SUCCESSFUL);
                        }else{
                            mResponse.onResponse(MSG_LOGIN_FAILED);
                        }
                    }catch(Exception e){
                        mResponse.onResponse(MSG_LOGIN_FAILED);
                        THLLog.e("error", "loginWithFB", e);
                    }
                                        
                }

            }
        }).start();

    }
    
    /**
     * Asks the server on a worker thread whether a data file exists for queryUuid. queryUuid must
     * be set first, for example by a login, or the toString call throws on null. The timestamp
     * sent is always 0. A "success" status stores zipPath in webZipFile and sends HAS_UPDATE, and
     * any other status sends HAS_NO_UPDATE. An exception, such as a null status, sends
     * DATA_UPDATE_FAILED.
     */
    public void checkForUpdates(){

        String filepath = mServerInfo.downloadPath + FILE_NAME;
        new File(filepath).exists();
        long timestamp = 0;
        
        URL url = null;
        try {
            url = new URL(mHttpCmd.getUpdateDataUrl(mServerInfo.queryUuid.toString(), timestamp));
            mHttpConn = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            THLLog.e("error", "new URL", e);
        } catch (IOException e) {
            THLLog.e("error", "url.openConnection()", e) ;
        } 
        
        // The thread uses this copy, so a later request that replaces mHttpConn does not change
        // which connection it reads and disconnects.
        final HttpURLConnection conn = mHttpConn;
        new Thread(new Runnable() {
            public void run(){
            
                try{ 
                    conn.connect(); 
                } catch (IOException e ) {
                    THLLog.e("error", "mHttpConn.connect()", e);
                } 
            
                XmlParserDownloadFile xmlDownloadFile = new XmlParserDownloadFile();
                try {
                    xmlDownloadFile.parse(conn.getInputStream());
                } catch (XmlPullParserException e) {
                    THLLog.e("error", "xmlLogin.parse()", e );
                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.disconnect();
        
                if(mResponse!=null){
                    
                    try{
                        if(xmlDownloadFile.status.equals("success")){
                            webZipFile = xmlDownloadFile.zipPath; 
                            mResponse.onResponse(MSG_HAS_UPDATE);
                        }else{
                            mResponse.onResponse(MSG_HAS_NO_UPDATE);
                        }
                    }catch(Exception e){
                        THLLog.e("error", "checkForUpdates", e);
                        mResponse.onResponse(MSG_DATA_UPDATE_FAILED);
                    }                    
                }
            }
        }).start();

    }
    
    
    /**
     * Downloads webZipFile with a GET on a worker thread, overwrites the local zip and then loads
     * it into mBeaconList. On success the listener gets DOWNLOAD_FINISHED, then
     * DATA_UPDATE_FINISHED or DATA_UPDATE_FAILED. URL, file or IO errors give DOWNLOAD_FAILED and
     * stop there.
     */
    public void downloadBeaconListFile(){
    
        if(webZipFile==null || webZipFile.isEmpty()){
            if(mResponse!=null){
                mResponse.onResponse(MSG_DOWNLOAD_FAILED);
            }
            return;
        }
        

        URL url = null;
    
        try {
            url = new URL(webZipFile);
            mHttpConn = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            THLLog.e("error", "new URL", e);
            if(mResponse!=null){
                mResponse.onResponse(MSG_DOWNLOAD_FAILED);
            }
            return;
        } catch (IOException e) {
            THLLog.e("error", "url.openConnection()", e) ;
            if(mResponse!=null){
                mResponse.onResponse(MSG_DOWNLOAD_FAILED);
            }
            return;
        } 
    
        // 60000 ms, that is 60 s, for connecting and again for each blocking read.
        mHttpConn.setConnectTimeout(60000); 
        mHttpConn.setReadTimeout(60000);
    

    
        try {
            mHttpConn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            THLLog.e("error", "setRequestMethod(), ProtocolException", e) ;
        }
    
        mHttpConn.setDoOutput(false);
        mHttpConn.setDoInput(true); 
    
        final HttpURLConnection conn = mHttpConn;
        new Thread(new Runnable() {
            
            public void run(){
        
                try{ 
                    conn.connect(); 
                } catch (IOException e) {
                    THLLog.e("error", "connect()", e);
                }
                
                // An empty downloadPath ends the thread without sending any event.
                if(mServerInfo.downloadPath==null || mServerInfo.downloadPath.isEmpty()){
                    return;
                }
                
                String filepath = mServerInfo.downloadPath + FILE_NAME;
                FileOutputStream out = null;
                try {
    
                    // append is false, so an earlier zip is truncated before writing.
                    out = new FileOutputStream(filepath, false);
                    InputStream in = null;
                    byte[] buf = new byte[1024];
                    int len = 0;
                    in = conn.getInputStream();
    
                    // read returns -1 at the end of the body, and each chunk is written with the
                    // length actually read.
                    while( -1 != (len=in.read(buf, 0, 1024)) ){
                        out.write(buf, 0, len);
                    }
    
                    out.flush();
                    out.close();
                    // Sent only after the whole body is written. An IO error sends DOWNLOAD_FAILED
                    // instead and ends the thread.
                    if(mResponse!=null){
                        mResponse.onResponse(MSG_DOWNLOAD_FINISHED);
                    }
    
    
                } catch (FileNotFoundException e) {
                    THLLog.e("error", "new FileOutputStream()", e);
                    if(mResponse!=null){
                        mResponse.onResponse(MSG_DOWNLOAD_FAILED);
                    }
                    return;
                } catch (IOException e) {
                    THLLog.e("error", "IOUtils.copy", e);
                    if(mResponse!=null){
                        mResponse.onResponse(MSG_DOWNLOAD_FAILED);
                    }
                    return;
                } finally {
                    // Runs on success and on failure. Closing the stream a second time after the
                    // success path has no effect, and disconnect releases the connection in every
                    // case.
                    if(out!=null){
                        try{
                            out.close();
                        }catch(IOException e){
                            THLLog.e("error", "out.close()", e);
                        }
                    }
                    conn.disconnect(); 
                }
                
                // Runs only after a successful download, so the listener sees
                // DOWNLOAD_FINISHED and then a DATA_UPDATE event.
                if(!loadBeaconListFile(filepath)){
                    THLLog.d("debug", "loadBeaconListFile() failed.");
                }
    
                // The event shows whether mBeaconList is non-empty, not whether this load worked.
                // A failed parse leaves the earlier list in place and can still send
                // DATA_UPDATE_FINISHED.
                if(mResponse!=null){
                    if(mBeaconList!=null && mBeaconList.getList().isEmpty()==false ){
                        mResponse.onResponse(MSG_DATA_UPDATE_FINISHED);
                    }else{
                        mResponse.onResponse(MSG_DATA_UPDATE_FAILED);
                    }
                }
                
            }
        }).start();
    
    }
    
    /**
     * Reads the zip at filePath, extracts its myxml.xml entry into memory and parses it with
     * XmlParserUSBeaconList. Only a completed parse replaces mBeaconList with the parser's list. A
     * missing file, a missing entry, or an IO or XML error returns false and keeps the current
     * list.
     */
    boolean loadBeaconListFile(String filePath){

        try {
            FileInputStream in = new FileInputStream(filePath);
            byte[] raw = unZipFile(in, "myxml.xml");
            in.close();
            
            if(raw==null){
                THLLog.d("debug", "unZipFile failed.");
                return false;
            }
            
            ByteArrayInputStream in2 = new ByteArrayInputStream(raw);
            XmlParserUSBeaconList xmlList = new XmlParserUSBeaconList();
            xmlList.parse(in2);
            in2.close();
            mBeaconList = xmlList.BeaconList;
            return true;
            
        } catch (FileNotFoundException e) {
            THLLog.e("error", "new FileInputStream()", e);
        } catch (XmlPullParserException e) {
            THLLog.e("error", "new FileInputStream()", e);
        } catch (IOException e) {
            THLLog.e("error", "new FileInputStream()", e);
        }
        
        return false;
    }

    /**
     * Scans the entries in order and returns the bytes of the first non-directory entry whose full
     * name equals fileName, so an entry stored as "sub/myxml.xml" does not match. Returns null for
     * a null stream, when no entry matches, or on an IOException. loadBeaconListFile closes in
     * after this call.
     */
    byte[] unZipFile(InputStream in, String fileName){
        
        if(in==null){
            return null;
        }

        try {
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
            
            ZipEntry entry;
            
            while( (entry=zin.getNextEntry())!=null ){
                
                if(entry.isDirectory()==true || !entry.getName().equals(fileName)){
                    continue;
                }
                
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                
                byte[] buffer = new byte[2048]; 
                int size = 0; 
                // read returns -1 at the end of the current entry, not of the whole zip, so only
                // this entry's bytes are collected.
                while( -1!=(size=zin.read(buffer)) ) 
                { 
                    if(size>0)
                        out.write(buffer, 0, size); 
                } 
                
                return out.toByteArray();
                
            }
            
            
        } catch (IOException e) {
            THLLog.d("DEBUG", "", e);
        }
        
        return null;
        
    }    
    
    /**
     * Returns the list object itself. A later successful load assigns a new object, so a reference
     * taken earlier does not show updates.
     */
    public USBeaconList getUSBeaconList(){
        return mBeaconList;
    }
    
    /**
     * Downloads and decodes an image on a worker thread, deletes any existing file at pathFile and
     * saves the bitmap there as PNG. saveImage handles its own errors, so FETCH_IMAGE_SUCCESSFULLY
     * is sent even when saving fails. Only exceptions raised outside saveImage give
     * FETCH_IMAGE_FAILED.
     */
    @Deprecated
    public void fetchWebImage(final URL url, String pathFile){    
        final String pathFile2 = pathFile;
        
        new Thread(new Runnable() {
             
            @Override
            public void run() {
                try {
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    
                    File file = new File(pathFile2);
                    if(file.exists()){
                        file.delete();
                    }

                    saveImage(pathFile2, bitmap);
                    THLLog.d("debug", "Image(" + pathFile2 + ")");
                    
                    if(mResponse!=null){
                        mResponse.onResponse(MSG_FETCH_IMAGE_SUCCESSFULLY);
                    }

                } catch (Exception e) {
                    THLLog.e("error", "Download Image Failed.(" + url.toString() + ")", e);
                    if(mResponse!=null){
                        mResponse.onResponse(MSG_FETCH_IMAGE_FAILED);
                    }
                }
            }
        }).start();

    }
    
    /**
     * Writes image as PNG, and Android ignores the quality value 90 for this lossless format.
     * Errors, including a null image, are printed and not rethrown, so the caller cannot tell
     * whether the file was written.
     */
    void saveImage(String filename, Bitmap image)
    {
        FileOutputStream fileOut = null;
        try{
            fileOut = new FileOutputStream(filename);
            image.compress(Bitmap.CompressFormat.PNG,90,fileOut);
            fileOut.flush();
            fileOut.close();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(fileOut!=null){
                try{
                    fileOut.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
    
    


}
