package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page in the "urlString" extra, titled by the "title" extra.
 */
public class WebViewActivity extends CustomMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		Bundle extras = getIntent().getExtras();
		WebView webView = (WebView) findViewById(R.id.webView1);
		// Links open inside this view instead of leaving for the browser.
		webView.setWebViewClient(new WebViewClient());
		// The loaded pages get JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		// With no extras the view stays blank and the title unchanged. Either extra alone passes
		// null for the other.
		if (extras != null) {
			setTitle(extras.getString("title"));
			webView.loadUrl(extras.getString("urlString"));
		}
	}
}
