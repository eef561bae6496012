package de.belmevan.pulsschlag.addon.plista;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Plista Helper Class. Create Plista Items and add Views over a simple API with
 * this class.
 */
public class Plista {

    /**
     * Plista Handler will return a list of Plista Items asynchronously
     */
    public interface PlistaHandler {

        /**
         * Returns a List of Plista Items
         *
         * @param success   True if request was succesful
         * @param items     a List of Plista Items
         * @param throwable an Exception that could have happened
         */
        public void onCompletion(boolean success, List<PlistaItem> items, Throwable throwable);
    }

    /**
     * Plista View Handler, will return a Click Event on an Plista List Item
     */
    public static interface PlistaViewHandler {

        /**
         * The URL with information from the List Element
         *
         * @param url URL with information
         */
        public void onLoadURL(String url);
    }

    /**
     * Gets a List of Plista Items asynchronously
     *
     * @param document    The Document to get relative Items for
     * @param imageWidth  images width
     * @param imageHeight images height
     * @param handler     Plista Handler
     */
    public static void getPlistaItemsForDocument(final Document document,
                                                 final double imageWidth, final double imageHeight,
                                                 final PlistaHandler handler) {

        // When Plista is not used, the handler is never called.
        if (Definitions.plista().isUsed()) {
            // Asks for 4 recommendations and 2 ads with 100x100 images. The width and height
            // passed to this method are not forwarded.
            PlistaClient.singleton().getPlistaItemsForDocument(document, 4, 2, Preferences.me().getId(),
                    100.0, 100.0, new PlistaClient.PlistaResponseHandler() {
                        @Override
                        public void onSuccess(List<PlistaItem> items) {
                            List<PlistaItem> sortedItems = sortPlistaItems(items);
                            handler.onCompletion(true, sortedItems, null);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            handler.onCompletion(false, null, throwable);
                        }
                    });
        }

    }

    /**
     * Gets a Plista View with a List of Plista Items
     *
     * @param context     Application Context
     * @param plistaItems List of Plista Items to represents
     * @param handler     Handler will return a Click Event on an Plista List Item
     * @return View aka Plista LinearLayout Component
     */
    public static View getPlistaViewForItems(Context context, List<PlistaItem> plistaItems, final PlistaViewHandler handler) {
        // plistaItems and handler must not be null. An empty list gives only the frame with its
        // powered-by link.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.plista_frame, null);

        final String plistaUrl = context.getString(R.string.plista_target);

        v.findViewById(R.id.poweredBy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.onLoadURL(plistaUrl);
            }
        });

        for (PlistaItem item : plistaItems) {
            PlistaItemView c = new PlistaItemView(context, item, new PlistaItemView.PlistaItemViewHandler() {
                @Override
                public void onPlistaItemClick(PlistaItem item) {

                    handler.onLoadURL(item.getUrl());

                    // A click is tracked only when the item has a tracking URL, and only while
                    // Plista is used.
                    if (!Strings.isNullOrEmpty(item.getTrackingUrl())) {
                        Plista.trackPlistaClick(item.getTrackingUrl());
                    }

                }
            });

            LinearLayout ll = (LinearLayout) v.findViewById(R.id.container);
            ll.addView(c);
        }

        return v;
    }

    /**
     * Tracks the Click on a Plista Element over the Tracking Url
     *
     * @param trackingUrl Tracking URL
     */
    public static void trackPlistaClick(String trackingUrl) {
        if (Definitions.plista().isUsed()) {
            PlistaClient.singleton().trackPlistaClick(trackingUrl);
        }
    }

    /**
     * Sorts a Plista List in order of Recommendation Advertisement. In the base pattern,
     * there are only 2 Advertisement Items and the rest are recommendations.
     *
     * @param unsorted unsorted Plista Items
     * @return sorted List of Plista Items
     */
    private static List<PlistaItem> sortPlistaItems(List<PlistaItem> unsorted) {
        // Interleaves recommendations and ads, each keeping its original order, starting with a
        // recommendation. Example: recommendations r1 r2 r3 and ads a1 a2 give r1 a1 r2 a2 r3.
        // Extra items of the longer list are appended at the end.
        List<PlistaItem> sorted = new ArrayList<PlistaItem>(unsorted.size());
        List<PlistaItem> rec = Lists.newArrayList(
                Iterables.filter(unsorted, new Predicate<PlistaItem>() {
                    @Override
                    public boolean apply(PlistaItem plistaItem) {
                        return plistaItem.isAd() == false;
                    }
                }));

        List<PlistaItem> ads = Lists.newArrayList(
                Iterables.filter(unsorted, new Predicate<PlistaItem>() {
                    @Override
                    public boolean apply(PlistaItem plistaItem) {
                        return plistaItem.isAd();
                    }
                }));

        int countLength = Math.max(rec.size(), ads.size());

        for (int i = 0; i < countLength; i++) {
            if (rec.size() > i) {
                sorted.add(rec.get(i));
            }
            if (ads.size() > i) {
                sorted.add(ads.get(i));
            }
        }

        return sorted;
    }

}
