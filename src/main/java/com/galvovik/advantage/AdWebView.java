/*
 * Provides the WebView that shows an ad creative; it fetches real URLs itself instead of letting
 * WebView load them. loadUrl hands javascript: strings and invalid URLs straight to WebView. For a
 * valid URL it cancels any running DownloadHtmlTask and starts a new one, which downloads the HTML
 * in the background with WebView's cookies and user agent, flags no-campaign content, picks the
 * active plugin and injects that plugin's loading script. onPostExecute then records a
 * LOADING_STATUS and either loads the HTML against its URL or blanks the view and reports to
 * core.onError. Core is the shared state throughout: it supplies the license, plugins, state and
 * helper, and receives the height, errors and the chosen plugin.
 */
package com.galvovik.advantage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galvovik.advantage.objects.HtmlObject;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.ENUM.LOADING_STATUS;
import com.galvovik.advantage.util.ENUM.STATES;
import com.galvovik.advantage.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class AdWebView extends WebView {

	/**
	 * Set by destroy; once true, loadUrl ignores every call.
	 */
	protected boolean isDestroyed = false;
	private Core core = null;
	private DownloadHtmlTask downloadTask = null;
	/**
	 * Status of the last completed load, read by AdWebViewClient when a page finishes; it reads as
	 * LOAD_WITHOUT_ERROR before any load.
	 */
	private LOADING_STATUS status = LOADING_STATUS.LOAD_WITHOUT_ERROR;

	AdWebView(Context context, Core core) {
		super(context);
		this.core = core;
		init();
	}


	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setSupportMultipleWindows(true);
		setLongClickable(false);

		// Remote debugging of the page is enabled only on API 19 and later, and only in debuggable
		// builds.
		if (Build.VERSION.SDK_INT >= 19 && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			setWebContentsDebuggingEnabled(true);
		}
		// Exposes CoreJSBridge to page scripts under its jsiName; the height script added in
		// onPostExecute calls window.CoreJSBridge.setAdHeight, so the two names must match.
		addJavascriptInterface(new CoreJSBridge(core), CoreJSBridge.jsiName);

		setTag("ADWEBVIEW");
		isDestroyed = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Plugins receive the new size in density-independent units; for example, 1080x300 pixels
		// at density 3.0 becomes 360x100.
		if (w != oldw || h != oldh) {
			if (core.getActivePlugin() != null) {
				final float density = core.getHelper().getDensity();
				core.getActivePlugin().onSizeChanged(new Size((int) (w / density), (int) (h / density)));
			}
		}

		//Run only when dynamic sizes is desirable
		if (!core.isPreload && core.aspectRatio && core.getState() == STATES.DEFAULT && w!=oldw) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// Calls the function appended to the page in onPostExecute; preloaded
						// pages never get that function, which is why the condition above excludes
						// them.
						core.injectJavaScript("Android_ADvantage_GetCreativeHeight();");
					} catch (Exception ex) {
						Log.i("Couldn't calculate the height of creative. " + ex.getMessage());
					}
				}
			}, 150L);
		}
	}

	// Override touch event in order to enable scroll
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When Core allows it, parent views such as scroll containers are told not to intercept
		// the gesture, so the page itself receives the scroll.
		if (core.getAllowAdWebViewToHandleScrollEvent()) {
			requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void loadUrl(String url) {
		// A destroyed view or a missing Core makes this a silent no-op.
		if (core == null || isDestroyed) {
			return;
		}

		try {
			// Sanity check to not load a null URL
			if (url == null) {
				Log.e("loadUrl(): Invalid URL!");
				return;
			}

			this.invalidate();
			//If it's a Javascript code
			if (url.startsWith("javascript:") || !URLUtil.isValidUrl(url)) {
				super.loadUrl(url);
			} else {
				//If it's a Valid URL
				if (downloadTask != null && !downloadTask.isCancelled()) {
					downloadTask.cancel(true);
				}
				downloadTask = new DownloadHtmlTask();
				downloadTask.execute(url);

			}

		} catch (Exception e) {
			Log.e("LoadUrl():" + e.getMessage());
		}
	}

	/***
	 * Class to download HTML
	 */
	private class DownloadHtmlTask extends AsyncTask<String, Integer, HtmlObject> {

		@Override
		protected HtmlObject doInBackground(String... urls) {
			// Always returns an HtmlObject; failures are recorded with setError instead of thrown,
			// so onPostExecute chooses its branch from the noCampaign, error and source fields.
			HtmlObject result = new HtmlObject();
			try {
				result.setUrl(urls[0]);
				Log.i("DownloadHtmlTask: url="+urls[0]);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpParams params = httpClient.getParams();
				if (core != null) {
					try {
						// WebSettings.getDefaultUserAgent exists only from API 17; older devices
						// read the user agent from this view's settings instead.
						if (Build.VERSION.SDK_INT >= 17) {
							params.setParameter(CoreProtocolPNames.USER_AGENT, WebSettings.getDefaultUserAgent(core.getContext()));
						} else {
							params.setParameter(CoreProtocolPNames.USER_AGENT, getSettings().getUserAgentString());
						}
					} catch (Exception e) {
						Log.e("getUserAgentString() Failed");
					}
				}

				// Both connecting and reading time out after 5 seconds.
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				HttpConnectionParams.setSoTimeout(params, 5000);
				httpClient.setParams(params);

				try {
					HttpGet httpGet = new HttpGet(urls[0]);
					// Add Cookie
					httpGet.setHeader("Cookie", CookieManager.getInstance().getCookie(urls[0]));

					final HttpResponse httpResponse = httpClient.execute(httpGet);
					final int HTTPStatusCode = httpResponse.getStatusLine().getStatusCode();
					// Any status outside 100 to 202 is treated as a failure, for example 204, a
					// 3xx redirect, 404 or 500, and the body is then not read.
					if (HTTPStatusCode > 202 || HTTPStatusCode < 100) {
						result.setError("WebView received an error: code " + HTTPStatusCode);
						return result;
					}

					final InputStream in = httpResponse.getEntity().getContent();
					final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					final StringBuilder ads = new StringBuilder();
					String line = null;
					// Reads line by line in the platform default charset and appends a newline to
					// each line, so CRLF line endings come out as LF.
					while ((line = reader.readLine()) != null) {
						ads.append(line + "\n");
					}
					in.close();
					result.setSource(ads.toString());

					if (result.getSource() != null && !result.getSource().equals("")) {

						// A missing license turns the result into an error even though the source
						// was downloaded; an empty NoCampaign string only turns off the check.
						if (core.getLicense() != null) {
							if (core.getLicense().getNoCampaign().equals("")) {
								Log.w("License does not have an NoCampaign String set.");
							} else {
								//Look for NoCampaign content
								if (result.getSource().contains(core.getLicense().getNoCampaign())) {
									Log.w("WebViews content contains noCampaign string.");
									result.setNoCampaign(true);

								}
							}
						} else {
							result.setError("Could not find a valid licence.");

						}

						// Search for any registered plugin within the loaded content and
						// set it activate.
						for (Plugin p : core.getRegisteredPlugins()) {
							if (result.getSource().contains(p.getUniqueId())) {
								// If any extension is not found, plugin would be
								// NULL!
								if (core.getActivePlugin() == null) {
									core.setActivePlugin(p);
								}

								String script = p.getLoadingScript();
								if (!TextUtils.isEmpty(script)) {
									final StringBuilder scriptBuilder = new StringBuilder();
									scriptBuilder.append("<head> ");
									scriptBuilder.append("<script type=\"" + "text/javascript" + "\" " + " charset=\"" + "UTF-8" + "\"> ");
									scriptBuilder.append(script);
									scriptBuilder.append("</script> ");
									// Matches opening head tags with optional spaces, such as
									// <head> or < head >, and replaces them with a head tag
									// followed by the plugin script, so the script runs first
									// inside head; a page whose head tag carries attributes gets
									// no script.
									Pattern pattern = Pattern.compile("<( )*head( )*>");
									Matcher m = pattern.matcher(result.getSource());
									while (m.find()) {
										result.setSource(result.getSource().replace(m.group(), scriptBuilder.toString()));
									}
								}
								break;
							}
						}

						// The ad still loads without a plugin; AdWebViewClient then opens clicked
						// links externally instead of treating them as commands.
						if (core.getActivePlugin() == null) {
							Log.i("Could not find a valid active plugin. Unknown plugin is activated.");
						}
					}
				} catch (IOException e) {
					result.setError("IO exception occurred. " + e.getMessage());

				}
			} catch (Exception e) {
				result.setError("An exception occurred. " + e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(HtmlObject result) {

			// Results are dropped when Core is null or its state is HIDDEN, so a hidden ad never
			// receives content.
			if (!downloadTask.isCancelled() && core != null && core.getState() != STATES.HIDDEN) {

				// No campaign
				if (result.getNoCampaign()) {
					// No-campaign content is loaded as it came, with no base URL, no height script
					// and no error report; only the recorded status marks it.
					setLoadingStatus(LOADING_STATUS.LOAD_WITHOUT_CAMPAIGN);
					loadData(result.getSource(), "text/html", "UTF-8");
				}
				// Content loaded without error
				else if (result.getError().equals("") && !result.getSource().equals("")) {

					String CORE_JS = "";

					try {

						//do not integrate the Android_ADvantage_GetCreativeHeight method for pre-loaded webview
						if (!core.isPreload) {
							CORE_JS = " <script>\n" +
									"function Android_ADvantage_GetCreativeHeight() {\n" +
									"                try {\n" +
									"                    var creativeHeight=document.documentElement.scrollTop +document.documentElement.offsetHeight;\n" +
									"                    var DOMelements= Array.prototype.slice.call(document.body.getElementsByTagName('*'));\n" +
									"                    var DOMabsoluteElements=[];\n" +
									"                    DOMelements.forEach(function(entry) {\n" +
									"                        style = window.getComputedStyle(entry);\n" +
									"                        position= style.getPropertyValue('position');\n" +
									"                        viewable=style.getPropertyValue('visibility');\n" +
									"                        dsplay=style.getPropertyValue('display');\n" +
									"\n" +
									"                        if(position=='absolute' && viewable=='visible' && dsplay!=\"none\")\n" +
									"                          {\n" +
									"                             if(entry.childElementCount==0)\n" +
									"                               creativeHeight=Math.max(creativeHeight,(entry.getBoundingClientRect().top+entry.offsetHeight));\n" +
									"                             else\n" +
									"                               DOMabsoluteElements.push(entry);\n" +
									"                          }\n" +
									"                    });\n" +
									"\n" +
									"                    DOMabsoluteElements.forEach(function(entry) {\n" +
									"\n" +
									"                        Array.prototype.slice.call(entry.getElementsByTagName('*')).forEach(function(element){\n" +
									"                            style = window.getComputedStyle(element);\n" +
									"                            position= style.getPropertyValue('position');\n" +
									"                            viewable=style.getPropertyValue('visibility');\n" +
									"                            dsplay=style.getPropertyValue('display');\n" +
									"\n" +
									"                            if(position!='absolute' && viewable=='visible' && dsplay!=\"none\" && element.childElementCount==0)\n" +
									"                               creativeHeight=Math.max(creativeHeight,(element.getBoundingClientRect().top+element.offsetHeight));\n" +
									"                        });\n" +
									"\n" +
									"                    });\n" +
									"\n" +
									"                    window.CoreJSBridge.setAdHeight(creativeHeight);\n" +
									"                } catch (event) {\n" +
									"                               /*do something*/\n" +
									"                }\n" +
									"}\n" +
									"\n" +
									"</script>\n";
						}

						setLoadingStatus(LOADING_STATUS.LOAD_WITHOUT_ERROR);
						// Finally, load data in WebView
						loadDataWithBaseURL(URLDecoder.decode(result.getUrl(), "UTF-8"),
								result.getSource() + CORE_JS, "text/html", "UTF-8", null);
					} catch (Exception ex) {
						// Any failure here ends the same way as a failed download: a blank page,
						// LOAD_WITH_ERROR status and an onError report.
						setLoadingStatus(LOADING_STATUS.LOAD_WITH_ERROR);
						loadData("", "text/html", "UTF-8");
						core.onError(ex.getMessage());
					}
				} else {
					setLoadingStatus(LOADING_STATUS.LOAD_WITH_ERROR);
					loadData("", "text/html", "UTF-8");
					core.onError(result.getError());
				}
			}
		}
	}

	@Override
	public void destroy() {
		try {
			// Set first, so loadUrl calls that arrive during or after teardown are ignored.
			isDestroyed = true;
			loadData("", "text/html", "UTF-8");

			if (downloadTask != null && !downloadTask.isCancelled()) {
				downloadTask.cancel(true);
			}

		} catch (Exception e) {
			return;
		} finally {
			// Runs in finally, so the WebView is released even if blanking the page or cancelling
			// the task throws.
			super.destroy();
			Log.i("Ad WebView Is Destroying ...");
		}
	}

	//Loading process
	private void setLoadingStatus(LOADING_STATUS status) {
		this.status = status;
	}

	/**
	 * Read by AdWebViewClient.onPageFinished, which passes it to adLoaded.
	 */
	protected LOADING_STATUS getLoadingStatus() {
		return this.status;
	}
}
