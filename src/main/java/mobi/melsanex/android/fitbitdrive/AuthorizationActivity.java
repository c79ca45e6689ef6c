/*
 * Shows a JavaScript-enabled WebView that opens the URL passed as this activity's intent data, and
 * watches its navigation for the redirect URI defined by AuthCompleteActivity. When a page
 * navigates there, the URL is handed to AuthCompleteActivity as intent data instead of being
 * loaded.
 */
package mobi.melsanex.android.fitbitdrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.melsanex.android.analytics.Metrics;

public class AuthorizationActivity extends Activity {
    private Metrics metrics;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        metrics = Metrics.getMetrics(this);
		setContentView(R.layout.just_a_webview);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(AuthCompleteActivity.AUTH_COMPLETE_URI)) {
					// We have reached the URI we specified as the redirect URI,
					// so begin the fallback taking over the auth handling
					startActivity(new Intent(AuthorizationActivity.this,
							AuthCompleteActivity.class).setData(Uri.parse(url)));
					// Returning true keeps the WebView from loading the redirect itself; any other
					// URL falls through to the default handling, which lets the WebView load it.
					return true;
				} else
					return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl(getIntent().getData().toString());
	}

    @Override
    protected void onStart() {
        metrics.screenShown();
        super.onStart();
    }
}
