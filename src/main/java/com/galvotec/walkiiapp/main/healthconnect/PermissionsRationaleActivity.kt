/*
 * Shows a screen explaining why health permissions are requested, with the privacy page loaded in
 * a WebView and a back button that finishes the activity.
 */
package com.galvotec.walkiiapp.main.healthconnect

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.galvotec.walkiiapp.R

@Suppress("DEPRECATION")
class PermissionsRationaleActivity : AppCompatActivity() {

    private fun setActionBar() {
        supportActionBar?.hide()
        val button = findViewById<Button>(R.id.btn_permissions_rationale_back)
        button.setOnClickListener { finish() }
    }

    private fun loadData() {
        val webView = findViewById<WebView>(R.id.wv_permissions_rationale)
        webView.loadUrl("https://www.app.example/privacy2")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setActionBar and loadData, because both find their views
        // by id in it.
        setContentView(R.layout.activity_permissions_rationale)
        setActionBar()
        loadData()
    }

}
