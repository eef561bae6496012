/*
 * Shows a paged feed of documents for one tag, titled with the tag's name. setTag must run before
 * the fragment loads, because loadData passes the tag both to the ad lookup and to getFeedForTag.
 * Ads are requested only while none exist. A failed fetch ends loading with an empty list.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.DataUtils;

import java.util.List;

public class TagFeedFragment extends FeedFragment {

  private static final String TAG = TagFeedFragment.class.getSimpleName();

  /**
   * Null until setTag is called.
   */
  private Tag tag;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    Tracking.shared().gaTrackView(R.string.tracking_feed_tag);
    super.onResume();
  }

  @Override
  protected void loadData() {
    super.prepareLoadData();
    if (Definitions.advertisment().isUsingAdvantage()) {
      if (firstAd == null) firstAd = AdvantageUtils.getFirstAdForTagFeed(tag, getActivity());
      if (secondAd == null) secondAd = AdvantageUtils.getSecondAdForTagFeed(tag, getActivity());
    }
    super.loadData();

    HttpClient.shared().getFeedForTag(offset, limit, tag, new ResponseHandler<List<Document>>() {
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

  /**
   * Returns this so it can be chained after construction. The tag must be non-null because its
   * name is read at once.
   */
  public TagFeedFragment setTag(Tag tag) {
    this.tag = tag;
    formattedNavigationTitle = tag.getName();
    return this;
  }
}
