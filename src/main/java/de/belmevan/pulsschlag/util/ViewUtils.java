/*
 * Static helpers for Android views. They convert dp to pixels, set layout params and padding,
 * shorten strings, show avatars and follow state, and widen touch areas. They also resize content
 * while the soft keyboard is visible and turn link ranges in styled text into clickable spans. An
 * in-app link carries a document id: the code loads the document's details through the shared
 * HttpClient, fetches its likes when there are one to four, and then pushes a DetailsFragment on
 * MainActivity. Network callbacks reach the activity only through a weak reference and check it
 * before touching the UI.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.activities.WebViewActivity;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.gui.fragments.details.DetailsFragment;
import de.belmevan.pulsschlag.gui.fragments.login.FullscreenDisclaimerFragment;
import de.belmevan.pulsschlag.gui.fragments.login.FullscreenPrivacyFragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class ViewUtils {
    private static final String TAG = ViewUtils.class.getSimpleName();

    /**
     * applyDimension returns a float and the cast truncates toward zero, e.g. 3 dp at density 1.5
     * gives 4.5, which becomes 4 px.
     */
    public static int dpInPx(int dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
    /**
     * Defaults.NAVIGATION_BAR_HEIGHT is read as dp and converted to pixels for the current
     * display.
     */
    public static int barHeightInPx(Resources resources) {
        return dpInPx(Defaults.NAVIGATION_BAR_HEIGHT, resources);
    }
    /**
     * Precondition: the view's params must be RelativeLayout.LayoutParams, otherwise the cast
     * throws ClassCastException; a view with no params yields null.
     */
    public static RelativeLayout.LayoutParams getLp(View v) {
        return (RelativeLayout.LayoutParams) v.getLayoutParams();
    }
    /**
     * setLayoutParams is called after changing the margin so that the view is laid out again with
     * the new value.
     */
    public static void setTopMargin(View v, int topMargin) {
        RelativeLayout.LayoutParams lp = getLp(v);
        lp.topMargin = topMargin;
        v.setLayoutParams(lp);
    }
    /**
     * The other three paddings are read back from the view so that only the top value changes.
     */
    public static void setTopPadding(View v, int topPadding) {
        v.setPadding(v.getPaddingLeft(), topPadding, v.getPaddingRight(), v.getPaddingBottom());
    }
    public static void setLeftAndRightPadding(View v, int padding) {
        v.setPadding(padding, v.getPaddingTop(), padding, v.getPaddingBottom());
    }
    public static void setLeftPadding(View v, int padding) {
        v.setPadding(padding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
    }
    public static void setRightPadding(View v, int padding) {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), padding, v.getPaddingBottom());
    }
    /**
     * The BELOW rule is added to the origin's existing params without calling setLayoutParams, so
     * it applies at the origin's next layout pass; the target needs an id for the rule to point at
     * it.
     */
    public static void setLayoutBelow(View origin, View target) {
        RelativeLayout.LayoutParams lp = getLp(origin);
        lp.addRule(RelativeLayout.BELOW, target.getId());
    }
    /**
     * Long strings are cut to count - 4 characters and the 4-character " ..." is appended, so the
     * result is exactly count long, e.g. 12 characters with count 10 give 6 characters plus "
     * ...". Null and strings of 4 or fewer characters are returned unchanged, and count must be at
     * least 4 or substring throws.
     */
    public static String ellipsize(String value, int count) {
        return value != null && value.length() > count && value.length() > 4 ?
                value.substring(0, count - 4) + " ..." :
                value;
    }
    /**
     * Keeps the first count characters with no marker; null and short strings pass through as they
     * are.
     */
    public static String truncate(String value, int count) {
        return value != null && value.length() > count ?
                value.substring(0, count) :
                value;
    }
    /**
     * A null user gets the male placeholder, a user without an avatar gets the placeholder for
     * their gender, and otherwise ImageLoader fetches the avatar thumbnail into the view.
     */
    public static void setAvatarForUser(ImageView avatar, User user, Resources resources) {
        if (user == null) {
            avatar.setImageDrawable(resources.getDrawable(R.drawable.placeholder_avatar_male));
        } else if (user.getAvatar() == null) {
            if (user.isMale()) {
                avatar.setImageDrawable(resources.getDrawable(R.drawable.placeholder_avatar_male));
            } else {
                avatar.setImageDrawable(resources.getDrawable(R.drawable.placeholder_avatar_female));
            }
        } else {
            ImageLoader.getInstance().displayImage(user.getAvatar().getThumb(), avatar);
        }
    }
    /**
     * Title and background colour reflect whether the logged-in user follows this user; user must
     * not be null.
     */
    public static void setFollowButton(User user, ActionButton button, Resources resources) {
        if (user.isFollowedByLoggedInUser()) {
            button.setTitle(R.string.follower_followed);
            button.setBackgroundColor(resources.getColor(R.color.flash));
        } else {
            button.setTitle(R.string.follower_notFollowed);
            button.setBackgroundColor(resources.getColor(R.color.alternative_flash));
        }
    }
    /**
     * ClickableSpan clicks, including the LinkSpans set below, only fire when the TextView has
     * LinkMovementMethod.
     */
    public static void activateClickableSpans(TextView v) {
        v.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Android accepts requestWindowFeature only before the activity's content view is set, so this
     * must run before setContentView.
     */
    public static void requestFullscreenFeature(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    /**
     * Returns a Runnable instead of applying the delegate at once, because getHitRect gives real
     * bounds only after layout, so the runnable is meant to run once the view has been measured.
     * Negative paddings are clamped to 0, e.g. a hit rect with top 100 and topPadding 10 gets top
     * 90, while -5 leaves it at 100. A parent holds one TouchDelegate, so applying this to a
     * second child of the same parent replaces the first.
     */
    public static Runnable getTouchDelegateAction(final View delegate, final int topPadding,
            final int bottomPadding, final int leftPadding, final int rightPadding) {
        return new Runnable() {

            @Override
            public void run() {
                Rect touchRect = new Rect();
                delegate.getHitRect(touchRect);
                touchRect.top -= Math.max(0, topPadding);
                touchRect.bottom += Math.max(0, bottomPadding);
                touchRect.left -= Math.max(0, leftPadding);
                touchRect.right += Math.max(0, rightPadding);

                TouchDelegate touchDelegate = new TouchDelegate(touchRect, delegate);

                //sanity check
                if (delegate.getParent() != null) {
                    ((View) delegate.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        };
    }
    /**
     * Resizes the activity's root content view to the part of the window that stays visible. It
     * listens for every global layout, compares the visible frame height with the root view
     * height, and treats a gap of more than a quarter of the root height as an open keyboard.
     */
    public static class AndroidBug5497Workaround {
        private View mChildOfContent;
        private int usableHeightPrevious;
        private FrameLayout.LayoutParams frameLayoutParams;

        /**
         * No reference to the instance is kept; the layout listener registered in the constructor
         * keeps it alive. Must be called after setContentView, since the first child of
         * android.R.id.content has to exist.
         */
        public static void assistActivity(Activity activity) {
            new AndroidBug5497Workaround(activity);
        }

        private AndroidBug5497Workaround(Activity activity) {
            FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        private void possiblyResizeChildOfContent() {
            int usableHeightNow = computeUsableHeight();
            // usableHeightPrevious starts at 0, so the first layout always sets a height; after
            // that, only changes in visible height cause a resize.
            if (usableHeightNow != usableHeightPrevious) {
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                // Example: root 1920 and visible 1100 give a difference of 820, which is above
                // 480, so the height becomes 1100; visible 1800 gives 120, so the height goes back
                // to 1920.
                if (heightDifference > (usableHeightSansKeyboard/4)) {
                    // set the layout height to "height difference" if a keyboard is shown
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    // otherwise set the layout height to "match parent"
                    frameLayoutParams.height = usableHeightSansKeyboard;
                }
                // The params object is changed in place, so requestLayout is needed for the new
                // height to take effect.
                mChildOfContent.requestLayout();
                usableHeightPrevious = usableHeightNow;
            }
        }

        private int computeUsableHeight() {
            Rect r = new Rect();
            // The visible display frame leaves out areas covered by system windows such as the
            // soft keyboard.
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            return (r.bottom - r.top);
        }

    }
    /**
     * WebViewActivity receives the address under the "URL" extra key.
     */
    public static void handleUrl(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("URL", url);
        activity.startActivity(intent);
    }
    /**
     * Returns true only for non-null, non-empty text; whitespace-only text counts as filled.
     */
    public static boolean validateForEmpty(String text, Activity activity) {
        return !Strings.isNullOrEmpty(text);
    }
    /**
     * Without params, new AbsListView params are created and set; existing params are cast to
     * AbsListView.LayoutParams and resized in place, taking effect at the next layout.
     */
    public static void setWidthAndHeightAbsListView(View v, int width, int height) {
        AbsListView.LayoutParams lp = (android.widget.AbsListView.LayoutParams) v.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(width, height);
            v.setLayoutParams(lp);
        } else {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }
    }
    /**
     * Same as the AbsListView variant, but existing params must be RelativeLayout.LayoutParams.
     */
    public static void setWidthAndHeightRelLayout(View v, int width, int height) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(width, height);
            v.setLayoutParams(lp);
        } else {
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = height;
        }
    }
    /**
     * Passes a null fragment, so file links still get spans but their clicks do nothing.
     */
    public static SpannableStringBuilder handleLinkMapForSpannable(Map<String, Map<Range, String>> map, SpannableStringBuilder ssb, Activity activity) {
        return handleLinkMapForSpannable(map, ssb, activity, null);
    }
    /**
     * Attaches a LinkSpan for each range in the three maps stored under HtmlUtils keys and returns
     * the same builder, now changed. The map must contain all three keys: a missing entry gives
     * null, and its loop throws NullPointerException.
     */
    public static SpannableStringBuilder handleLinkMapForSpannable(Map<String, Map<Range, String>> map, SpannableStringBuilder ssb, Activity activity, final Fragment fragment) {
        Map<Range, String> inAppMap = map.get(HtmlUtils.INAPP_LINKS);
        Map<Range, String> externalMap = map.get(HtmlUtils.EXTERNAL_LINKS);
        Map<Range, String> fileMap = map.get(HtmlUtils.INAPP_FILE_LINKS);

        // Spans live as long as the text that holds them, so click handlers reach the activity
        // through this weak reference rather than holding it strongly.
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        for (final Map.Entry<Range, String> entry : inAppMap.entrySet()) {
            LinkSpan span = new LinkSpan(activity.getResources(), 0) {
                @Override
                public void onClick(View v) {
                    // The link value must be a decimal id; any other text makes Long.valueOf throw
                    // NumberFormatException on click.
                    Long id =  Long.valueOf(entry.getValue());
                    Log.i(TAG, "Document Id is: " + id);
                    final Document document = Document.Builder().setId(id);
                    // Only MainActivity can show the details screen directly; any other activity
                    // takes the else branch further down.
                    if (weakActivity != null && weakActivity.get() != null && weakActivity.get() instanceof MainActivity) {
                        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(weakActivity != null ? weakActivity.get() : null);
                        HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                if (weakActivity != null && weakActivity.get() != null) {
                                    // Likes are preloaded only for counts 1 to 4, e.g. 3 requests
                                    // likes 0 to 3 before the fragment is pushed, while 0 or 5
                                    // pushes the fragment at once without likes.
                                    if (document.getLikeCount() != 0 && document.getLikeCount() <= 4) {
                                        HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {
                                            @Override
                                            public void onSuccess(List<User> response) {
                                                if (weakActivity != null && weakActivity.get() != null) {
                                                    ProgressUtils.hideDialog(dialog);
                                                    document.addAndInitializeLikes(response, weakActivity.get().getResources());
                                                    if (weakActivity.get() instanceof MainActivity) {
                                                        ((MainActivity) weakActivity.get()).pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                                                    }
                                                }
                                            }
                                            @Override
                                            public void onFailure(Throwable throwable) {
                                                if (weakActivity != null && weakActivity.get() != null) {
                                                    ProgressUtils.hideDialog(dialog);
                                                    Toast.makeText(weakActivity.get(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    } else {
                                        ProgressUtils.hideDialog(dialog);
                                        if (weakActivity.get() instanceof MainActivity) {
                                            ((MainActivity) weakActivity.get()).pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                                        }
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Throwable throwable) {
                                if (weakActivity != null && weakActivity.get() != null) {
                                    ProgressUtils.hideDialog(dialog);
                                    Toast.makeText(weakActivity.get(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        // Outside MainActivity the document goes to
                        // BroadcastUtils.displayDocument, and the current activity is finished.
                        if (weakActivity != null && weakActivity.get() != null) {
                            BroadcastUtils.displayDocument(weakActivity.get(), document);
                            weakActivity.get().finish();
                        }
                    }
                }
            };
            // Range start and end are character offsets into ssb; SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // text typed at either edge outside the link.
            ssb.setSpan(span, entry.getKey().getStart(), entry.getKey().getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (final Map.Entry<Range, String> entry : externalMap.entrySet()) {
            LinkSpan span = new LinkSpan(activity.getResources(), 0) {
                @Override
                public void onClick(View v) {
                    if (weakActivity != null && weakActivity.get() != null) {
                        handleUrl(weakActivity.get(), entry.getValue());
                    }
                }
            };
            ssb.setSpan(span, entry.getKey().getStart(), entry.getKey().getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (final Map.Entry<Range, String> entry : fileMap.entrySet()) {
            LinkSpan span = new LinkSpan(activity.getResources(), 0) {
                @Override
                public void onClick(View widget) {
                    // The value is split on ":" with each part trimmed, and exactly four parts are
                    // required: the second names the file and the fourth names the section, e.g.
                    // "x:privacy:y:intro" opens the privacy screen at "intro".
                    String[] split = Iterables.toArray(Splitter.on(":").trimResults().split(entry.getValue()), String.class);
                    // isAdded is checked so that getFragmentManager is called only while the
                    // fragment is attached.
                    if (split.length == 4 && fragment != null && fragment.isAdded()) {
                        FragmentManager fm = fragment.getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        String file = split[1];
                        String section = split[3];
                        // Only "disclaimer" and "privacy" are matched; each replaces the
                        // fullscreen_frame content with a fragment told which section to scroll
                        // to.
                        if ("disclaimer".equals(file)) {
                            ft.replace(R.id.fullscreen_frame, new FullscreenDisclaimerFragment().setSectionToScroll(section));
                        } else if ("privacy".equals(file)) {
                            ft.replace(R.id.fullscreen_frame, new FullscreenPrivacyFragment().setSectionToScroll(section));
                        }
                        // Adding to the back stack lets Back return to the screen that held the
                        // link.
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            };
            ssb.setSpan(span, entry.getKey().getStart(), entry.getKey().getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }
    /**
     * Runs the same load-and-show flow as the in-app span, but starts from a raw id string and
     * opens the progress dialog for any activity. The string must parse as a long, or Long.valueOf
     * throws before any request is made.
     */
    public static final void handleInAppUrl(String url, Activity activity) {
        Long id =  Long.valueOf(url);
        final Document document = Document.Builder().setId(id);

        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        final ProgressDialog dialog = ProgressUtils.showDefaultDialog(activity);
        HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
            @Override
            public void onSuccess(Void response) {
                if (weakActivity != null && weakActivity.get() != null) {
                    // As in the span handler, likes are fetched first only when the document has
                    // between one and four.
                    if (document.getLikeCount() != 0 && document.getLikeCount() <= 4) {
                        HttpClient.shared().getLikesForDocument(document, 0, document.getLikeCount(), new ResponseHandler<List<User>>() {
                            @Override
                            public void onSuccess(List<User> response) {
                                if (weakActivity != null && weakActivity.get() != null) {
                                    ProgressUtils.hideDialog(dialog);
                                    document.addAndInitializeLikes(response, weakActivity.get().getResources());
                                    if (weakActivity.get() instanceof MainActivity) {
                                        ((MainActivity) weakActivity.get()).pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Throwable throwable) {
                                if (weakActivity != null && weakActivity.get() != null) {
                                    ProgressUtils.hideDialog(dialog);
                                    Toast.makeText(weakActivity.get(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        ProgressUtils.hideDialog(dialog);
                        // For an activity that is not a MainActivity, this branch only hides the
                        // dialog and shows nothing further.
                        if (weakActivity.get() instanceof MainActivity) {
                            ((MainActivity) weakActivity.get()).pushFragment(DetailsFragment.Builder(document)).closeSlidingPanels();
                        }
                    }
                }
            }
            @Override
            public void onFailure(Throwable throwable) {
                if (weakActivity != null && weakActivity.get() != null) {
                    ProgressUtils.hideDialog(dialog);
                    Toast.makeText(weakActivity.get(), R.string.toast_an_error_occured, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
