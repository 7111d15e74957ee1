/*
 * Shows a vendor's score page in a WebView inside a fragment hosted by GroupInfoActivity. The page
 * URL is the vendor's score URL plus query parameters: vendor number, account serial number, group
 * number and five vendorship values. When the activity already holds a vendorship, the URL is
 * built at once. Otherwise the vendorship is fetched by a POST on a background thread and passed
 * through vendor_handler, which builds the same URL on the main thread. The WebView can only be
 * looked up once onCreateView has inflated the layout, so setup waits for onActivityCreated.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;

import java.util.HashMap;

import org.json.JSONObject;

public class GroupWeb2Page extends Fragment {

    /**
     * Host activity, set in onAttach. The cast means this fragment can only be attached to a
     * GroupInfoActivity, whose vendor, vendorship and host account feed every URL built here.
     */
    private GroupInfoActivity main;
    private WebView webview;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (GroupInfoActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.webview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview must run before init, because init may load a URL straight into the WebView
        // that findview looks up and configures.
        findview();
        init();



    }

    private void init() {


        // With no cached vendorship the page is loaded later, from vendor_handler, once the server
        // returns one.
        if(main.vendorship==null) {
            API_getRelation(main.vendor.getVendorNo());
        } else {
            if(main.vendorship!=null) {
                // Example: vendor 5, account 42 and group 3 give
                // scoreUrl?vid=5&uid=42&group=3&p1=...&p5=..., where p1 to p5 are status,
                // distance, calories, duration and exp in that order.
                String url = main.vendor.getScoreUrl() + "?vid=" + Integer.toString(main.vendor.getVendorNo()) + "&uid=" + Integer.toString(main.getHost().getSerialNo())+"&group="+Integer.toString(main.vendorship.getGroupNo())+"&p1=" + Integer.toString(main.vendorship.getStatus()) + "&p2=" + Integer.toString(main.vendorship.getDistance()) + "&p3=" + Integer.toString(main.vendorship.getCalories()) + "&p4=" + Integer.toString(main.vendorship.getDuration()) + "&p5=" + Integer.toString(main.vendorship.getExp());
                webview.loadUrl(url);

            }
        }
    }

    private void findview() {
        webview = (WebView) getView().findViewById(R.id.webview);
        WebSettings wvcSettings = webview.getSettings();
        wvcSettings.setJavaScriptEnabled(true);
        wvcSettings.setUseWideViewPort(true);
        wvcSettings.setLoadWithOverviewMode(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webview.setWebViewClient(new WebViewClient());

    }

    private void API_getRelation(final int vendorNo) {

        // The URL resource is read here on the calling thread, before the worker thread starts.
        final String url = getText(R.string.api_getVendorshipbySerialNo).toString();
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();

                HashMap<String, Object> jobj = new HashMap<String, Object>();
                jobj.put("vendorNo", vendorNo);
                jobj.put("accountSerialNo", main.getHost().getSerialNo());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(jobj);

                try {
                    String result = HttpUtile.getHtmlByPost(url, json);
                    // Only the vendorship member of the response is passed on, as JSON text, for
                    // the handler to deserialize.
                    String vendorship=new JSONObject(result).getString("vendorship");

                    if (result != null) {
                        data.putString("response", vendorship);
                        Message msg = new Message();
                        msg.setData(data);
                        // Network work stays on the worker thread; the message carries the result
                        // to the handler's thread, where the WebView is used.
                        vendor_handler.sendMessage(msg);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }




    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment, and the WebView call in handleMessage runs on that thread.
     */
    private Handler vendor_handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response=msg.getData().getString("response");

            try {
                GsonBuilder builder=new GsonBuilder();
                Gson gson= builder.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                Vendorship vs= gson.fromJson(response, Vendorship.class);
                // A null vendorship leaves the WebView blank; parse errors end the same way, since
                // the catch block does nothing.
                if(vs!=null){

                    String url = main.vendor.getScoreUrl() + "?vid=" + Integer.toString(main.vendor.getVendorNo()) + "&uid=" + Integer.toString(main.getHost().getSerialNo()) + "&group="+Integer.toString(vs.getGroupNo())+"&p1=" + Integer.toString(vs.getStatus()) + "&p2=" + Integer.toString(vs.getDistance()) + "&p3=" + Integer.toString(vs.getCalories()) + "&p4=" + Integer.toString(vs.getDuration()) + "&p5=" + Integer.toString(vs.getExp());
                    webview.loadUrl(url);

                }


            }catch (Exception e)
            {

            }
        }
    };

}
