package com.velriza.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amplitude.api.Amplitude;
import com.velriza.R;

/**
 * Shows the PayPal page it is given in `url`. The page ends by loading an address with a
 * `status` parameter: "OK" closes this screen with RESULT_OK, anything else shows the error.
 */
public class PmtWithPayPalActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String status = Uri.parse(url).getQueryParameter("status");
                if (status == null)
                    return false;
                if (status.equals("OK")) {
                    setResult(RESULT_OK);
                    showEndDialog(true, PmtWithPayPalActivity.this, "");
                    Amplitude.logEvent("PayPal payment success for pray promotion");
                } else {
                    showEndDialog(false, PmtWithPayPalActivity.this, status);
                    Amplitude.logEvent("PayPal payment error for pray promotion");
                }
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /** Tells how a payment ended; after a success, OK closes the screen it was shown on. */
    public static void showEndDialog(final boolean success, final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(success ? R.string.pmtSuccessTitle : R.string.pmtErrorTitle)
                .setMessage(success ? activity.getString(R.string.pmtSuccess) : activity.getString(R.string.pmtError, message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (success)
                            activity.finish();
                    }
                }).show();
    }
}
