/*
 * Shows a web page in an embedded WebView under a header with title, subtitle, progress spinner,
 * close and share buttons. Callers must pass EXTRA_WEB_URL and may add title, subtitle and
 * share-content extras; without the URL the activity finishes at once. onCreate reads the extras
 * and configures the view, and onStart triggers the first load. The WebViewClient callbacks call
 * updateHeader so the header follows the loading state. Subclasses can override onClose, which
 * runs when the user leaves through the close button or the final back press.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URI;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.provider.DocumentProvider;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.ScrollableWebView;

public class WebViewActivity extends CNSActivity {

    public static final String EXTRA_WEB_URL           = WebViewActivity.class.getName() + ".EXTRA_WEB_URL";
    public static final String EXTRA_WEB_TITLE         = WebViewActivity.class.getName() + ".EXTRA_WEB_TITLE";
    public static final String EXTRA_WEB_SUBTITLE      = WebViewActivity.class.getName() + ".EXTRA_WEB_SUBTITLE";
    public static final String EXTRA_WEB_SHARE_CONTENT = WebViewActivity.class.getName() + ".EXTRA_WEB_SHARE_CONTENT";


    @AutoView(resourceIdName = "subtitle")
    TextView subtitleView;
    @AutoView
    TextView           urltext;
    @AutoView
    ProgressBar        progress;
    @AutoView
    View               close;
    @AutoView
    View               share;
    @AutoView
    protected ScrollableWebView webview;
    String  url;
    String  title;
    String  subTitle;
    String  shareContent;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_webview;
    }


    private void updateHeader(final String url, final boolean isLoading) {

        if (TextUtils.isEmpty(title)) {
            try {
                urltext.setText(Uri.parse(url).getHost());
            } catch (Exception e) {
                CNSLog.w(e);
            }
        } else{
            urltext.setText(title);
        }

        if (!TextUtils.isEmpty(subTitle)) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subTitle);
        }else {
            subtitleView.setVisibility(View.GONE);
        }


        progress.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);

        if(!TextUtils.isEmpty(shareContent)) {
            share.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        }else {
            share.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The URL extra is required. The assignment inside the condition stores it in the url
        // field, and finish followed by return stops setup before any view is touched.
        if (getIntent() == null || (url = getIntent().getStringExtra(EXTRA_WEB_URL)) == null) {
            CNSLog.w(WebViewActivity.class.getSimpleName(), "Missing required extra " + EXTRA_WEB_URL);
            finish();
            return;
        }

        ObjectUser.useObjectWhen(getIntent(), intent -> intent != null, intent -> {
            title        = intent.getStringExtra(EXTRA_WEB_TITLE);
            subTitle     = intent.getStringExtra(EXTRA_WEB_SUBTITLE);
            shareContent = intent.getStringExtra(EXTRA_WEB_SHARE_CONTENT);
        });

        close.setOnClickListener(view -> {
            onClose();
            finish();
        });

        share.setOnClickListener(view -> {
            if (!TextUtils.isEmpty(shareContent)) {
                if(shareContent.endsWith(".pdf")){
                    DocumentProvider.viewPDFFile(WebViewActivity.this,new File(URI.create(shareContent)));
                }else {
                    CNSLog.w(WebViewActivity.class.getSimpleName(), "Unknown shareable content " + shareContent);
                }
            }
        });

        // The header starts in the loading state, so the spinner is already showing before the
        // first page callback arrives.
        updateHeader(url, true);

        // File access lets file URLs load in the WebView. Zoom works by pinch gesture while the
        // on-screen zoom buttons stay hidden.
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);

        webview.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                updateHeader(url, true);
            }



            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateHeader(url, false);
            }

            // Uses the activity's starting URL rather than the failing request's URL, so the
            // header keeps describing the page that was asked for. This overload also fires for
            // failed subresources, so any such failure stops the spinner.
            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                updateHeader(WebViewActivity.this.url, false);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads only while the WebView has no original URL. Returning to the activity after onStop
        // therefore keeps the current page instead of reloading the start URL.
        if (url != null && TextUtils.isEmpty(webview.getOriginalUrl())) {
            webview.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Only when no history is left does onClose run and
        // the activity close.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            onClose();
            super.onBackPressed();
        }
    }

    /**
     * Called when the web view activity has been dismissed (back button press or close view button)
     */
    protected void onClose() {}
}
