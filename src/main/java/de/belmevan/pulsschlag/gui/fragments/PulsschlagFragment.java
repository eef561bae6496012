/*
 * Base class for the app's fragments: it sets the navigation bar title on every resume and runs
 * the lottery entry flow for a document. Subclasses set navigationTitle or
 * formattedNavigationTitle, and they call prepareViewForLottery in their view setup before
 * onLottery can run. getMainActivity casts the host, so these fragments must be attached to a
 * MainActivity.
 */
package de.belmevan.pulsschlag.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.LotteryActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.components.UploadView;
import de.belmevan.pulsschlag.util.LotteryUtils;

import java.util.UUID;

public abstract class PulsschlagFragment extends Fragment {
  protected int navigationTitle = R.string.placeholder;
  protected String formattedNavigationTitle = null;
  /**
   * A random id made per instance, so two instances of the same fragment class get different tags.
   */
  private String fragmentTag = UUID.randomUUID().toString();
  private UploadView mLotteryUploadView;
  private RelativeLayout mContainer;

  protected MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  public int getNavigationTitle() {
    return navigationTitle;
  }

  public String getFormattedNavigationTitle() {
    return formattedNavigationTitle;
  }

  public String getFragmentTag() {
    return fragmentTag;
  }

  protected Maker hideKeyboard() {
    return null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A non-empty formatted title takes precedence; null or an empty string falls back to the
    // resource title.
    if (Strings.isNullOrEmpty(formattedNavigationTitle)) {
      getMainActivity().getNavigationBar().setBarTitle(navigationTitle);
    } else {
      getMainActivity().getNavigationBar().setFormattedBarTitle(formattedNavigationTitle);
    }
  }

  /**
   * A no-argument hook that subclasses call from their own onCreateView; it does nothing here.
   */
  public void onCreateView(Bundle savedInstanceState) {

  }

  /**
   * The passed view must contain a RelativeLayout with id container, which hosts the upload view
   * while a click lottery is posted.
   */
  protected void prepareViewForLottery(View v) {
    mLotteryUploadView = UploadView.Builder(getActivity().getApplicationContext()).setText(R.string.lottery_upload).show();
    mContainer = (RelativeLayout) v.findViewById(R.id.container);
  }

  /**
   * Routes by lottery type: question and media lotteries, and click lotteries that need an
   * address, birth date or terms, open LotteryActivity. Other click lotteries are posted right
   * away with an upload overlay, and tag lotteries open ContentActivity with only the lottery.
   */
  protected void onLottery(final Document document) {
    if (mContainer == null || mLotteryUploadView == null) {
      throw new IllegalStateException("Cant call onLottery() without prepareViewForLottery() in onCreateView");
    }

    final Lottery lottery = document.getLottery();
    switch (lottery.getType()) {
      case QUESTION:
      case MEDIA: {
        Intent intent = new Intent(getActivity(), LotteryActivity.class);
        intent.putExtra("lottery", lottery);
        intent.putExtra("document", document);
        getActivity().startActivity(intent);
      }
      break;
      case CLICK: {
        if (lottery.isRequiresAddress() || lottery.isRequiresBirthDate() || lottery.isRequiresTerms()) {

          Intent intent = new Intent(getActivity(), LotteryActivity.class);
          intent.putExtra("lottery", lottery);
          intent.putExtra("document",document);
          getActivity().startActivity(intent);

        } else {
          mContainer.addView(mLotteryUploadView.start().getView());

          LotteryUtils.postForLottery(document, lottery, null, new ResponseHandler<Void>() {
            @Override
            public void onSuccess(Void response) {
              mLotteryUploadView.stop().setText(R.string.lottery_upload_success);

              // The overlay shows the result text for 500 ms before it is hidden and removed from
              // the container; the failure branch does the same.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  mContainer.removeView(mLotteryUploadView.hide().getView());
                }
              }, 500);
            }

            @Override
            public void onFailure(Throwable throwable) {
              mLotteryUploadView.stop().setText(R.string.lottery_upload_failure);
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  mContainer.removeView(mLotteryUploadView.hide().getView());
                }
              }, 500);
            }
          });
        }

      }
      break;
      case TAG: {
        Intent intent = new Intent(getActivity(), ContentActivity.class);
        intent.putExtra("lottery", lottery);
        getActivity().startActivity(intent);
      }
      break;
    }
  }
}
