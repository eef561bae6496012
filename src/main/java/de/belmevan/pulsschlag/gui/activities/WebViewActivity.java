package de.belmevan.pulsschlag.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Displays a webview.
 */
public class WebViewActivity extends Activity {
    
    /** The tag for logging messages. */
    private static final String TAG = WebViewActivity.class.getSimpleName();
    
    /** The constant for the google docs url. */
    private static final String GOOGLE_DOCS_URL = 
            "http://docs.google.com/gview?embedded=true&url=";
    
    /** The constant for the key of the web page url. */
    public static final String BUNDLE_URL = "URL";
    
    /*===========================================================
     * Member
     * ========================================================*/
    
    /** The url of the next website. */
    private String url;
    
    /** The webview with the next website. */
    private WebView webView;
    
    /** The button to be enabled or disabled depending on the history. */
    private ImageButton backButton;
    
    /** The button to be enabled or disabled depending on the history. */
    private ImageButton forwardButton;
    
    /** The progress bar while loading the webpage. */
    private ProgressBar progressBar;
    
    /*======================================================================
     * Activity-Lifecycle
     *======================================================================*/
    
    /**
     * Gets the url of the passed intent parameters and creates the webview
     * with its controls.
     * 
     * @param savedInstanceState the bundle data after a configuration change like
     *     orientation
     */
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the saved bundle.
        final Bundle bundle = (savedInstanceState != null)? 
                savedInstanceState : getIntent().getExtras();
        // The bundle must hold BUNDLE_URL. A null url fails at the ".pdf" check below.
        url = bundle.getString(BUNDLE_URL);
        
        // Requested before setContentView, since window features must precede the content.
        ViewUtils.requestFullscreenFeature(this);
        
        // Create the view.
        final LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, and only attached by setContentView at the end.
        final View v = inflater.inflate(R.layout.webview_frame, null);
        backButton = ((ImageButton) v.findViewById(R.id.webview_back));
        forwardButton = ((ImageButton) v.findViewById(R.id.webview_forward));
        progressBar = ((ProgressBar) v.findViewById(R.id.progress));
        webView = (WebView) v.findViewById(R.id.webview);
        
        // Deactive the buttons.
        backButton.setEnabled(false);
        // Both stay disabled until the first page finishes and the history is known.
        forwardButton.setEnabled(false);
        
        // Initialize the controls.
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close this page.
                finish();
            }
        });
        v.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reload this page.
                webView.reload();
            }
        });
        v.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Open Intent with the current url.
                if(webView.getUrl() != null) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, 
                            Uri.parse(webView.getUrl()));
                    startActivity(intent);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Load previous page.
                webView.goBack();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Load next page.
                webView.goForward();
            }
        });
        
        // Create the webview settings.
        final WebViewClient client = new WebViewClient() {
            
            @Override public void onPageFinished(WebView view, String url) {
                backButton.setEnabled(view.canGoBack());
                // Re-evaluated after every page load. 0.5 alpha greys out a disabled button.
                backButton.setAlpha(view.canGoBack()? 1 : 0.5f);
                forwardButton.setEnabled(view.canGoForward());
                forwardButton.setAlpha((view.canGoForward())? 1 : 0.5f);
                progressBar.setVisibility(View.GONE);
            }
            
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }
            
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading here keeps followed links inside this WebView
                // instead of handing them to a browser.
                view.loadUrl(url);
                return true;
            }
        };
        if(url.indexOf(".pdf") != -1 && !url.startsWith(GOOGLE_DOCS_URL)) {
            // Parse to the google docs server.
            url = GOOGLE_DOCS_URL + Uri.encode(url);
            Log.v(TAG, "Loading PDF URL: " + url);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(client);
        // Together with the wide viewport, the page is laid out at its own width and zoomed out to
        // fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // Open webview.
        webView.loadUrl(url);
        
        
        setContentView(v);
    }
    
    /*----------------------------------------------------------------------
     * Activity-Lifecycle
     *----------------------------------------------------------------------*/
    
    /*
     * Tracks the view of the webview.
     */
    @Override public void onResume() {
        super.onResume();
        
        // Runs on every resume, so returning to the page counts as another view.
        Tracking.shared().gaTrackView(R.string.tracking_webview);
    }
    
    /**
     * Saves the current url with the bundle state.
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the url field as set in onCreate, not the page navigated to since.
        savedInstanceState.putString(BUNDLE_URL, url);
    }
    
}
