/*
 * Shows the signed-in user's news feed, paged by offset and limit, with ads requested once per
 * fragment when ads are enabled. If the user follows nobody, onCreateView builds an empty-state
 * text from a string resource. In that text, each [feed]text[/feed] and [link=url]text[/link]
 * marker is replaced by its inner text carrying a clickable span. The feed span opens the location
 * feed, and the link span opens the URL. The finished view is set as emptyView before
 * FeedFragment's onCreateView runs, so the base class can use it.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.DataUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySiteFeedFragment extends FeedFragment {

  private static final String TAG = MySiteFeedFragment.class.getSimpleName();

  /**
   * The lazy `.+?` makes two markers in one string match separately. For example, "[feed]a[/feed]
   * and [feed]b[/feed]" yields "a" and "b", not one match spanning both.
   */
  private static Pattern feedPattern = Pattern.compile("\\[feed\\](.+?)\\[/feed\\]");
  /**
   * Group 1 is the URL and may be empty. Group 2 is the visible text and needs at least one
   * character.
   */
  private static Pattern linkPattern = Pattern.compile("\\[link=(.*?)\\](.+?)\\[/link\\]");


  public MySiteFeedFragment() {
    navigationTitle = R.string.feed_mysite_title;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Only when the follow count is zero; otherwise emptyView is left as FeedFragment sets it.
    if (Preferences.me().getFollows() == 0) {
      TextView emptyView = (TextView) inflater.inflate(R.layout.list_empty_view, null);
      String emptyText = getString(R.string.mysite_empty_list);
      SpannableStringBuilder ssb = new SpannableStringBuilder(emptyText);
      Matcher m = feedPattern.matcher(ssb);
      while (m.find()) {
        int start = m.start();
        int end = m.end();
        // The span covers the whole inner text. replace then swaps the full marker for it, so
        // "[feed]x[/feed]" (14 characters) becomes the 1-character linked "x".
        SpannableString found = new SpannableString(m.group(1));
        found.setSpan(new LinkSpan(getResources(), LinkSpan.DARK_GREY) {
          @Override
          public void onClick(View widget) {
            BroadcastUtils.displayLocationFeed(getActivity());
          }
        }, 0, found.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.replace(start, end, found);
        // The matcher reads the builder itself and starts over, since the replacement shortened it.
        m.reset();
      }

      // Runs on the builder already rewritten by the feed pass, so its offsets refer to that
      // shorter text.
      m = linkPattern.matcher(ssb);
      while (m.find()) {
        int start = m.start();
        int end = m.end();
        // The URL is copied into a final local so each click handler keeps the URL of its own
        // match.
        final String link = m.group(1);
        SpannableString found = new SpannableString(m.group(2));
        found.setSpan(new LinkSpan(getResources(), LinkSpan.FLASH) {
          @Override
          public void onClick(View widget) {
            ViewUtils.handleUrl(getActivity(), link);
          }
        }, 0, found.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.replace(start, end, found);
        m.reset();
      }

      // Lets taps on the spans reach their onClick handlers.
      ViewUtils.activateClickableSpans(emptyView);
      emptyView.setText(ssb);

      this.emptyView = emptyView;
    }

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    Tracking.shared().trackingWithCp("RedCont/Nachrichten/Nachrichtenueberblick");
    Tracking.shared().gaTrackView(R.string.tracking_feed_mysite);
    super.onResume();
  }

  @Override
  protected void loadData() {
    super.prepareLoadData();
    if (Definitions.advertisment().isUsingAdvantage()) {
      if (firstAd == null) firstAd = AdvantageUtils.getFirstAdForMySiteFeed(getActivity());
      if (secondAd == null) secondAd = AdvantageUtils.getSecondAdForMySiteFeed(getActivity());
    }
    super.loadData();

    // A failed request still ends loading, with an empty list.
    HttpClient.shared().getFeed(offset, limit, new ResponseHandler<List<Document>>() {
      @Override
      public void onSuccess(List<Document> response) {
        finishedLoading(response);
      }

      @Override
      public void onFailure(Throwable throwable) {
        finishedLoading(DataUtils.emptyDocuments());
      }
    });
  }
}
