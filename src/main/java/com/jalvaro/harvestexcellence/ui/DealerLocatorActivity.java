/*
 * Opens the dealer locator as a full-screen web page and provides loadWebPage, a static helper
 * that ContactUsFragment also uses with the same web_page layout. The activity sets a header with
 * no icon and a Back action, then loads the URL stored under "dealerLocatorUrl" for the selected
 * language.
 */
package com.jalvaro.harvestexcellence.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;

/**
 * Shows the selected language's dealer locator page.
 */
public class DealerLocatorActivity extends HarvestActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);

        setHarvestHeaderIconAndTitle(0, R.string.dealer_locator);
        setHarvestHeaderBack(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String url = getSelectedLanguageGenericString("dealerLocatorUrl");

        // android.R.id.content is the root that setContentView filled, so loadWebPage finds
        // web_view and web_view_progress inside it.
        loadWebPage(findViewById(android.R.id.content), url);
    }

    /**
     * Loads url in the page's web_view, showing web_view_progress until the page is loaded.
     */
    public static void loadWebPage(View page, String url) {
        final View progress = page.findViewById(R.id.web_view_progress);
        WebView webView = (WebView) page.findViewById(R.id.web_view);
        // Nothing in this code shows the progress view again, so it stays hidden for every later
        // page the user opens in the view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }
}
