package com.eltevia.railway.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.eltevia.core.util.LimClient
import com.eltevia.railway.R

/**
 * Shows the privacy policy from the API's domain. Back closes the page with the slide-down
 * animation that matches the slide-up it was opened with.
 */
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        webView = findViewById(R.id.web_view)
        // Links inside the policy stay in this screen instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(LimClient.convertToUrl(PRIVACY_POLICY_LINK))
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    companion object {
        const val PRIVACY_POLICY_LINK = "/privacy-policy"
    }
}
