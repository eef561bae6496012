/*
 * An ad view that builds its own children, requests a creative and holds the ad's state. init()
 * adds the ad web view first, so it stays at index 0, and then the close area. Each load() stacks
 * a grey background and a progress bar over the web view, sets LOADING and requests the ad URL
 * once the ad server parameters are ready, holding the request until then. ToolBox moves the web
 * view and close area into containers for expand and resize, and collapse() brings them back;
 * load() and close() call it first. State, orientation and visibility changes reach the active
 * plugin only while it reports a tool box.
 */
package com.galvovik.advantage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvovik.advantage.objects.ResizeProperties;
import com.galvovik.advantage.plugin.Plugin;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.ENUM.STATES;
import com.galvovik.advantage.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad view. It holds the ad web view (with its client, the core bridge and each plugin's JS
 * bridge), the close area and the ad request's parameters. showAd() requests the ad for its site
 * id and position from the ad server; the downloaded creative activates a plugin (MRAID), which
 * gets the state, size, visibility and orientation changes. The EventHandler hears of loads,
 * errors, expands, resizes and closes.
 */
public class Core extends RelativeLayout {

	/**
	 * The ad server's address. The system property "advantage.adserver" overrides it; the default
	 * is the ad server stand-in on this machine.
	 */
	static final String AD_SERVER_URL = System.getProperty("advantage.adserver", "http://127.0.0.1:8787/adserver");

	protected boolean aspectRatio = false;
	/**
	 * Both flags are set to the interstitial flag by load(). close() clears only isPreloadShowing,
	 * so isPreload still tells, after a close, whether the last load was an interstitial.
	 */
	boolean isPreload = false;
	boolean isPreloadShowing = false;

	private Activity activity = null;
	private String licenseKey = null;
	private String siteId = "";
	private String position = "";
	private License license = null;
	private Helper helper = null;
	private AdServerParams adServerParams = null;
	/**
	 * adServerParamsReady turns true once the advertising-id callback has filled the parameters.
	 * Until then load() sets requestPending instead of requesting, and the callback sends the held
	 * request.
	 */
	private boolean adServerParamsReady = false;
	private boolean requestPending = false;
	private ToolBox toolBox = null;
	private AdWebView adWebView = null;
	/**
	 * The view that scripts are injected into and that is measured: adWebView normally, the second
	 * view during a two-part expand. ToolBox.collapse() resets it to adWebView.
	 */
	private AdWebView activeWebView = null;
	private CloseArea closeArea = null;
	private View loadingView = null;
	private View defaultBackground = null;
	/**
	 * Filled in init() before createWebView(), because a web view gets the bridges only of the
	 * plugins registered when it is created.
	 */
	private final List<Plugin> registeredPlugins = new ArrayList<Plugin>();
	private Plugin activePlugin = null;
	/**
	 * Null until the first load() or close(); onVisibilityChanged tells the plugin nothing while
	 * it is null.
	 */
	private STATES state = null;
	private EventHandler eventHandler = null;
	private boolean allowAdWebViewToHandleScrollEvent = true;

	/**
	 * From a layout: the attributes licenseKey, siteId, position and closeIndicator (a drawable),
	 * without namespace.
	 */
	public Core(Context context, AttributeSet attrs) {
		// A non-Activity context leaves activity null. ToolBox then refuses expand and resize and
		// starts activities with FLAG_ACTIVITY_NEW_TASK. Missing attributes arrive as null.
		super(context, attrs);
		init(context instanceof Activity ? (Activity) context : null,
				attrs.getAttributeValue(null, "licenseKey"),
				attrs.getAttributeValue(null, "siteId"),
				attrs.getAttributeValue(null, "position"));
		// The default 0 stands for an absent attribute, and then the close indicator is left as
		// CloseArea has it.
		int closeIndicator = attrs.getAttributeResourceValue(null, "closeIndicator", 0);
		if (closeIndicator != 0)
			setCloseIndicator(closeIndicator);
	}

	public Core(Activity activity, String licenseKey, String siteId, String position) {
		super(activity);
		init(activity, licenseKey, siteId, position);
	}

	private void init(Activity activity, String licenseKey, String siteId, String position) {
		this.activity = activity;
		this.licenseKey = licenseKey;
		// A null site id or position becomes "", so getAdRequestUrl always has text to encode. A
		// null licence key is kept and yields no valid licence.
		this.siteId = siteId == null ? "" : siteId;
		this.position = position == null ? "" : position;

		// helper and toolBox must exist before the views that use them. The plugin must be
		// registered before createWebView() so that the first web view gets its bridge.
		helper = new Helper(this);
		toolBox = new ToolBox(this);
		registeredPlugins.add(new MraidPlugin());

		adWebView = createWebView();
		activeWebView = adWebView;
		// Added first, the web view lies under every later child; collapse() puts it back at index
		// 0 for the same reason.
		addView(adWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		closeArea = new CloseArea(getContext(), this);
		closeArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap collapses an expanded or resized ad, or otherwise hides the whole view
				// (ToolBox.adclose).
				toolBox.adclose();
			}
		});
		addView(closeArea, closeAreaLayoutParams());

		// The advertising id lookup puts the SDK's parameters in; a request made before waits for them.
		adServerParams = new AdServerParams(this) {
			@Override
			protected void initAdServerParams(String advertisingId) {
				// super runs first so that the parameters are stored before requestAd() builds the
				// URL from them.
				super.initAdServerParams(advertisingId);
				adServerParamsReady = true;
				if (requestPending)
					requestAd();
			}
		};
	}

	/** A web view with the ad client, the core bridge and every plugin's bridge. */
	AdWebView createWebView() {
		// Each call makes a fresh view. ToolBox.expand uses this for a two-part expand, so the
		// second page gets the same client and the same bridges.
		AdWebView view = new AdWebView(getContext(), this);
		view.setWebViewClient(new AdWebViewClient(this));
		for (Plugin p : registeredPlugins)
			view.addJavascriptInterface(p.getJSBridge(), p.getJSIName());
		return view;
	}

	/** The close area's place in this view: top right. */
	LayoutParams closeAreaLayoutParams() {
		// A new object on each call, because one LayoutParams belongs to one child; collapse()
		// uses it to put the close area back.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_TOP);
		params.addRule(ALIGN_PARENT_RIGHT);
		return params;
	}

	protected void setDebugEnable(boolean enabled) {
		Log.setDebugEnabled(enabled);
	}

	public void addAdserverParameter(String key, String value) {
		// Entries are appended to every later request URL after siteid and position.
		adServerParams.put(key, value);
	}

	public boolean removeAdserverParameter(String key) {
		return adServerParams.remove(key) != null;
	}

	public void setCloseIndicator(int imageId) {
		closeArea.setCloseIndicator(imageId);
	}

	public void setEventHandler(EventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}

	public void setAllowAdWebViewToHandleScrollEvent(boolean allow) {
		allowAdWebViewToHandleScrollEvent = allow;
	}

	boolean getAllowAdWebViewToHandleScrollEvent() {
		return allowAdWebViewToHandleScrollEvent;
	}

	/** Requests and shows the ad of this view's site id and position. */
	public void showAd() {
		load(false);
	}

	/**
	 * Requests the ad as an interstitial: the view fills its parent, and the close area appears
	 * 3 s after the page has loaded.
	 */
	public void showInterstitial() {
		load(true);
	}

	/**
	 * Collapsing first puts an expanded or resized ad back into this view before the loading views
	 * are stacked on it.
	 */
	private void load(boolean preload) {
		toolBox.collapse();
		// A view hidden by close() becomes visible again for a banner; an interstitial load leaves
		// the visibility as it is.
		if (state == STATES.HIDDEN && !preload)
			setVisibility(VISIBLE);
		isPreload = preload;
		isPreloadShowing = preload;
		// Without layout params (the view not yet attached) an interstitial's size is left to
		// whatever the parent sets later.
		if (preload && getLayoutParams() != null) {
			getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		closeArea.hideCloseArea();
		// Clearing the plugin means changeState(LOADING) below reaches no plugin of the previous
		// creative.
		activePlugin = null;

		// The background and the progress bar are created once and reused by every later load.
		if (defaultBackground == null) {
			defaultBackground = new View(getContext());
			defaultBackground.setTag("DEFAULT_BG");
			defaultBackground.setBackgroundColor(Color.LTGRAY);
		}
		if (loadingView == null)
			loadingView = new ProgressBar(getContext());
		// Both views are detached first, because addView throws for a child that still has a
		// parent and repeated loads reuse the same views.
		for (View v : new View[]{defaultBackground, loadingView})
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		addView(defaultBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutParams centered = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centered.addRule(CENTER_IN_PARENT);
		loadingView.setVisibility(VISIBLE);
		addView(loadingView, centered);
		// The background and progress bar were added after the web view, so they cover it;
		// bringToFront keeps the close area above them both.
		closeArea.bringToFront();

		// LOADING is set before the request, so a request held until the parameters are ready
		// still goes out in LOADING.
		changeState(STATES.LOADING);
		if (adServerParamsReady)
			requestAd();
		else
			requestPending = true;
	}

	private void requestAd() {
		// The flag is cleared first, so the parameter callback cannot send the same request a
		// second time.
		requestPending = false;
		String url = getAdRequestUrl();
		Log.l("load(): " + url);
		adWebView.loadUrl(url);
	}

	/** The ad server's address with siteid, position and the ad server parameters. */
	String getAdRequestUrl() {
		// Example: siteId "a b", position "top" and the parameter k=v give
		// AD_SERVER_URL?siteid=a+b&position=top&k=v. Parameters follow adServerParams' iteration
		// order.
		StringBuilder url = new StringBuilder(AD_SERVER_URL);
		url.append("?siteid=").append(encode(siteId)).append("&position=").append(encode(position));
		for (Map.Entry<String, String> e : adServerParams.entrySet())
			url.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		return url.toString();
	}

	private static String encode(String s) {
		try {
			// Null becomes "". The checked exception that URLEncoder declares for the charset name
			// is caught and also yields "".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** Closes the current ad: an expanded or resized ad collapses, then the view is hidden. */
	void close() {
		// Collapsing before hiding returns the web view and the close area to this view.
		toolBox.collapse();
		isPreloadShowing = false;
		closeArea.hideCloseArea();
		if (loadingView != null)
			removeView(loadingView);
		if (defaultBackground != null)
			removeView(defaultBackground);
		// GONE is set while the state is still the old one, so onVisibilityChanged still passes
		// the hiding to the plugin; HIDDEN then stops later visibility updates.
		setVisibility(GONE);
		changeState(STATES.HIDDEN);
		if (eventHandler != null)
			eventHandler.adClosed();
	}

	Activity getActivity() {
		return activity;
	}

	/** Null before the first load. */
	STATES getState() {
		return state;
	}

	/** Sets the state without telling the plugin (the plugin's own changes). */
	void setState(STATES state) {
		this.state = state;
	}

	/** Sets the state and tells the active plugin. */
	void changeState(STATES state) {
		// The state is stored even with no plugin; the plugin is told only when it reports a tool
		// box.
		this.state = state;
		if (activePlugin != null && activePlugin.getToolBox() != null)
			activePlugin.onStateChanged(state);
	}

	AdWebView getAdWebView() {
		return adWebView;
	}

	/** The web view now showing the ad: the default one or the expanded one. */
	AdWebView getActiveWebView() {
		return activeWebView;
	}

	void setActiveWebView(AdWebView view) {
		activeWebView = view;
	}

	Plugin getActivePlugin() {
		return activePlugin;
	}

	void setActivePlugin(Plugin plugin) {
		activePlugin = plugin;
	}

	List<Plugin> getRegisteredPlugins() {
		return registeredPlugins;
	}

	ToolBox getToolBox() {
		return toolBox;
	}

	Helper getHelper() {
		return helper;
	}

	/** The licence of this view's licence key, or null when the key is not a valid licence. */
	License getLicense() {
		// The License is built once and kept, so the key is checked only on the first call. If
		// that check failed, every later call returns null as well.
		if (license == null)
			license = new License(licenseKey);
		return license.isValid() ? license : null;
	}

	CloseArea getCloseArea() {
		return closeArea;
	}

	View getLoadingAnimationImageView() {
		return loadingView;
	}

	/** The creative draws its own close control. */
	boolean getUseCustomClose() {
		return toolBox.getExpandProperties().useCustomClose;
	}

	void injectJavaScript(String js) {
		// Goes to the active view, so during a two-part expand a script reaches the second page,
		// not the banner.
		if (activeWebView != null)
			activeWebView.loadUrl("javascript:" + js);
	}

	void onError(String msg) {
		Log.e("onError(): " + msg);
		// ERROR reaches the plugin through changeState before the host hears of the error.
		changeState(STATES.ERROR);
		if (eventHandler != null)
			eventHandler.adError(msg);
	}

	/**
	 * A callback URL from the creative: the active plugin's command first, then the core commands,
	 * told by their parameters (dialog, open, video, resize, expand). False when not handled.
	 */
	boolean callBackHandler(String command, HashMap<String, String> params) {
		// The plugin gets the first chance. Core handling then only checks which keys are present,
		// in this fixed order, so a URL with both dialog text and an open URL only shows the
		// dialog.
		if (activePlugin != null && activePlugin.handleCommand(command, params))
			return true;
		if (params == null)
			return false;
		if (params.containsKey(Constants.DIALOG_TEXT)) {
			showDialog(params);
		} else if (params.containsKey(Constants.OPEN_URL)) {
			toolBox.adopenbrowser(params.get(Constants.OPEN_URL));
		} else if (params.containsKey(Constants.PLAY_VIDEO_URL)) {
			toolBox.playVideo(params.get(Constants.PLAY_VIDEO_URL));
		} else if (params.containsKey(Constants.RESIZE_WIDTH) && params.containsKey(Constants.RESIZE_HEIGHT)) {
			ResizeProperties rp = toolBox.getResizeProperties();
			// Width and height arrive in dip and become px. Each offset is shifted by this view's
			// place in the content view: offset 10 dip at density 2 with the view at x 40 px gives
			// offsetX 60.
			rp.width = toolBox.convertToPixel(toInt(params.get(Constants.RESIZE_WIDTH)));
			rp.height = toolBox.convertToPixel(toInt(params.get(Constants.RESIZE_HEIGHT)));
			rp.offsetX = toolBox.convertToPixel(toInt(params.get(Constants.RESIZE_OFFSETX))) + toolBox.getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX).x;
			rp.offsetY = toolBox.convertToPixel(toInt(params.get(Constants.RESIZE_OFFSETY))) + toolBox.getDefaultContainerPoint(ENUM.SIZE_MEASURES.PX).y;
			if (params.containsKey(Constants.RESIZE_CUSTOMCLOSEPOSITION))
				rp.customClosePosition = MraidPluginFunctions.convertResizeCustomClosePositionStringToEnum(params.get(Constants.RESIZE_CUSTOMCLOSEPOSITION));
			// parseBoolean gives false for a missing value, so an absent allowOffscreen fits the
			// ad onto the screen.
			rp.allowOffscreen = Boolean.parseBoolean(params.get(Constants.RESIZE_ALLOWOFFSCREEN));
			if (!rp.allowOffscreen)
				toolBox.setResizeProperties(toolBox.handleResizeOffScreen(rp));
			// The properties are stored in any state, but the resize runs only from DEFAULT or
			// RESIZED.
			if (state == STATES.DEFAULT || state == STATES.RESIZED)
				toolBox.resize();
		} else if (params.containsKey(Constants.EXPAND_WIDTH) || params.containsKey(Constants.EXPAND_URL)) {
			// Only the keys present overwrite the stored expand properties; the others keep their
			// earlier values.
			if (params.containsKey(Constants.EXPAND_WIDTH))
				toolBox.getExpandProperties().width = toolBox.convertToPixel(toInt(params.get(Constants.EXPAND_WIDTH)));
			if (params.containsKey(Constants.EXPAND_HEIGHT))
				toolBox.getExpandProperties().height = toolBox.convertToPixel(toInt(params.get(Constants.EXPAND_HEIGHT)));
			if (params.containsKey(Constants.EXPAND_USECUSTOMCLOSE))
				toolBox.getExpandProperties().useCustomClose = Boolean.parseBoolean(params.get(Constants.EXPAND_USECUSTOMCLOSE));
			if (params.containsKey(Constants.EXPAND_IS_MODAL))
				toolBox.getExpandProperties().isModal = Boolean.parseBoolean(params.get(Constants.EXPAND_IS_MODAL));
			// A missing EXPAND_URL passes null, which makes a one-part expand.
			if (state == STATES.DEFAULT || state == STATES.RESIZED)
				toolBox.expand(params.get(Constants.EXPAND_URL));
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Missing or non-numeric text gives 0: both null and "abc" become 0, so a missing offset means
	 * the view's own position.
	 */
	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A dialog asked for by the creative: "posneg" has OK and Cancel, "neutral" only OK. The answer
	 * goes to the creative's callback function as true or false.
	 */
	private void showDialog(HashMap<String, String> params) {
		final String callback = params.get(Constants.DIALOG_CALLBACK);
		// Both buttons share this listener and only BUTTON_POSITIVE gives true: a callback "cb"
		// gets "cb(false);" on Cancel. With no callback the answer is dropped.
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null && callback.length() > 0)
					injectJavaScript(callback + "(" + (which == DialogInterface.BUTTON_POSITIVE) + ");");
			}
		};
		// The activity is used when there is one, the view's own context otherwise.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity != null ? activity : getContext())
				.setTitle(params.get(Constants.DIALOG_TITLE))
				.setMessage(params.get(Constants.DIALOG_TEXT))
				.setPositiveButton(android.R.string.ok, answer);
		// Any other type, or none, gets only the OK button.
		if (Constants.DIALOG_TYPE_POSNEG.equals(params.get(Constants.DIALOG_TYPE)))
			builder.setNegativeButton(android.R.string.cancel, answer);
		builder.show();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (activePlugin != null && activePlugin.getToolBox() != null)
			activePlugin.onOrientationChanged(newConfig);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Visibility changes are ignored before the first load and while HIDDEN. isShown() checks
		// this view and all its ancestors, not only the view that changed.
		if (activePlugin != null && activePlugin.getToolBox() != null && state != null && state != STATES.HIDDEN)
			activePlugin.onVisibilityChanged(isShown());
	}
}
