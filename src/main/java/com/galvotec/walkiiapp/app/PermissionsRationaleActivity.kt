/*
 * Shows the permissions rationale as a full-screen page: it hides the action bar, loads a fixed
 * web page into a WebView, and closes itself when its back button is pressed.
 */
package com.galvotec.walkiiapp.app

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button

import com.galvotec.walkiiapp.R
import com.galvotec.walkiiapp.base.BaseActivity

class PermissionsRationaleActivity : BaseActivity() {

    private fun setActionBar() {
        supportActionBar?.hide()

        findViewById<Button>(R.id.btn_permissions_rationale_back).setOnClickListener { finish() }
    }

    private fun loadData() {
        findViewById<WebView>(R.id.wv_permissions_rationale).loadUrl("https://www.stepapp.example/privacy2")
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions_rationale)
        setActionBar()
        loadData()
    }
}
