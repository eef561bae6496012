/*
 * Decides what happens when the ad page navigates or finishes loading. shouldOverrideUrlLoading
 * sends store, mail and permitted phone links to other apps. With no active plugin it opens every
 * other link externally; otherwise it parses the URL into a command and parameters for
 * core.callBackHandler. onPageFinished shows the ad, initialises the plugin, removes placeholder
 * views and reports adLoaded, while onReceivedError blanks the page and forwards the error to
 * Core.
 */
package com.galvovik.advantage;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvovik.advantage.util.Log;

import java.util.HashMap;

class AdWebViewClient extends WebViewClient {
	final Core core;
	
	AdWebViewClient(Core core) {
		this.core = core;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true tells WebView the navigation was handled here; false lets WebView load
		// the URL itself, which happens only for a malformed plugin URL or a command Core rejects.
		boolean success = true;
		Log.l("shouldOverrideUrlLoading(): loading url=" + url);
		
		if (url.startsWith("market://")|| url.startsWith("mailto:") || url.startsWith("tel:")) {

			// Store and mail links always go out; a tel: link needs the helper's feature check to
			// pass, and a null helper or feature set blocks it.
			if (!url.startsWith("tel:") || (core.getHelper()!=null && core.getHelper().getPermittedAndSupportedFeatures()!=null &&
					core.getHelper().getPermittedAndSupportedFeatures().isActionPermittedByUserAndNativePermission(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.TEL))) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					core.getContext().startActivity(intent);
				} catch (Exception e) {
					// Shown when no app can handle the intent or starting it fails.
					Toast.makeText(core.getContext(),"Task cannot be performed...",Toast.LENGTH_LONG).show();
					Log.e("shouldOverrideUrlLoading(): cannot be performed. url="+ url + ". Exception=" + e.getMessage());
				}
			} else {
				Log.w("shouldOverrideUrlLoading(): protocol tel: Action is not permitted (either by user setting or native permission).");
			}
        } else {
			// Without an active plugin, every other link, including http, is treated as a
			// click-through and opened outside the app.
			if (core.getActivePlugin() == null) {
				// Unknown plugin: open the URL externally
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					core.getContext().startActivity(intent);
				} catch (Exception e) {
					Log.e("Couldn't launch the native browser for this Unknown plugin. " + e.getMessage());
				}
			} else {
				String protocol = Helper.getProtocol(url);
				if (protocol == null) {
					Log.e("shouldOverrideUrlLoading(): url does not contain a proper protocol or \"://\". url=" + url);
					success = false;
				} else {
					// ADvantage protocol handler
					String command = Helper.getCommand(url);
					if (command == null) {
						Log.e("shouldOverrideUrlLoading(): url does not contain a properly formated command. url=" + url);
						success = false;
					} else {
						HashMap<String, String> parameters = Helper.getParameters(url);

						if (!core.callBackHandler(command, parameters)) {
							success = false;
						}
					}
				}
			}
		}

		return success;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// In HIDDEN, ERROR and OFFLINE states a finished page is not treated as an ad, so there is
		// no visibility change, plugin init or adLoaded.
		switch (core.getState()) {
			case HIDDEN:
			case ERROR:
			case OFFLINE:
				super.onPageFinished(view, url);
				break;
			default:
				//Standard behaviour: The view contains really an Ad
				if (view.getVisibility() != View.VISIBLE) {
					view.setVisibility(View.VISIBLE);
				}
				// Plugin init runs after every finished page, using the toolbox from Core.
				if (core.getActivePlugin()!=null) {
					core.getActivePlugin().init(core.getToolBox());
				}

				if (core.getLoadingAnimationImageView() != null) {

					try {
						core.getLoadingAnimationImageView().setVisibility(View.GONE);
						core.removeView(core.getLoadingAnimationImageView());
					} catch (Exception ec) {
					}
				}

				if (core.findViewWithTag("DEFAULT_BG") != null) {
					core.removeView(core.findViewWithTag("DEFAULT_BG"));
				}

				//3 Sec. Delay
				if (core.isPreload) {
					core.postDelayed(new Runnable() {
						public void run() {
							if (core.getCloseArea() != null && core.isPreloadShowing) {
								//show close area and close indicator
								core.getCloseArea().showCloseArea();
								core.getCloseArea().showCloseIndicator();
							}
						}
					}, 3000L);
				}

				// adLoaded fires only when Core has an event handler and the view's hit-test
				// result is missing or of unknown type, meaning the last touch did not land on a
				// recognised element such as a link.
				if (core.getEventHandler() != null && (view.getHitTestResult() == null || view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE) && view instanceof AdWebView) {
					core.getEventHandler().adLoaded(((AdWebView)view).getLoadingStatus());
				}
				break;
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Blanks the view before reporting, so the failed content is not left on screen.
		view.loadData("", "text/html", "UTF-8");

		String msg = "WebView received an error: code=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl;
		Log.l(msg);

		if (core != null) {
			core.onError(msg);
		}
	}
}
