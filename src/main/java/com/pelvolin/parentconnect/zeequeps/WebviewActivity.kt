package com.pelvolin.parentconnect.zeequeps

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.pelvolin.parentconnect.zeequeps.utility.ApiClient
import com.pelvolin.parentconnect.zeequeps.utility.SharedValues

/** The parent portal, served beside the API. */
class WebviewActivity : AppCompatActivity() {
    /**
     * A plain WebViewClient keeps the portal's links inside this view rather than handing them to
     * a browser app.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // Opened after a verified login: the next start comes straight here.
        if (intent.getBooleanExtra("bypass", false)) SharedValues.add(this, "login", "true")
        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = WebViewClient()
        webView.loadUrl(ApiClient.baseUrl + "portal?parentId=" + SharedValues.get(this, "parentId", "unknown"))
    }
}
