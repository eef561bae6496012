// Stand-in for the SlidingMenu library (not served): the content lies above a left menu and a right
// (secondary) menu in one frame; showing a menu slides the content aside so that a strip of
// behindOffset px stays visible, and a tap on that strip returns to the content. No swipe gestures:
// the menus open only through showMenu()/showSecondaryMenu(), as the app's TOUCHMODE_NONE asks.
// The menu always sits on the left; the secondary menu (right) opens in LEFT_RIGHT mode.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	// Pages as the library counts them: 0 = menu, 1 = content, 2 = secondary menu.
	private static final int PAGE_MENU = 0;
	private static final int PAGE_CONTENT = 1;
	private static final int PAGE_SECONDARY = 2;

	private final FrameLayout menuFrame;
	private final FrameLayout secondaryFrame;
	private View content;

	private int mode = LEFT;
	private int behindOffset = 0;
	private int page = PAGE_CONTENT;

	private OnOpenListener openListener;
	private OnOpenListener secondaryOpenListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		secondaryFrame = new FrameLayout(context);
		menuFrame.setVisibility(View.INVISIBLE);
		secondaryFrame.setVisibility(View.INVISIBLE);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Sets the view above the menus. */
	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		placeContent(false);
	}

	/** Sets the left menu. */
	public void setMenu(View view) {
		menuFrame.removeAllViews();
		menuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Sets the right menu from a layout. */
	public void setSecondaryMenu(int res) {
		secondaryFrame.removeAllViews();
		View view = LayoutInflater.from(getContext()).inflate(res, null);
		secondaryFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFadeEnabled(boolean enabled) {
		// The menus are not faded.
	}

	public void setTouchModeBehind(int touchMode) {
		// A tap on the content strip always returns to the content.
	}

	public void setTouchModeAbove(int touchMode) {
		// The content is never swiped: the menus open only through the show methods.
	}

	/** Width in px of the content strip that stays visible while a menu is showing. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		((LayoutParams) menuFrame.getLayoutParams()).rightMargin = offset;
		((LayoutParams) secondaryFrame.getLayoutParams()).leftMargin = offset;
		requestLayout();
		placeContent(false);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		secondaryOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void showMenu() {
		setPage(PAGE_MENU, true);
	}

	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT) {
			setPage(PAGE_SECONDARY, true);
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		setPage(PAGE_CONTENT, animate);
	}

	/** True while either menu is showing. */
	public boolean isMenuShowing() {
		return page != PAGE_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return page == PAGE_SECONDARY;
	}

	private void setPage(int newPage, boolean animate) {
		boolean changed = newPage != page;
		page = newPage;
		if (page != PAGE_CONTENT) {
			menuFrame.setVisibility(page == PAGE_MENU ? View.VISIBLE : View.INVISIBLE);
			// The menus stay in place while the content slides, unlike the library, where the menu
			// behind also moves with the content by its behind scroll scale.
			secondaryFrame.setVisibility(page == PAGE_SECONDARY ? View.VISIBLE : View.INVISIBLE);
		}
		placeContent(animate);

		// As in the library, a listener fires when the page changes, before the slide ends.
		if (changed) {
			if (page == PAGE_MENU && openListener != null) {
				openListener.onOpen();
			} else if (page == PAGE_SECONDARY && secondaryOpenListener != null) {
				secondaryOpenListener.onOpen();
			} else if (page == PAGE_CONTENT && closeListener != null) {
				closeListener.onClose();
			}
		}
	}

	private void placeContent(boolean animate) {
		if (content == null) {
			return;
		}
		float shift = Math.max(0, getWidth() - behindOffset);
		float x = page == PAGE_MENU ? shift : page == PAGE_SECONDARY ? -shift : 0;
		content.animate().cancel();
		if (animate) {
			content.animate().translationX(x).withEndAction(new Runnable() {
				@Override
				public void run() {
					hideMenusIfClosed();
				}
			});
		} else {
			content.setTranslationX(x);
			hideMenusIfClosed();
		}
	}

	private void hideMenusIfClosed() {
		if (page == PAGE_CONTENT) {
			menuFrame.setVisibility(View.INVISIBLE);
			secondaryFrame.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeContent(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isMenuShowing() && isOnContent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isMenuShowing()) {
			return super.onTouchEvent(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && isOnContent(ev)) {
			showContent();
		}
		return true;
	}

	private boolean isOnContent(MotionEvent ev) {
		if (content == null) {
			return false;
		}
		float left = content.getLeft() + content.getTranslationX();
		return ev.getX() >= left && ev.getX() < left + content.getWidth();
	}

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}
}
