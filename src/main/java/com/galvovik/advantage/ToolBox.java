/*
 * Carries out a plugin's requests on one ad view. It reads and changes Core's state and moves the
 * ad's web view and close area between Core and a FrameLayout container placed on the activity's
 * content view. expand() and resize() create the container; collapse() removes it and restores the
 * web view at index 0 and the close area at top right; adclose() chooses between collapsing and
 * hiding. Core.callBackHandler and the plugin write the expand and resize properties before
 * calling expand() or resize().
 */
package com.galvovik.advantage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvovik.advantage.objects.CalendarEvent;
import com.galvovik.advantage.objects.ExpandProperties;
import com.galvovik.advantage.objects.OrientationProperties;
import com.galvovik.advantage.objects.ResizeProperties;
import com.galvovik.advantage.objects.Size;
import com.galvovik.advantage.util.ENUM;
import com.galvovik.advantage.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The tool box a plugin works with: it carries out the ad's commands on the Android APIs (open,
 * close, expand, resize, orientation, calendar event, store picture, play video) and measures the
 * ad view. Positions are relative to the activity's content view, the area an ad may use.
 */
public class ToolBox {

	private final Core core;
	private ExpandProperties expandProperties = new ExpandProperties();
	private ResizeProperties resizeProperties = new ResizeProperties();
	/**
	 * ONE_PART except while a url-loaded expand is open; collapse() resets it.
	 */
	private ENUM.AD_TYPES adType = ENUM.AD_TYPES.ONE_PART;
	/** The container of an expanded or resized ad, on top of the content view. */
	private FrameLayout container = null;
	/** The second view of a two-part expand. */
	private AdWebView expandedWebView = null;

	ToolBox(Core core) {
		this.core = core;
	}

	// State and errors

	public ENUM.STATES getState() {
		return core.getState();
	}

	/**
	 * Unlike Core.changeState, this does not tell the plugin.
	 */
	public void setState(ENUM.STATES state) {
		core.setState(state);
	}

	public ENUM.AD_TYPES getAdType() {
		return adType;
	}

	public void injectJavaScript(String js) {
		core.injectJavaScript(js);
	}

	public void onError(String msg) {
		core.onError(msg);
	}

	// Geometry

	public int convertToPixel(int dip) {
		// Converts dip to px at the display density, rounded: 50 dip at density 1.5 gives 75 px.
		return Math.round(dip * core.getHelper().getDensity());
	}

	private int measure(int px, ENUM.SIZE_MEASURES measure) {
		// Only DIP divides; any other measure returns px unchanged, so 75 px at density 1.5 gives
		// 50 dip.
		return measure == ENUM.SIZE_MEASURES.DIP ? Math.round(px / core.getHelper().getDensity()) : px;
	}

	private ViewGroup getContentView() {
		Activity activity = core.getActivity();
		// Null without an activity. expand() and resize() then refuse, and getPoint() measures
		// from the screen origin.
		return activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
	}

	/** A view's position in the content view. */
	private Point getPoint(View view, ENUM.SIZE_MEASURES measure) {
		int[] at = new int[2];
		int[] origin = new int[2];
		view.getLocationOnScreen(at);
		ViewGroup content = getContentView();
		if (content != null)
			content.getLocationOnScreen(origin);
		// Both locations are on-screen, so subtracting the content view's origin leaves a place
		// inside it: a view at screen y 300 under content at y 75 gives y 225.
		return new Point(measure(at[0] - origin[0], measure), measure(at[1] - origin[1], measure));
	}

	public Size getAdWebViewSize(ENUM.SIZE_MEASURES measure) {
		// Measures the active view, which during a two-part expand is the second view. Before
		// layout both sides are 0.
		View view = core.getActiveWebView();
		return new Size(measure(view.getWidth(), measure), measure(view.getHeight(), measure));
	}

	public Size getContainerSize(ENUM.SIZE_MEASURES measure) {
		// Core's own size, which is the default place even while the ad is expanded or resized.
		return new Size(measure(core.getWidth(), measure), measure(core.getHeight(), measure));
	}

	/** The size an ad may take: the content view, or the screen before it is laid out. */
	public Size getMaxScreenSize(ENUM.SIZE_MEASURES measure) {
		ViewGroup content = getContentView();
		// Before layout the content view reports a width or height of 0, so the full display is
		// used instead.
		if (content == null || content.getWidth() == 0 || content.getHeight() == 0)
			return getScreenSize(measure);
		return new Size(measure(content.getWidth(), measure), measure(content.getHeight(), measure));
	}

	public Size getScreenSize(ENUM.SIZE_MEASURES measure) {
		DisplayMetrics metrics = core.getResources().getDisplayMetrics();
		return new Size(measure(metrics.widthPixels, measure), measure(metrics.heightPixels, measure));
	}

	public Point getCurrentAdViewPoint(ENUM.SIZE_MEASURES measure) {
		return getPoint(core.getActiveWebView(), measure);
	}

	public Point getDefaultContainerPoint(ENUM.SIZE_MEASURES measure) {
		return getPoint(core, measure);
	}

	public boolean isAdWebViewVisible() {
		View view = core.getActiveWebView();
		// getGlobalVisibleRect is false when the view is wholly clipped or scrolled out of its
		// parents, which isShown() alone does not catch.
		return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	// Properties

	public PermittedAndSupportedFeatures getPermittedAndSupportedFeatures() {
		return core.getHelper() == null ? null : core.getHelper().getPermittedAndSupportedFeatures();
	}

	public ExpandProperties getExpandProperties() {
		return expandProperties;
	}

	public void setExpandProperties(ExpandProperties expandProperties) {
		this.expandProperties = expandProperties;
	}

	public ResizeProperties getResizeProperties() {
		return resizeProperties;
	}

	public void setResizeProperties(ResizeProperties resizeProperties) {
		this.resizeProperties = resizeProperties;
	}

	/** Fits the resized ad (px, in the content view) onto the screen: smaller and moved inside. */
	public ResizeProperties handleResizeOffScreen(ResizeProperties rp) {
		Size max = getMaxScreenSize(ENUM.SIZE_MEASURES.PX);
		// The size is capped first, so max minus size is never negative and each offset lands in
		// 0..max-size. With max 720, width 800 at x 100 gives width 720 at x 0; width 300 at x 600
		// gives x 420.
		rp.width = Math.min(rp.width, max.width);
		rp.height = Math.min(rp.height, max.height);
		rp.offsetX = Math.max(0, Math.min(rp.offsetX, max.width - rp.width));
		rp.offsetY = Math.max(0, Math.min(rp.offsetY, max.height - rp.height));
		return rp;
	}

	/** MraidPluginFunctions applies the orientation itself (setRequestedOrientation); nothing here reads them. */
	public void setOrientationProperties(OrientationProperties orientationProperties) {
	}

	// Orientation

	/** The activity's requested orientation (ActivityInfo.SCREEN_ORIENTATION_*). */
	public int getCurrentRequestedOrientation() {
		Activity activity = core.getActivity();
		// Without an activity this reports UNSPECIFIED, and setRequestedOrientation does nothing.
		return activity == null ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : activity.getRequestedOrientation();
	}

	public void setRequestedOrientation(int orientation) {
		if (core.getActivity() != null)
			core.getActivity().setRequestedOrientation(orientation);
	}

	/** Moves the resized ad to x, y (px, in the content view). */
	public void updateExpandedViewPosition(int x, int y) {
		// Does nothing without a container. The margins act as offsets from the top left under the
		// TOP|LEFT gravity that resize() sets.
		if (container == null)
			return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
		params.leftMargin = x;
		params.topMargin = y;
		container.setLayoutParams(params);
	}

	// Actions

	/**
	 * Expands the ad over the content view, to the expand properties' size (full size when 0). With
	 * a url a second view loads it (two-part), otherwise the ad's own view moves up.
	 */
	public void expand(String url) {
		ViewGroup content = getContentView();
		// Without an activity there is no content view to cover, so only an error is logged and
		// the state stays.
		if (content == null) {
			Log.e("expand(): no activity to expand in.");
			return;
		}
		// Any earlier expand or resize is undone first, so there is one container at most and the
		// ad web view is back in Core before it moves.
		collapse();
		Size max = getMaxScreenSize(ENUM.SIZE_MEASURES.PX);
		// A size above the max is capped, and 0 or less means full size: width 0 gives
		// MATCH_PARENT, and 2000 on 1080 px of content gives 1080.
		int width = expandProperties.width > 0 ? Math.min(expandProperties.width, max.width) : FrameLayout.LayoutParams.MATCH_PARENT;
		int height = expandProperties.height > 0 ? Math.min(expandProperties.height, max.height) : FrameLayout.LayoutParams.MATCH_PARENT;

		AdWebView view;
		// With a url a new view loads the second page and the banner stays in Core; without one
		// the banner's own view moves into the container.
		if (url != null) {
			adType = ENUM.AD_TYPES.TWO_PART;
			expandedWebView = core.createWebView();
			view = expandedWebView;
		} else {
			adType = ENUM.AD_TYPES.ONE_PART;
			view = core.getAdWebView();
		}
		container = createContainer(Constants.EXPAND_CONTAINER_TAG, view, Gravity.TOP | Gravity.RIGHT);
		if (expandProperties.isModal) {
			// A modal ad takes all touches and dims what is behind it.
			container.setBackgroundColor(Color.argb(160, 0, 0, 0));
			// The clickable container takes the touches that reach it, so the app behind does not
			// get them.
			container.setClickable(true);
		}
		((FrameLayout.LayoutParams) view.getLayoutParams()).width = width;
		((FrameLayout.LayoutParams) view.getLayoutParams()).height = height;
		((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
		// The container covers the whole content view; the ad view sits centred inside it at the
		// computed size.
		content.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The active view is switched before the page loads, so later injected scripts reach the
		// new page.
		core.setActiveWebView(view);
		if (url != null)
			view.loadUrl(url);

		core.getCloseArea().showCloseArea();
		core.getCloseArea().showCloseIndicator();
		// changeState tells the plugin of EXPANDED before the host hears adExpanded.
		core.changeState(ENUM.STATES.EXPANDED);
		if (core.getEventHandler() != null)
			core.getEventHandler().adExpanded();
	}

	/** Resizes the ad to the resize properties (px, in the content view). */
	public void resize() {
		ViewGroup content = getContentView();
		// Needs an activity and a positive size set beforehand; otherwise only an error is logged
		// and nothing changes.
		if (content == null || resizeProperties.width <= 0 || resizeProperties.height <= 0) {
			Log.e("resize(): no activity or no resize properties set.");
			return;
		}
		// An existing resize container is reused, so a second resize only changes its size and
		// place. An expand container, or none, is collapsed and replaced by an empty new one.
		if (container == null || !Constants.RESIZE_CONTAINER_TAG.equals(container.getTag())) {
			collapse();
			container = createContainer(Constants.RESIZE_CONTAINER_TAG, core.getAdWebView(), Gravity.TOP | Gravity.RIGHT);
			content.addView(container, new FrameLayout.LayoutParams(0, 0));
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
		params.width = resizeProperties.width;
		params.height = resizeProperties.height;
		// TOP|LEFT makes the margins offsets from the content view's top left, matching the px
		// coordinates of handleResizeOffScreen.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.leftMargin = resizeProperties.offsetX;
		params.topMargin = resizeProperties.offsetY;
		container.setLayoutParams(params);
		((FrameLayout.LayoutParams) core.getCloseArea().getLayoutParams()).gravity = getGravity(resizeProperties.customClosePosition);

		core.getCloseArea().showCloseArea();
		core.getCloseArea().showCloseIndicator();
		core.changeState(ENUM.STATES.RESIZED);
		if (core.getEventHandler() != null)
			core.getEventHandler().adResized();
	}

	private static int getGravity(ENUM.RESIZE_CUSTOM_CLOSE_POSITION position) {
		// TOP_RIGHT and any value not listed fall to the default of top right.
		switch (position) {
			case TOP_LEFT:
				return Gravity.TOP | Gravity.LEFT;
			case TOP_CENTER:
				return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			case CENTER:
				return Gravity.CENTER;
			case BOTTOM_LEFT:
				return Gravity.BOTTOM | Gravity.LEFT;
			case BOTTOM_CENTER:
				return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			case BOTTOM_RIGHT:
				return Gravity.BOTTOM | Gravity.RIGHT;
			default:
				return Gravity.TOP | Gravity.RIGHT;
		}
	}

	/** A container holding the ad view and the close area (at closeGravity). */
	private FrameLayout createContainer(String tag, View view, int closeGravity) {
		FrameLayout frame = new FrameLayout(core.getContext());
		frame.setTag(tag);
		// Both views are detached first, because addView throws for a child that still has a
		// parent.
		detach(view);
		frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		detach(core.getCloseArea());
		frame.addView(core.getCloseArea(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, closeGravity));
		return frame;
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}

	/** Takes an expanded or resized ad back into its place. */
	void collapse() {
		// Without a container there is nothing to undo, which lets load() and close() call this
		// every time.
		if (container == null)
			return;
		detach(container);
		container = null;
		if (expandedWebView != null) {
			detach(expandedWebView);
			// The second view is never reused, so it is destroyed once it is out of the layout.
			expandedWebView.destroy();
			expandedWebView = null;
		}
		AdWebView adWebView = core.getAdWebView();
		// Re-added only when it is not already in Core. Index 0 puts it back under the background,
		// the progress bar and the close area.
		if (adWebView.getParent() != core) {
			detach(adWebView);
			core.addView(adWebView, 0, new Core.LayoutParams(Core.LayoutParams.MATCH_PARENT, Core.LayoutParams.MATCH_PARENT));
		}
		// The close area goes back to top right of Core and is hidden, as before the expand or
		// resize.
		detach(core.getCloseArea());
		core.addView(core.getCloseArea(), core.closeAreaLayoutParams());
		core.getCloseArea().hideCloseArea();
		core.setActiveWebView(adWebView);
		adType = ENUM.AD_TYPES.ONE_PART;
	}

	/** Expanded or resized go back to default, default becomes hidden; then adClosed. */
	public void adclose() {
		// Any state other than EXPANDED or RESIZED, such as DEFAULT or LOADING, hides the whole
		// view through Core.close().
		switch (getState()) {
			case EXPANDED:
			case RESIZED:
				collapse();
				// DEFAULT goes through changeState so the plugin hears of it. Core.close() also
				// sends adClosed, so the host gets one on either path.
				core.changeState(ENUM.STATES.DEFAULT);
				if (core.getEventHandler() != null)
					core.getEventHandler().adClosed();
				break;
			default:
				core.close();
				break;
		}
	}

	private boolean startActivity(Intent intent) {
		try {
			// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
			// Failures such as no matching app are logged and give false.
			if (core.getActivity() == null)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			core.getContext().startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e("startActivity(): " + intent + ". Exception=" + e.getMessage());
			return false;
		}
	}

	/** Opens the url outside the app. */
	public void adopenbrowser(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Offers the event to the calendar app; false when the dates cannot be read or no app takes it. */
	public boolean adaddcalendar(CalendarEvent event) {
		Date start = parseDate(event.start);
		if (start == null) {
			Log.e("adaddcalendar(): invalid start " + event.start);
			return false;
		}
		// A missing or unreadable end falls back to the start, which makes a zero-length event.
		Date end = parseDate(event.end);
		Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, event.title)
				.putExtra(CalendarContract.Events.DESCRIPTION, event.description)
				.putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime())
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end != null ? end.getTime() : start.getTime());
		if (event.timezone != null && event.timezone.length() > 0)
			intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, "GMT" + event.timezone);
		// Only a recurrence rule starting with "FREQ=" is passed on.
		if (event.recurrence != null && event.recurrence.startsWith("FREQ="))
			intent.putExtra(CalendarContract.Events.RRULE, event.recurrence);
		// A reminder only turns the alarm flag on; its value is not passed.
		if (event.reminder != null && event.reminder.length() > 0)
			intent.putExtra(CalendarContract.Events.HAS_ALARM, 1);
		return startActivity(intent);
	}

	/** A W3C date-time such as "2015-06-24T09:00+02:00" or "2015-06-24T09:00:00+02:00"; null if not one. */
	private static Date parseDate(String s) {
		if (s == null || s.length() < 16)
			return null;
		// The colon in the trailing offset is removed because the Z pattern wants +hhmm:
		// "T09:00+02:00" ends up as "T09:00+0200", and a trailing Z becomes +0000. A text without
		// an offset is garbled by this step and fails both patterns.
		String date = s.endsWith("Z") ? s.substring(0, s.length() - 1) + "+0000"
				: s.substring(0, s.length() - 6) + s.substring(s.length() - 6).replace(":", "");
		// The seconds pattern is tried first; a text without seconds fails it at the ":" and
		// matches the second pattern.
		for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ"}) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(date);
			} catch (Exception ignore) {
			}
		}
		return null;
	}

	/** Downloads the picture and saves it to the device's gallery. */
	public void storePicture(String url) {
		// A null or empty url is rejected before any thread starts.
		if (url == null || url.length() == 0) {
			Log.e("storePicture(): invalid url.");
			return;
		}
		// The download and the gallery insert run off the UI thread; onPostExecute only logs the
		// outcome, and nothing goes back to the ad.
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... urls) {
				try {
					InputStream in = new URL(urls[0]).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// decodeStream returns null for data that is not an image, which counts as a
					// failure.
					if (bitmap == null)
						return null;
					// The title is the URL's last path segment and the description the whole URL;
					// the stored image's URI string comes back, or null.
					return MediaStore.Images.Media.insertImage(core.getContext().getContentResolver(), bitmap, Uri.parse(urls[0]).getLastPathSegment(), urls[0]);
				} catch (Exception e) {
					Log.e("storePicture(): " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String stored) {
				Log.i("storePicture(): " + (stored != null ? "stored as " + stored : "failed"));
			}
		}.execute(url);
	}

	/** Plays the video in the device's player. */
	public void playVideo(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		startActivity(intent);
	}
}
