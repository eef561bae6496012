/*
 * Shows one article in a ListView: a header with author, location, image pager, lottery buttons,
 * event box, text, tags and likes, then one row per comment and, if enabled, a footer of
 * recommended items. onCreateView reads the Document from saved state or arguments, wires the
 * buttons and fills the header. It then calls updateView at once, or only after HttpClient has
 * loaded the full details. Broadcast receivers registered in onCreateView and dropped in onDestroy
 * keep images and snapshot data current. The two ads are built on resume or after details load,
 * and closed on pause. The document field is shared state that likes, new comments and broadcasts
 * change in place.
 */
package de.belmevan.pulsschlag.gui.fragments.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.addon.plista.Plista;
import de.belmevan.pulsschlag.addon.plista.PlistaItem;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Comment;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.gui.components.LinkSpan;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.TagFeedFragment;
import de.belmevan.pulsschlag.gui.fragments.feed.UserProfileFragment;
import de.belmevan.pulsschlag.gui.fragments.follower.FollowerFragment;
import de.belmevan.pulsschlag.util.AdvantageUtils;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.HtmlUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ShareUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Show the details of an article.
 */
public class DetailsFragment extends PulsschlagFragment {

    private static final String TAG = DetailsFragment.class.getSimpleName();
    /**
     * Values for setDisplayFeature. NONE leaves the list at the top. COMMENTS makes updateView
     * jump to the last comment. COMMENTS_WITH_INPUT does that jump and also opens the comment
     * input in onCreateView.
     */
    public final static int DISPLAY_FEATURE_NONE = -1;
    public final static int DISPLAY_FEATURE_COMMENTS = 1;
    public final static int DISPLAY_FEATURE_COMMENTS_WITH_INPUT = 2;
    /**
     * Only held in memory. onSaveInstanceState stores the document alone, so a re-created fragment
     * starts with the value it is constructed with.
     */
    private int displayFeature = DISPLAY_FEATURE_NONE;
    /**
     * The article being shown. It comes from the "document" bundle key and is changed in place by
     * likes, new comments and the broadcast receivers.
     */
    private Document document;
    /**
     * Guards the one-time gallery height calculation in the layout listener. onCreateView resets
     * it so each new view is measured again.
     */
    private boolean measured = false;
    //views
    private ListView list;
    private ViewHolder holder;    //holder for the header view
    /**
     * Survives view re-creation, because onCreateView only builds it while it is null. updateView
     * clears it before adding the comments, so rows are not doubled.
     */
    private CommentArrayAdapter arrayAdapter;    //adapter for the comment items
    private ImageButton commentButton;
    private ImageButton likeButton;
    private ImageButton shareButton;
    /**
     * Hidden by resetCommentInput and shown by showCommentInput; inputField is its text field.
     */
    private View inputContainer;
    private EditText inputField;
    //BroadcastReceiver
    private BroadcastReceiver updateSnapshotReceiver;
    /**
     * Kept as fields so onCreateView can unregister the previous view's receivers before
     * registering new ones, and onDestroy can unregister them for good.
     */
    private BroadcastReceiver updateDocumentViewReceiver;
    /**
     * Null means no ad has been built. loadADvantageObjects builds an ad only while its field is
     * null, and onPause closes it and sets it back to null, so the next resume builds a fresh one.
     */
    private AdvantageUtils.AdvancedAdvantage stickyAd;
    private AdvantageUtils.AdvancedAdvantage articleAd;

    public DetailsFragment() {
        super();
        navigationTitle = R.string.details_title;
    }

    /**
     * Stores the document under the "document" key, which is the same key onCreateView reads and
     * onSaveInstanceState writes.
     */
    public static DetailsFragment Builder(Document document) {
        DetailsFragment fragment = new DetailsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("document", document);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle arguments;

        // Saved state is preferred because onSaveInstanceState writes the current document there,
        // including likes and comments changed in this screen. Fresh instances fall back to the
        // arguments set by Builder.
        if (null != savedInstanceState) {
            arguments = savedInstanceState;
        } else {
            arguments = getArguments();
        }

        // Everything below needs document to be set. A bundle without the key leaves the field as
        // it was.
        if (arguments != null && arguments.containsKey("document")) {
            document = (Document) arguments.getSerializable("document");
        }

        // A new view has not been measured yet, so the gallery height must be computed again for
        // it.
        measured = false;

        // Both layouts are inflated without a parent. The header is later added to the list as its
        // header view, so it sits at list position 0.
        final View view = inflater.inflate(R.layout.details_frame, null);
        final View header = inflater.inflate(R.layout.details_header, null);

        prepareViewForLottery(view);

        //set and get views
        list = (ListView) view.findViewById(R.id.detail_listview);
        likeButton = (ImageButton) view.findViewById(R.id.details_like_button);
        commentButton = (ImageButton) view.findViewById(R.id.details_comment_button);
        shareButton = (ImageButton) view.findViewById(R.id.details_share_button);
        inputContainer = view.findViewById(R.id.input_container);
        inputField = (EditText) view.findViewById(R.id.input);

        //set click listener to send button
        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommentSubmit(v);
            }
        });


        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentInput();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.shareUrl(document.getPortalLink(), getActivity());
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchLikeStatus flips the state first, so the drawable choice and updateLikes
                // both read the new value.
                document.switchLikeStatus();

                Drawable drawable = document.isLikedByLoggedInUser() ? getResources().getDrawable(R.drawable.teaser_button_like_on)
                                                                     : getResources().getDrawable(R.drawable.teaser_button_like);
                likeButton.setImageDrawable(drawable);
                updateLikes();
            }
        });

        //create viewholder for header view
        holder = new ViewHolder(header);

        //add header view to listview
        list.addHeaderView(header);

        //create array adapter
        if (arrayAdapter == null) {
            // Built with the application context. Rows are inflated through it, and getView
            // reaches the activity through the outer fragment.
            arrayAdapter = new CommentArrayAdapter(getActivity().getApplicationContext(),
                    R.layout.details_comment_cell);
        }

        //set adapter
        list.setAdapter(arrayAdapter);

        //set on item clicked
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
              // Position 0 is the header, so the first comment is at position 1 and index 0. A tap
              // on the header gives -1, and a tap on a footer gives an index at or past the count.
              // The range check ignores both.
              final int fixPosition =  position - 1; //because header view is added

                if (fixPosition >= 0 && fixPosition < arrayAdapter.getCount()) {
                    Comment comment = arrayAdapter.getItem(fixPosition);

                    UserProfileFragment fragment = new UserProfileFragment();
                    fragment.setUser(comment.getAuthor());

                    getMainActivity().pushFragment(fragment);

                }


            }
        });

        // set author
        final User author = document.getAuthor();
        ViewUtils.setAvatarForUser(holder.avatar, author, getResources());
        holder.avatar.setOnClickListener(onAuthor());
        holder.authorLabel.setText(author.getName());
        holder.authorLabel.setOnClickListener(onAuthor());
        holder.timeLabel.setText(document.getFormattedDate());

        // With a location, the location row is shown, and the author and time labels are pulled up
        // by 5dp and top-aligned to make room for it.
        if (document.getPoi() != null) {
            holder.locationIcon.setVisibility(View.VISIBLE);
            holder.locationLabel.setVisibility(View.VISIBLE);

            holder.locationLabel.setText(document.getPoi().getName());
            holder.locationLabel.setOnClickListener(onLocation());

            ViewUtils.setTopMargin(holder.authorLabel, ViewUtils.dpInPx(-5, getResources()));
            holder.authorLabel.setGravity(Gravity.TOP);
            ViewUtils.setTopMargin(holder.timeLabel, ViewUtils.dpInPx(-5, getResources()));
            holder.timeLabel.setGravity(Gravity.TOP);
        }

        holder.titleLabel.setText(document.getTitle());

        //ImageGallery
        if (document.getImageCount() > 0) {
            // The view's width is only known after the first layout pass, so the gallery height is
            // set in a global layout listener. The listener keeps firing, but the measured flag
            // makes it act only once.
            if (!measured) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (!measured) {

                            // getResources below needs the fragment attached, and the listener can
                            // fire after it has been detached.
                            if (isDetached()) {
                                return;
                            }

                            // place gallery correctly
                            if (document.getImageCount() == 1) {
                                // In dp, height = width − 10 (one image) or width − 40 (several),
                                // then − 80 more. For a 360dp-wide view that gives 270dp for one
                                // image, or 240dp for several.
                                holder.imageGallery.getLayoutParams().height = view.getWidth() - ViewUtils.dpInPx(10, getResources());
                            } else {
                                holder.imageGallery.getLayoutParams().height = view.getWidth() - ViewUtils.dpInPx(40, getResources());
                            }

                            holder.imageGallery.getLayoutParams().height = holder.imageGallery.getLayoutParams().height - ViewUtils.dpInPx(80, getResources());

                            measured = true;

                            // The gallery stays hidden until its height is set, so it never shows
                            // at the wrong size.
                            holder.imageGallery.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // setup image pager
            holder.imageGallery.setOffscreenPageLimit(2);
            holder.imageGallery.setAdapter(new ImagePagerAdapter(document, getActivity()));
            holder.imageGallery.setCurrentItem(0);

            holder.imageGallery.setPageMargin(-ViewUtils.dpInPx(35, getResources()));
        }

        //if sponsored
        if (document.isSponsored()) {
            // For sponsored articles the advertisement label is shown, and the extra top spacing
            // goes on the indicator when there is a lottery, or on the avatar when there is not.
            ViewUtils.setTopPadding(header, ViewUtils.dpInPx(3, getResources()));
            holder.advertismentLabel.setVisibility(View.VISIBLE);

            if (document.getLottery() != null) {
                ViewUtils.setTopMargin(holder.advertismentIndicator, ViewUtils.dpInPx(7, getResources()));
            } else {
                ViewUtils.setTopMargin(holder.avatar, ViewUtils.dpInPx(17, getResources()));
            }
        }

        if (document.getLottery() != null) {
            holder.advertismentIndicator.setVisibility(View.VISIBLE);

            // Expired lotteries show the two expired labels instead of the buttons. setLayoutBelow
            // moves the gallery and the tag info label under whichever element is now visible.
            if (document.getLottery().isExpired()) {
                holder.expiredLabel.setVisibility(View.VISIBLE);
                holder.secondExpiredLabel.setVisibility(View.VISIBLE);

                ViewUtils.setLayoutBelow(holder.imageGallery, holder.expiredLabel);
                ViewUtils.setLayoutBelow(holder.tagInformationLabel, holder.secondExpiredLabel);
            } else {
                holder.lotteryButton.setVisibility(View.VISIBLE);
                holder.secondLotteryButton.setVisibility(View.VISIBLE);

                holder.lotteryButton.setOnClickListener(onLottery());
                holder.secondLotteryButton.setOnClickListener(onLottery());

                ViewUtils.setLayoutBelow(holder.imageGallery, holder.showAllLotteryDocumentsLabel);
                ViewUtils.setLayoutBelow(holder.tagInformationLabel, holder.secondLotteryButton);

                // The two buttons always share a title. Only the TAG type also shows the link to
                // all documents of that lottery. Other types leave the button title as the layout
                // defines it.
                switch (document.getLottery().getType()) {
                    case CLICK:
                        holder.lotteryButton.setTitle(R.string.feed_lottery_click);
                        holder.secondLotteryButton.setTitle(R.string.feed_lottery_click);
                        break;
                    case MEDIA:
                        holder.lotteryButton.setTitle(R.string.feed_lottery_media);
                        holder.secondLotteryButton.setTitle(R.string.feed_lottery_media);
                        break;
                    case QUESTION:
                        holder.lotteryButton.setTitle(R.string.feed_lottery_question);
                        holder.secondLotteryButton.setTitle(R.string.feed_lottery_question);
                        break;
                    case TAG:
                        holder.lotteryButton.setTitle(R.string.feed_lottery_tag);
                        holder.secondLotteryButton.setTitle(R.string.feed_lottery_tag);
                        holder.showAllLotteryDocumentsLabel.setVisibility(View.VISIBLE);
                        holder.showAllLotteryDocumentsLabel.setOnClickListener(onShowAllLotteryDocuments());
                        break;
                    default:
                        break;
                }
            }
        }


        // The event box appears whenever there is a location. The date line appears only when
        // there is also an event. A tap opens a Google Maps search for the address through
        // ViewUtils.handleUrl.
        final Poi poi = document.getPoi();
        if (poi != null) {
            holder.eventView.setVisibility(View.VISIBLE);
            holder.eventView.setClickable(true);
            holder.eventTitleLabel.setText(String.format(getString(R.string.details_event), poi.getName()));
            holder.eventAddressLabel.setText(poi.getAddress());

            if (document.getEvent() != null) {
                holder.eventDateLabel.setVisibility(View.VISIBLE);
                holder.eventDateLabel.setText(document.getEvent().getFormattedDate(getResources()));
            }


            holder.eventView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String url = "http://maps.google.de/maps?q=" + poi.getAddress();
                    ViewUtils.handleUrl(getActivity(), url);
                }
            });
        }

        //likes
        holder.likesLabel.setOnClickListener(onLikes());

        // Sets the first state of the likes row. Later the like button and the snapshot receiver
        // call it again.
        updateLikes();

        // Only the liked state needs a different drawable; otherwise the layout's default stays.
        if (document.isLikedByLoggedInUser()) {
            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.teaser_button_like_on));
        }

        // switch focus, show keyboard etc.
        switch (displayFeature) {
            case DISPLAY_FEATURE_COMMENTS_WITH_INPUT:
                showCommentInput();
                break;
        }


        // A fully initialized document is shown at once. Otherwise the details are fetched first,
        // and then the ads are loaded and the view is filled. loadADvantageObjects skips documents
        // that are not fully initialized, so the call in onResume does nothing until this load
        // finishes.
        if (document.isFullyInitialized()) {
            //Update view
            updateView();
        } else {
            //get details and then update view
            HttpClient.shared().getDetailsForDocument(document, new ResponseHandler<Void>() {
                @Override
                public void onSuccess(Void response) {

                    // As in onFailure, the ads need the fragment still added.
                    if (isAdded()) {
                        loadADvantageObjects();
                    }
                    // updateView checks isAdded itself, so it needs no guard here.
                    updateView();

                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (isAdded()) {

                        Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
                        // On failure only the spinner is hidden. The header keeps what was set
                        // from the partial document.
                        holder.progressView.setVisibility(View.GONE);
                    }
                }
            });

        }

        // Update the view with the newest images, if received from broadcast. The view can be made
        // again (back from the back stack): the receivers of the earlier one are dropped first.
        BroadcastUtils.unregisterReceiver(getActivity().getApplicationContext(), updateDocumentViewReceiver);
        BroadcastUtils.unregisterReceiver(getActivity().getApplicationContext(), updateSnapshotReceiver);
        updateDocumentViewReceiver = BroadcastUtils.registerForUpdatingDocumentView(getActivity().getApplicationContext(), new BroadcastUtils.DocumentImageHandler() {
            @Override
            public void run(Long documentIdentifier, Image image) {
                // Ids are compared as long values because both sides are Long objects. Setting the
                // same adapter again makes the pager drop and rebuild its pages, so the new first
                // image shows up.
                if (document.getId().longValue() == documentIdentifier.longValue()) {
                    document.addImageOnFirstPosition(image);

                    holder.imageGallery.setAdapter(holder.imageGallery.getAdapter());
                }
            }
        });

        // Only snapshot documents listen for updates. A matching update is merged into the
        // document, and then the likes row, the like icon and the whole comment list are refreshed
        // from it.
        if (document.isSnapshot()) {
            updateSnapshotReceiver = BroadcastUtils.registerForUpdatingSnapshot(getActivity().getApplicationContext(), new BroadcastUtils.UpdateSnapshotHandler() {
                @Override
                public void run(Document receivedSnapshot) {
                    if (document.getId().equals(receivedSnapshot.getId()) && isAdded()) {
                        document.updateSnapshotWithDocument(receivedSnapshot);

                        updateLikes();

                        Drawable drawable = receivedSnapshot.isLikedByLoggedInUser() ? getResources().getDrawable(R.drawable.teaser_button_like_on)
                                : getResources().getDrawable(R.drawable.teaser_button_like);
                        likeButton.setImageDrawable(drawable);
                        arrayAdapter.clear();
                        arrayAdapter.addAll(receivedSnapshot.getComments());
                        arrayAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        // Adds the recommendation footer asynchronously if that feature is switched on.
        getPlistaItemsForDocument();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().trackingWithCp("RedCont/Nachrichten/Nachrichtenueberblick");
        Tracking.shared().gaTrackView(R.string.tracking_detail);

        // Runs on every resume because onPause closes the ads and sets them to null.
        loadADvantageObjects();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saving the current document lets a re-created view show the likes and comments made
        // here.
        savedInstanceState.putSerializable("document", document);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen hides the comment input and throws away any unsent text.
        resetCommentInput();

        if (stickyAd != null) {
            AdvantageUtils.tryToCloseAndHideAd(stickyAd);
            stickyAd = null;
        }

        if (articleAd != null) {
            AdvantageUtils.tryToCloseAndHideAd(articleAd);
            articleAd = null;
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters with the application context, the same context used to register in
        // onCreateView.
        BroadcastUtils.unregisterReceiver(getActivity().getApplicationContext(), updateSnapshotReceiver);
        BroadcastUtils.unregisterReceiver(getActivity().getApplicationContext(), updateDocumentViewReceiver);
        super.onDestroy();
    }

    private void getPlistaItemsForDocument() {
        if (Definitions.plista().isUsed()) {
            Plista.getPlistaItemsForDocument(document, 100.0, 100.0, new Plista.PlistaHandler() {
                @Override
                public void onCompletion(boolean success, List<PlistaItem> plistaItems, Throwable throwable) {
                    // The else branch also runs when the request succeeded but the fragment is no
                    // longer added. In that case the logged throwable comes straight from the
                    // handler.
                    if (success && isAdded()) {
                        Log.d(TAG, "Get Items for Plista!");
                        View view = Plista.getPlistaViewForItems(getActivity().getApplicationContext(), plistaItems, new Plista.PlistaViewHandler() {
                            @Override
                            public void onLoadURL(String url) {
                                // Links with an in-app id open inside the app; all other links go
                                // to ViewUtils.handleUrl.
                                String inAppId = HtmlUtils.getInAppIdFromUrl(url);

                                if (inAppId != null) {
                                    ViewUtils.handleInAppUrl(inAppId, getActivity());
                                } else {
                                    ViewUtils.handleUrl(getActivity(), url);

                                }
                            }
                        });
                        if (view != null) {
                            // The footer is added after the adapter is set. Taps on it fall
                            // outside the range check in the item click listener.
                            list.addFooterView(view);
                        }


                    } else {
                        Log.e(TAG, "Error getting Plista Items: ", throwable);
                    }
                }
            });
        }
    }

    private void loadADvantageObjects() {
        // Needs a fully initialized document, so calls made before the details load do nothing.
        // Each ad is built once, added to its container while hidden, and then left to
        // AdvantageUtils.tryToShowAd.
        if (Definitions.advertisment().isUsingAdvantage() && document.isFullyInitialized()) {

            if (stickyAd == null) {
                stickyAd = AdvantageUtils.getStickyAdForDocument(document, getActivity());
                // prepare
                stickyAd.setVisibility(View.GONE);

                // getView must not be null here. Both callers run while the fragment has its view:
                // onResume, and onSuccess behind the isAdded check.
                RelativeLayout adContainer = (RelativeLayout) getView().findViewById(R.id.ad_container);
                adContainer.addView(stickyAd);

                // show
                AdvantageUtils.tryToShowAd(stickyAd);
            }

            if (articleAd == null) {

                articleAd = AdvantageUtils.getArticleAdForDocument(document, getActivity());
                // prepare
                articleAd.setVisibility(View.GONE);

                RelativeLayout headerAdContainer = (RelativeLayout) getView().findViewById(R.id.header_ad_container);
                headerAdContainer.addView(articleAd);

                // show
                AdvantageUtils.tryToShowAd(articleAd);
            }
        }
    }

    private void resetCommentInput() {
        // reset comment input
        inputContainer.setVisibility(View.GONE);
        inputField.setText(null);
    }

    private OnClickListener onLottery() {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current document to onLottery, which is not defined in this class.
                onLottery(document);
            }
        };

        return listener;
    }

    /**
     * Does nothing but show a toast when the document does not allow comments. Focus and keyboard
     * are posted so they run after the container becomes visible. The scroll waits another 100ms,
     * and position getCount is the last comment because of the header: with 3 comments, positions
     * 1..3, so 3.
     */
    private void showCommentInput() {
        if (document.isCommentsAllowed()) {
            inputContainer.setVisibility(View.VISIBLE);
            // focus input and open keyboard
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    KeyboardUtils.showKeyboard(getActivity());
                    list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            list.smoothScrollToPosition(arrayAdapter.getCount());
                        }
                    }, 100);
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.restrictions_comments_not_allowed, Toast.LENGTH_SHORT).show();
        }
    }

    protected OnClickListener onShowAllLotteryDocuments() {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lottery tag string is used for both the shown name and the normalized value.
                final Tag tag = Tag.Builder().setName(document.getLottery().getTag()).setNormalized(document.getLottery().getTag());

                TagFeedFragment fragment = new TagFeedFragment();
                fragment.setTag(tag);

                //open a new TagFeedFragment and pass tag
                getMainActivity().pushFragment(fragment);
            }
        };
        return listener;
    }

    /**
     * Each call returns a new listener; the avatar and the author label each get their own.
     */
    protected OnClickListener onAuthor() {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileFragment fragment = new UserProfileFragment();
                fragment.setUser(document.getAuthor());

                getMainActivity().pushFragment(fragment);
            }
        };
        return listener;
    }

    protected OnClickListener onLocation() {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location's name is shown, while the location's own tag is used as the
                // normalized value.
                final Tag tag = Tag.Builder().setName(document.getPoi().getName()).setNormalized(document.getPoi().getTag());

                TagFeedFragment fragment = new TagFeedFragment();
                fragment.setTag(tag);

                //open a new TagFeedFragment and pass tag
                getMainActivity().pushFragment(fragment);
            }
        };
        return listener;
    }

    /**
     * Accepted input becomes a comment by the current user with the current time, and is added to
     * both the document and the list. The input is reset and the keyboard hidden whether or not
     * the input was accepted.
     */
    private void onCommentSubmit(View view) {
        String input = inputField.getText().toString();
        if (ViewUtils.validateForEmpty(input, getActivity())) {
            Comment newComment = Comment.Builder()
                    .setAuthor(Preferences.me())
                    .setComment(input)
                    .setDate(new Date());
            document.addComment(newComment);
            arrayAdapter.add(newComment);
        }
        resetCommentInput();
        KeyboardUtils.hideKeyboard(getActivity());
        // getCount is the list position of the last comment because the header sits at position 0.
        list.smoothScrollToPosition(arrayAdapter.getCount());
    }

    public OnClickListener onLikes() {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list of users who liked the document; the document and TYPE_LIKES go
                // in as arguments.
                FollowerFragment fragment = new FollowerFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("document", document);
                arguments.putInt("type", FollowerFragment.TYPE_LIKES);
                fragment.setArguments(arguments);

                //open a new FollowerFragment and pass document
                getMainActivity().pushFragment(fragment);
            }
        };
        return listener;

    }

    /**
     * Used by the tag spans built in updateView.
     */
    public void onTag(Tag tag) {
        //create tagfeedfragment and pass tag
        TagFeedFragment fragment = new TagFeedFragment();
        fragment.setTag(tag);

        //open a new TagFeedFragment and pass tag
        getMainActivity().pushFragment(fragment);
    }

    //hides the progress view and fills the ui with the loaded text, tags and comments
    private void updateView() {
        // Called from the async details handler too, so it does nothing once the fragment is no
        // longer added.
        if (isAdded()) {
            //hide progress view
            holder.progressView.setVisibility(View.GONE);

            //set text
            if (!Strings.isNullOrEmpty(document.getText())) {
                // Clickable spans are turned on for the label, and the document's link map is
                // applied to the formatted text before it is shown.
                SpannableStringBuilder sb = document.getFormattedText(getResources());

                ViewUtils.activateClickableSpans(holder.textLabel);
                ViewUtils.handleLinkMapForSpannable(document.getLinkMap(), sb, getActivity());

                holder.textLabel.setText(sb);
                holder.textLabel.setVisibility(View.VISIBLE);
            }

            //tags
            if (document.getTags() != null) {
                holder.tagInformationLabel.setVisibility(View.VISIBLE);
                holder.tagLabel.setVisibility(View.VISIBLE);

                // Joins the tags with ", " and puts one span over each tag's text, with position
                // tracking the start offset. For tags "a" and "bc": text "a, bc", spans [0,1) and
                // [3,5). getText must give the same length on each of its three calls.
                final Iterator<Tag> iter = document.getTags().iterator();
                int position = 0;

                SpannableStringBuilder sb = new SpannableStringBuilder();

                while (iter.hasNext()) {
                    final Tag tag = iter.next();

                    sb.append(tag.getText(getResources()));
                    LinkSpan linkSpan = new LinkSpan(getResources(), LinkSpan.FLASH) {
                        @Override
                        public void onClick(View widget) {
                            onTag(tag);
                        }
                    };

                    sb.setSpan(linkSpan, position, position + tag.getText(getResources()).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    position += tag.getText(getResources()).length();

                    if (iter.hasNext()) {
                        sb.append(", ");
                        position += 2;
                    }
                }

                ViewUtils.activateClickableSpans(holder.tagLabel);
                holder.tagLabel.setText(sb);
            }

            // Clearing first matters because the adapter outlives the view, and this method can
            // run again for the same document.
            if (document.getComments() != null) {
                arrayAdapter.clear();
                arrayAdapter.addAll(document.getComments());
            }

            // Waits one second before jumping. Both comment variants select position getCount,
            // which is the last comment since the header is position 0.
            list.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (displayFeature) {
                        case DISPLAY_FEATURE_COMMENTS:
                            list.setSelection(arrayAdapter.getCount());
                            break;
                        case DISPLAY_FEATURE_COMMENTS_WITH_INPUT:
                            list.setSelection(arrayAdapter.getCount());
                            break;
                        default:
                            break;
                    }

                    Log.v(TAG, "count is " + arrayAdapter.getCount());
                }
            }, 1000);
        }

    }

    private void updateLikes() {
        if (isAdded()) {
            // The divider, icon and likes label are shown only for a positive count. At zero the
            // text is cleared as well as hidden.
            if (document.getLikeCount() > 0) {
                holder.likeDividerView.setVisibility(View.VISIBLE);
                holder.likeIcon.setVisibility(View.VISIBLE);
                holder.likesLabel.setVisibility(View.VISIBLE);
                holder.likesLabel.setText(document.getFormattedLikeText(getResources()));
            } else {
                holder.likeDividerView.setVisibility(View.GONE);
                holder.likeIcon.setVisibility(View.GONE);
                holder.likesLabel.setText(null);
                holder.likesLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns this for chaining. The value is read in onCreateView and in updateView's delayed
     * step, so it must be set before the view is created.
     */
    public DetailsFragment setDisplayFeature(int displayFeature) {
        this.displayFeature = displayFeature;
        return this;
    }

    /**
     * Comment ArrayAdapter for Document comments
     */
    private class CommentArrayAdapter extends ArrayAdapter<Comment> {
        /**
         * Uses the adapter's context, the application context passed in by onCreateView.
         */
        private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public CommentArrayAdapter(Context context, int viewResourceId) {
            super(context, viewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are reused: a recycled view carries its CellViewHolder as its tag, and a new
            // one gets a holder stored as its tag.
            CellViewHolder holder;
            if (convertView != null) {
                holder = (CellViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.details_comment_cell, parent, false);
                holder = new CellViewHolder(convertView);
                convertView.setTag(holder);
            }

            // Clears the old row's texts before the new values are bound.
            prepareForReuse(holder);

            final Comment comment = getItem(position);
            final User author = comment.getAuthor();

            //set avatar
            ViewUtils.setAvatarForUser(holder.avatar, author, getContext().getResources());

            //set authorlabel
            holder.authorLabel.setText(author.getName());
            // The listener is set on every bind so that it captures this row's author, not the
            // author of the row the view was recycled from.
            holder.authorLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProfileFragment fragment = UserProfileFragment.Builder().setUser(author);
                    getMainActivity().pushFragment(fragment);
                }
            });
            //set timelabel
            holder.timeLabel.setText(comment.getFormattedDate());

            // Clickable spans are turned on before the text is set; link handling uses the outer
            // fragment's activity.
            ViewUtils.activateClickableSpans(holder.commentLabel);

            SpannableStringBuilder sb = comment.getFormattedComment(getContext().getResources());
            ViewUtils.handleLinkMapForSpannable(comment.getLinkMap(), sb, getActivity());

            holder.commentLabel.setText(sb);

            return convertView;
        }


        private void prepareForReuse(CellViewHolder holder) {
            holder.authorLabel.setText(null);
            holder.timeLabel.setText(null);
            holder.commentLabel.setText(null);
        }
    }


    /**
     * viewholder for header view
     */
    static class ViewHolder {

        private TextView titleLabel;
        private ProgressBar progressView;

        private View eventView;
        private TextView eventTitleLabel;
        private TextView eventAddressLabel;
        private TextView eventDateLabel;

        private ActionButton lotteryButton;
        private ActionButton secondLotteryButton;
        private TextView expiredLabel;
        private TextView secondExpiredLabel;

        private TextView likesLabel;
        private ImageView likeIcon;
        private View likeDividerView;

        private TextView advertismentLabel;
        private View advertismentIndicator;
        private TextView showAllLotteryDocumentsLabel;

        private TextView timeLabel;
        private ImageView avatar;
        private TextView authorLabel;
        private ImageView locationIcon;
        private TextView locationLabel;

        private TextView textLabel;
        private TextView tagInformationLabel;
        private TextView tagLabel;

        private ViewPager imageGallery;


        /**
         * Looks each header view up once, so the rest of the fragment can reach them through these
         * fields.
         */
        public ViewHolder(View view) {
            advertismentIndicator = view.findViewById(R.id.details_advertisment_indicator);
            avatar = (ImageView) view.findViewById(R.id.details_avatar);
            authorLabel = (TextView) view.findViewById(R.id.details_author);
            timeLabel = (TextView) view.findViewById(R.id.details_time);

            titleLabel = (TextView) view.findViewById(R.id.details_title);
            locationIcon = (ImageView) view.findViewById(R.id.details_location_icon);
            locationLabel = (TextView) view.findViewById(R.id.details_location);

            imageGallery = (ViewPager) view.findViewById(R.id.details_imagegallery);

            expiredLabel = (TextView) view.findViewById(R.id.details_lottery_expired);
            secondExpiredLabel = (TextView) view.findViewById(R.id.second_lottery_expired);
            lotteryButton = (ActionButton) view.findViewById(R.id.details_lottery_button);
            secondLotteryButton = (ActionButton) view.findViewById(R.id.second_lottery_button);

            textLabel = (TextView) view.findViewById(R.id.details_text);

            eventView = view.findViewById(R.id.details_event_box);

            eventTitleLabel = (TextView) view.findViewById(R.id.details_event_box_title);
            eventAddressLabel = (TextView) view.findViewById(R.id.details_event_box_address);
            eventDateLabel = (TextView) view.findViewById(R.id.details_event_box_date);

            tagInformationLabel = (TextView) view.findViewById(R.id.details_additional_informations);
            tagLabel = (TextView) view.findViewById(R.id.details_additional_tags);

            likeDividerView = view.findViewById(R.id.details_like_divider);
            likeIcon = (ImageView) view.findViewById(R.id.details_like_icon);
            likesLabel = (TextView) view.findViewById(R.id.details_likes);

            advertismentLabel = (TextView) view.findViewById(R.id.advertisment);

            showAllLotteryDocumentsLabel = (TextView) view.findViewById(R.id.show_all_lottery_documents);

            progressView = (ProgressBar) view.findViewById(R.id.progress);
        }
    }

    private static class CellViewHolder {
        private TextView authorLabel;
        private TextView timeLabel;
        private ImageView avatar;
        private TextView commentLabel;

        /**
         * Looks up the four row views once; getView stores this holder as the row view's tag.
         */
        public CellViewHolder(View view) {

            avatar = (ImageView) view.findViewById(R.id.avatar);
            authorLabel = (TextView) view.findViewById(R.id.author);
            timeLabel = (TextView) view.findViewById(R.id.time);
            commentLabel = (TextView) view.findViewById(R.id.comment);
        }

    }

    /**
     * Page count comes from getImageCount, which can be larger than the number of images loaded so
     * far. Pages past the loaded list start empty and are filled when more images arrive.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private Document document;


        public ImagePagerAdapter(Document document, Context context) {
            this.document = document;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return document.getImageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, as instantiateItem returns.
            return view == object;
        }

        /**
         * Instantiate a new view.
         *
         * @param collection the ViewPager view
         * @param position  the position of the view
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            // add view to customize
            View view = inflater.inflate(R.layout.image_gallery_cell, null);
            // show margin between images when using preview
            ViewUtils.setLeftAndRightPadding(view, ViewUtils.dpInPx(document.getImageCount() == 1 ? 5 : 20, getResources()));

            ImageView imageView = (ImageView) view.findViewById(R.id.image);

            // The position can be past the loaded images, since the count comes from
            // getImageCount; such a page keeps an empty ImageView for now.
            if (position < document.getImages().size()) {
                final Image image = document.getImages().get(position);
                ImageLoader.getInstance().displayImage(image.getLarge(), imageView);
            }

            // The "image-N" tag lets the load callback below find this ImageView once image N
            // arrives.
            imageView.setTag("image-" + position);

            view.setClickable(true);
            view.setOnClickListener(onImage(document, position));

            ((ViewPager) collection).addView(view);

            // load more images
            if (position > document.getImages().size() - 3) {
                // The count before the load marks where the new images start in the list.
                final int oldImageCount = document.getImages().size();
                document.loadMoreImagesWithHandler(new Maker() {

                    @Override
                    public void make() {
                        // if we have more images, then place the loaded images
                        final int newImageCount = document.getImages().size();
                        // Fills only the pages that already exist. With an old count of 5 and a
                        // new count of 10, it looks up image-5 to image-9 and skips any tag not
                        // found in the pager.
                        for (int i = 0; i < (newImageCount - oldImageCount); i++) {
                            // find the correct view and set the image
                            String tag = "image-" + (oldImageCount + i);
                            ImageView imageView = (ImageView) holder.imageGallery.findViewWithTag(tag);
                            if (imageView != null) {
                                final String url = document.getImages().get(oldImageCount + i).getLarge();
                                ImageLoader.getInstance().displayImage(url, imageView);
                            }
                        }
                    }

                }, false);
            }

            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        /**
         * Perform a click action.
         *
         * @return OnClickListener
         */
        private OnClickListener onImage(final Document document, final int position) {
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full gallery at the tapped image, passing the document and the
                    // position under the keys "document" and "POSITION".
                    Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                    intent.putExtra("document", document);
                    intent.putExtra("POSITION", position);
                    getActivity().startActivity(intent);
                }
            };
            return listener;
        }

    }

}
