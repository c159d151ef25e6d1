/*
 * Shows the URL from the "url" intent extra in a full-screen WebView with JavaScript enabled, and
 * runs the script from the "embedJs" extra after each page finishes loading. Navigation is
 * filtered: intent links are replaced by their browser fallback URL. The activity finishes as soon
 * as it is paused.
 */
package com.zf3.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

public class WebViewActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final String url = intent.getStringExtra("url");
        final String embedJs = intent.getStringExtra("embedJs");

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (embedJs.length() > 0) {
                    view.evaluateJavascript(embedJs, null);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Intent URLs are never loaded directly; returning true stops the WebView, and an
                // unparseable one is silently dropped.
                if (url.startsWith("intent")) {
                    try {
                        final Intent browserIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        final String fallbackUrl = browserIntent.getStringExtra(
                                "browser_fallback_url");
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl);
                        }
                    } catch (URISyntaxException e) {
                        // ignore
                    }

                    return true;
                }

                final Uri uri = Uri.parse(url);
                final String host = uri.getHost();
                boolean hosted = !TextUtils.isEmpty(host);

                return hosted && url.startsWith("fb://") && host.contains("profile");
            }
        });

		setContentView(webView);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen closes the activity for good, so it is not kept in the back stack.
		finish();
	}

}
