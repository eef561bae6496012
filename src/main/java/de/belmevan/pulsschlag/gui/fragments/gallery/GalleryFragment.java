/*
 * Shows a document's images full screen in a swipeable pager, with a header and footer toolbar
 * that a tap on a page shows or hides. onCreateView wires the buttons, installs the pager adapter
 * and runs onPageChange for the start page. Every later page selection also goes through
 * onPageChange, which records currentPagePosition, the index that every button handler reads.
 * Pages are found again by the tag "image-<position>" that the adapter sets, so update methods can
 * reach a live page without keeping a reference. Image details are fetched through HttpClient only
 * for images not yet fully initialized. For a snapshot document, like state and counts come from
 * the document instead of the single image.
 */
package de.belmevan.pulsschlag.gui.fragments.gallery;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.ShareUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryFragment extends BaseFragment {

    private static final String TAG = GalleryFragment.class.getSimpleName();

    private static final String BUNDLE_TOOLBAR_KEY = "TOOLBAR_VISIBLE";

    /**
     * Index of the page on screen. Only onPageChange sets it; displayToolbars and the like,
     * comment, share and meta handlers read it, and onSaveInstanceState stores it under
     * "POSITION".
     */
    private int currentPagePosition = 0;
    /**
     * Page the pager opens on. It is read from the "POSITION" bundle key and falls back to 0.
     */
    private int startPosition = 0;

    /**
     * One flag for the header, the footer and every page's container; updateToolbar and
     * updateToolbarInPageView read it so newly built pages match the current state.
     */
    private boolean toolbarVisible = true;

    /*
        Views
     */
    private TextView titleLabel;
    private ImageButton likeButton;
    private ViewPager gallery;
    private GalleryPagerAdapter galleryAdapter;

    private View header;
    private View footer;

    /**
     * Spacer and label are visible only in landscape when there is metadata; in portrait the same
     * text goes into each page's own meta label instead.
     */
    private View landscapeSpacer;
    private TextView landscapeMeta;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The bundle returned here supplies the start position and toolbar state read below.
        final Bundle bundle = super.prepareView(savedInstanceState);

        // A snapshot document lacking details gets them requested; both callbacks are empty, so
        // nothing on this screen reacts to the answer.
        if (getDocument().isSnapshot() && !getDocument().isFullyInitialized()) {
            HttpClient.shared().getDetailsForDocument(getDocument(), new ResponseHandler<Void>() {
                @Override
                public void onSuccess(Void response) {

                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
        }

        // Same key that onSaveInstanceState writes, so a recreated fragment reopens on the page
        // last shown.
        startPosition = bundle.getInt("POSITION", startPosition);
        // Defaults to true: with no saved state, the toolbars start visible.
        toolbarVisible = bundle.getBoolean(BUNDLE_TOOLBAR_KEY, true);

        View v = inflater.inflate(R.layout.gallery_frame, null);

        titleLabel = (TextView) v.findViewById(R.id.title);

        likeButton = (ImageButton) v.findViewById(R.id.like);

        gallery = (ViewPager) v.findViewById(R.id.gallery);

        header = v.findViewById(R.id.header);
        footer = v.findViewById(R.id.footer);

        landscapeSpacer = v.findViewById(R.id.landscape_spacer);
        landscapeMeta = (TextView) v.findViewById(R.id.landscape_meta);

        // Back finishes the whole activity rather than popping a fragment.
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLikeButton(v);
            }
        });
        v.findViewById(R.id.comment).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCommentButton(v);
            }
        });
        v.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onShareButton(v);
            }
        });

        galleryAdapter = new GalleryPagerAdapter();
        gallery.setAdapter(galleryAdapter);
        // The change listener is installed only after this call, so selecting the start page here
        // does not reach onPageChange; the explicit call further down covers it.
        gallery.setCurrentItem(startPosition);
        gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(final int position) {
                onPageChange(position);

                // The pager count comes from getImageCount, which can exceed the loaded image
                // list, so positions past the list are tracked only when an image exists for them.
                if (position < getDocument().getImages().size()) {
                    final Image image = getDocument().getImages().get(position);
                    Tracking.shared().gaSendEvent(R.string.tracking_category_ux, R.string.tracking_action_swipe,
                            R.string.tracking_label_gallery, image.getId());
                }
            }
        });
        // Sets the title, metadata, like button and currentPagePosition for the first page, which
        // the listener did not see.
        onPageChange(startPosition);

        // Applies the restored toolbar state to header and footer; pages built later pick it up in
        // updateToolbar.
        displayToolbars(toolbarVisible);

        landscapeMeta.setOnClickListener(onMeta());

        return v;
    }

    /**
     * Toolbar state is read from the header and is saved only while the fragment is visible;
     * without the key, restoring falls back to visible.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("POSITION", currentPagePosition);
        if (isVisible()) {
            savedInstanceState.putBoolean(BUNDLE_TOOLBAR_KEY, header.getVisibility() == View.VISIBLE);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracking.shared().gaTrackView(R.string.tracking_gallery);
    }

    /**
     * Builds the listener shared by landscapeMeta and every page's meta label. It passes the
     * current image on through setImageForActivity and swaps in GalleryMetaFragment on the back
     * stack, so Back returns to the gallery.
     */
    private View.OnClickListener onMeta() {
        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                // Pages past the loaded image list have no Image, so a tap there does nothing.
                if (currentPagePosition >= getDocument().getImages().size()) return;
                final Image image = getDocument().getImages().get(currentPagePosition);
                setImageForActivity(image);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                GalleryMetaFragment metaFragment = new GalleryMetaFragment();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.fullscreen_frame, metaFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        };
        return listener;
    }

    /**
     * Runs for every shown page. It updates the title and landscape metadata at once, but updates
     * the like button and the page's toolbar only after the image's details are present.
     */
    private void onPageChange(final int position) {
        Tracking.shared().trackingWithCp("RedCont/Nachrichten/Nachrichtenueberblick");

        currentPagePosition = position;

        // The title is 1-based against the full count: position 0 of a 12-image document is
        // formatted with 1 and 12.
        titleLabel.setText(String.format(getString(R.string.gallery_title), position + 1, getDocument().getImageCount()));

        if (position < getDocument().getImages().size()) {

            final Image image = getDocument().getImages().get(position);

            updateMetadata(image);

            // The callback captures position, so details that arrive after the user has swiped on
            // still update the page they were requested for; updateView checks isAdded, so a late
            // reply after detach leaves the button alone.
            if (image.isFullyInitialized()) {
                updateView(image);
                updateToolbarInPageView(image, position);
            } else {
                HttpClient.shared().getDetailsForImage(image, new ResponseHandler<Void>() {
                    public void onSuccess(Void response) {
                        updateView(image);
                        updateToolbarInPageView(image, position);
                    }

                    public void onFailure(Throwable throwable) {
                        if (isAdded()) {
                            Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    private void toggleToolbars() {
        toolbarVisible = !toolbarVisible;
        displayToolbars(toolbarVisible);
    }

    /**
     * Only the current page's container is switched here. Neighbour pages the pager has already
     * built are matched later, by updateToolbarInPageView when they are selected.
     */
    private void displayToolbars(boolean display) {
        header.setVisibility(display ? View.VISIBLE : View.GONE);
        footer.setVisibility(display ? View.VISIBLE : View.GONE);

        View v = gallery.findViewWithTag("image-" + currentPagePosition);
        if (v != null) {
            View container = v.findViewById(R.id.container);
            container.setVisibility(display ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Guarded by isAdded because it also runs from network callbacks, when the fragment may
     * already be detached.
     */
    private void updateView(Image image) {
        if (isAdded()) {
            updateLikeButton(image);
        }
    }

    /**
     * Example: in portrait the spacer and label are hidden even with text; in landscape with empty
     * metadata they are hidden too.
     */
    private void updateMetadata(Image image) {
        final boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Metadata
        String metadata = getMetadata(image);
        landscapeMeta.setText(metadata);
        landscapeSpacer.setVisibility(landscape && metadata.length() > 0 ? View.VISIBLE : View.GONE);
        landscapeMeta.setVisibility(landscape && metadata.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: likeCount 1 and commentCount 3 give the follower_format_one line, a newline, then
     * comments_format_more with 3. When both counts are 0 the result is empty, and callers use
     * that to hide their labels.
     */
    private String getMetadata(Image image) {
        final int likeCount = getDocument().isSnapshot() ? getDocument().getLikeCount() : image.getLikeCount();
        final int commentCount = getDocument().isSnapshot() ? getDocument().getCommentCount() : image.getCommentCount();

        StringBuilder metaSb = new StringBuilder();
        if (likeCount > 0) {
            metaSb.append(String.format(getString(likeCount == 1 ? R.string.follower_format_one : R.string.follower_format_more), likeCount));
        }
        if (commentCount > 0) {
            metaSb.append(metaSb.length() > 0 ? "\n" : "");
            metaSb.append(String.format(getString(commentCount == 1 ? R.string.comments_format_one : R.string.comments_format_more), commentCount));
        }
        return metaSb.toString();
    }

    /**
     * A snapshot document takes its liked state from the document, matching where getMetadata
     * reads its counts.
     */
    private void updateLikeButton(Image image) {
        final boolean liked = getDocument().isSnapshot() ? getDocument().isLikedByLoggedInUser() : image.isLikedByLoggedInUser();
        if (liked) {
            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.picture_button_like_on));
        } else {
            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.picture_button_like));
        }
    }

    /**
     * Taps are ignored until the image is fully initialized. Afterwards the like is switched on
     * the document or the image, and the button, the landscape label and the page's meta label are
     * refreshed from that new state.
     */
    private void onLikeButton(View v) {
        int position = currentPagePosition;
        if (position < getDocument().getImages().size()) {
            final Image image = getDocument().getImages().get(position);

            if (image.isFullyInitialized()) {
                if (getDocument().isSnapshot()) {
                    getDocument().switchLikeStatus();
                } else {
                    image.switchLike();
                }
                updateView(image);
                updateMetadata(image);
                updatePageView(image, position);
            }
        }
    }

    /**
     * Same navigation as onMeta, but only when the document allows comments. A position past the
     * loaded list shows the generic error toast instead.
     */
    private void onCommentButton(View v) {
        if (!getDocument().isCommentsAllowed()) {
            Toast.makeText(getActivity(), R.string.restrictions_comments_not_allowed, Toast.LENGTH_SHORT).show();
        } else if (currentPagePosition < getDocument().getImages().size()) {
            final Image image = getDocument().getImages().get(currentPagePosition);
            setImageForActivity(image);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            GalleryMetaFragment metaFragment = new GalleryMetaFragment();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.fullscreen_frame, metaFragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the current image's portal link; a page with no loaded image gets the error toast.
     */
    private void onShareButton(View v) {
        if (currentPagePosition < getDocument().getImages().size()) {
            final Image image = getDocument().getImages().get(currentPagePosition);
            ShareUtils.shareUrl(image.getPortalLink(), getActivity());
        } else {
            Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when the pager has not built the page (or has already removed it), since
     * findViewWithTag then returns null.
     */
    private void updatePageView(Image image, int position) {
        View pageView = gallery.findViewWithTag("image-" + position);
        if (pageView != null) {
            PageHolder holder = new PageHolder(pageView);
            galleryAdapter.updateView(holder, image);
        }
    }

    private void updateToolbarInPageView(Image image, int position) {
        View pageView = gallery.findViewWithTag("image-" + position);
        if (pageView != null) {
            pageView.findViewById(R.id.container).setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);
        }
    }

    /*
        Gallery Pager Adapter
     */
    private class GalleryPagerAdapter extends PagerAdapter {

        /**
         * May be larger than the loaded image list; pages past it are created empty and filled
         * when more images arrive.
         */
        @Override
        public int getCount() {
            return getDocument().getImageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the page view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(final View container, final int position) {
            // Every page is inflated fresh; views are not recycled between positions.
            View view = getActivity().getLayoutInflater().inflate(R.layout.gallery_cell, null);

            final PageHolder holder = new PageHolder(view);

            // Both listeners are set so that a tap toggles the toolbars whether or not it hits
            // the displayed photo, also on a page whose image is still loading.
            holder.image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                public void onViewTap(View view, float x, float y) {
                    toggleToolbars();
                }
            });
            holder.image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                public void onPhotoTap(View view, float x, float y) {
                    toggleToolbars();
                }
            });

            if (position < getDocument().getImages().size()) {
                final Image image = getDocument().getImages().get(position);
                // The large image starts loading right away, even before the detail fetch below
                // finishes.
                ImageLoader.getInstance().displayImage(image.getLarge(), holder.image);

                if (image.isFullyInitialized()) {
                    updateView(holder, image);
                } else {
                    HttpClient.shared().getDetailsForImage(image, new ResponseHandler<Void>() {
                        public void onSuccess(Void response) {
                            updateView(holder, image);
                        }

                        public void onFailure(Throwable throwable) {
                            Log.e(TAG, "Cant update Image to Fully Initialized :/", throwable);
                        }
                    });
                }
            }

            // Lets the portrait meta label open the same meta screen as the landscape label.
            holder.meta.setOnClickListener(onMeta());

            // Must match the "image-" + position form used by every findViewWithTag lookup in the
            // fragment.
            view.setTag("image-" + position);

            ((ViewPager) container).addView(view);

            // Near the end of the loaded images: fetch more and refresh the pages already created for them
            if (position > getDocument().getImages().size() - 3) {
                // The count is taken before loading so the callback knows which indices are new.
                // Example: with 20 images loaded, building position 18 or 19 triggers a load; if
                // the list grows to 30, pages tagged image-20 to image-29 that the pager already
                // built get their image and details. Every page built in that range makes this
                // call.
                final int oldImageCount = getDocument().getImages().size();
                getDocument().loadMoreImagesWithHandler(new Maker() {
                    public void make() {
                        // Guards against the callback running once the fragment no longer has its
                        // document.
                        if (getDocument() != null) {
                            int newImageCount = getDocument().getImages().size();
                            for (int i = 0; i < newImageCount - oldImageCount; i++) {
                                String tag = "image-" + (oldImageCount + i);
                                View v = gallery.findViewWithTag(tag);
                                if (v != null) {
                                    PageHolder holder = new PageHolder(v);
                                    Image image = getDocument().getImages().get(oldImageCount + i);
                                    ImageLoader.getInstance().displayImage(image.getLarge(), holder.image);
                                    updateView(holder, image);
                                }
                            }
                        }
                    }
                }, true);
            }

            return view;
        }

        /**
         * Removing the view also removes its tag from the pager, so later lookups for that
         * position return null.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        private void updateView(PageHolder holder, final Image image) {
            if (isAdded()) {
                // A tap on the avatar opens the author's profile and finishes this activity.
                ViewUtils.setAvatarForUser(holder.avatar, image.getAuthor(), getResources());
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        BroadcastUtils.displayProfileForUser(getActivity(), image.getAuthor());
                        getActivity().finish();
                    }
                });

                SpannableStringBuilder sb = new SpannableStringBuilder();
                // Only the name is bold: a name of 5 characters gets a bold span over 0 to 5, then
                // a space and the title follow in normal style.
                if (image.getAuthor() != null) {
                    sb.append(image.getAuthor().getName()).append(" ");
                    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, image.getAuthor().getName().length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                sb.append(Strings.nullToEmpty(image.getTitle()));
                holder.text.setText(sb);

                updateToolbar(holder, image);

                final boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                if (!Strings.isNullOrEmpty(image.getCopyright())) {
                    holder.source.setText(String.format(getString(R.string.gallery_source), image.getCopyright()));
                    holder.source.setVisibility(View.VISIBLE);
                }
                // Metadata
                String metadata = getMetadata(image);
                // The per-page label is used only in portrait; in landscape the fragment-level
                // landscapeMeta shows the same text.
                if (metadata.length() > 0 && !landscape) {
                    holder.meta.setText(metadata);
                    holder.meta.setVisibility(View.VISIBLE);
                } else {
                    holder.meta.setText(null);
                    holder.meta.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Makes a new or refreshed page match the shared toolbar flag.
         */
        private void updateToolbar(PageHolder holder, Image image) {
            holder.container.setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up one page's child views. A fresh holder is made for each update from the page view
     * found by tag, so it holds nothing beyond these references.
     */
    static class PageHolder {
        private View container;
        private PhotoView image;
        private ImageView avatar;
        private TextView text;
        private TextView source;
        private TextView meta;

        public PageHolder(View v) {
            container = v.findViewById(R.id.container);
            image = (PhotoView) v.findViewById(R.id.image);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            text = (TextView) v.findViewById(R.id.text);
            source = (TextView) v.findViewById(R.id.source);
            meta = (TextView) v.findViewById(R.id.meta);
        }
    }
}
