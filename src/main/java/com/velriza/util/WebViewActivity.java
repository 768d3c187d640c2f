package com.velriza.util;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.velriza.R;

/**
 * The page of the campaign `unit` (an int extra) whose badge was tapped.
 */
public class WebViewActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getString(R.string.unitWebsite, getIntent().getIntExtra("unit", 0)));
	}
}
