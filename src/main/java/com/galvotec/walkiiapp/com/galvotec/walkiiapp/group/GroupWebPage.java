/*
 * Opens a web page passed in the intent inside a WebView, adding the stored user's serial number
 * and token as uid and token query parameters. findview sets up the WebView with JavaScript and
 * DOM storage and a progress bar driven by the chrome client. init builds the URL and loads it.
 * MyWebViewClient keeps ordinary links inside the WebView and hands URLs that contain the package
 * string it checks to an external activity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.group;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.net.URISyntaxException;

public class GroupWebPage extends BaseActivity{
private WebView webview;
private Button btnJoin;
private ImageView banner,logo;
Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
 ProgressBar bar;
@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        getSupportActionBar().hide();
		// findview must run before init, because init loads the URL into the WebView that findview
		// sets up.
		findview();
		init();
		Actionbar();
    }
    private void Actionbar(){
  	
    	Button btn_back= (Button) findViewById(R.id.btn_back);
    	TextView tv_title = (TextView) findViewById(R.id.tv_title);
    	tv_title.setText(" ");
    	btn_back.setOnClickListener(
    			new View.OnClickListener(){
    				public void onClick(View v){
    					 GroupWebPage.this.finish();
    				}		
    			}
    			);
    }
  
 
    private void init(){
    
    	Bundle bundle = this.getIntent().getExtras(); 

        String response =  bundle.getString("data");
        
        // Append the user id and token, reusing an open query string if the URL ends with '&'
        if (Character.toString(GroupWebPage.getLastCharacter(response)).equalsIgnoreCase("&")){
        	  webview.loadUrl(response+"uid="+getHost().getSerialNo()+"&token="+getToken());
        }else{
        	  webview.loadUrl(response+"?uid="+getHost().getSerialNo()+"&token="+getToken());
        }
      
        
        Button btn = (Button) findViewById(R.id.btn);
           	
    }
    
    /**
     * Returns the char 0 for null or empty input, which never matches "&" in init's check.
     */
    public static char getLastCharacter( String path ) {

        if (  null != path && path.length() > 0  ) {
            
            return path.charAt( path.length() - 1 );            
        }
   
        return 0;
    }
    
    private String getToken(){
    	String token ="";
         token= tokenHandler.getToke(GroupWebPage.this);
		return token;
    }
    
    /**
     * Creates a temporary Account only to call getLocAccount, which returns the stored account.
     */
    public Account getHost() {
		Account a = new Account();
		Account host = a.getLocAccount(this);
		return host;
	}
	private void findview(){
    	btnJoin  = (Button)findViewById(R.id.btnJoin);
    	btnJoin.setVisibility(View.GONE);
    
    	webview=(WebView )findViewById(R.id.webview);
    	 bar = (ProgressBar) findViewById(R.id.myProgressBar);
    	
    //need to enable Javascript 
    	WebSettings webSettings = webview.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	
    	//to enable localstorage
    	webSettings.setDomStorageEnabled(true);
     	webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
    
    	webview.setWebChromeClient(new WebChromeClient() {
    		
    		   @Override
    		   public void onProgressChanged(WebView view, int progress) {
    		     // The bar hides at 100 and shows again on the next update below 100 when another
    		     // page starts loading.
    		     if (progress == 100) {
    		       bar.setVisibility(View.INVISIBLE);
    		     } else {
    		         if (View.INVISIBLE == bar.getVisibility()) {
    		           bar.setVisibility(View.VISIBLE);
    		         }
    		        bar.setProgress(progress);
    		       }
    		     super.onProgressChanged(view, progress);
    		   }
    		 });
    	webview.setWebViewClient(new MyWebViewClient());
    	
    }
    
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	
           
        	// Ordinary URLs load in this WebView rather than an external browser; the return of
        	// true below stops the WebView's default handling for every URL.
        	if (!url.contains("jp.naver.line.android")) view.loadUrl(url);
        	
       	    if(url.contains("jp.naver.line.android")){
       	    Intent intent = null;
       	    try {
       	      // The URL is parsed as an intent URI; clearing component and selector and adding
       	      // BROWSABLE restricts it to activities that accept browsable intents, and a parse
       	      // failure or a missing app is only logged.
       	      intent = Intent.parseUri(url, 0);
       	      intent.addCategory(Intent.CATEGORY_BROWSABLE);
       	      intent.setComponent(null);
       	      intent.setSelector(null);
       	      
       	    } catch (URISyntaxException e) {
       	      e.printStackTrace();
       	    }
       	    if (intent != null) {
       	      try {
       	        GroupWebPage.this.startActivity(intent);
       	      } catch (ActivityNotFoundException e) {
       	        e.printStackTrace();
       	      }
       	    }
       	    }

            return true;
        }
    }
}
