/*
 * Helpers for WebViews in the app: one routes a page message to the coupon screen, and the other
 * configures a WebView with JavaScript and DOM storage and ties a ProgressBar to the page-load
 * progress.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;

public class WebtoApp {

    static boolean isdebug=true;

    /**
     * Only "coupon", in any case, does anything. Other messages are ignored.
     */
    public static void WebMessageToActivity(String message, Context context){
        if (message.equalsIgnoreCase("coupon")) {
            Intent intent = new Intent();
            intent.setClass(context, CouponActivity.class);
            context.startActivity(intent);
        }
    }

    public static void WebSetting(WebView webView, ProgressBar Bar) {

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar hides at 100 and reappears when a later load reports lower progress, so
                // it can be reused across page loads.
                if (progress == 100) {
                    Bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == Bar.getVisibility()) {
                        Bar.setVisibility(View.VISIBLE);
                    }
                    Bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });
    }
}
