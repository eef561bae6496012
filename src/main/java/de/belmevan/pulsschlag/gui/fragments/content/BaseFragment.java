/*
 * Carries a Content, an optional Lottery and an optional Document through the fragment's argument
 * Bundle. Callers chain addData, then addDocument, before showing the fragment. prepareView copies
 * the values into fields, and the getters return null until it runs. onSaveInstanceState writes
 * the fields back for recreation, and location calls go to the hosting activity.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.location.LocationListener;

import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;

public class BaseFragment extends Fragment {

    private Content content;
    private Lottery lottery;
    private Document document;

    /**
     * Starts a fresh Bundle, so calling it after addDocument discards the document; a null lottery
     * is left out and reads back as null.
     */
    public BaseFragment addData(Content content, Lottery lottery) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("content", content);
        if (lottery != null) {
            bundle.putSerializable("lottery", lottery);
        }
        setArguments(bundle);

        return this;
    }

    public BaseFragment addDocument(Document document) {
        Bundle bundle = getArguments();
        if (bundle == null){
            bundle = new Bundle();
        }
        bundle.putSerializable("document", document);
        setArguments(bundle);

        return this;
    }

    public BaseFragment addData(BaseFragment fragment) {
        // Uses the other fragment's fields, which stay null until its prepareView has run.
        return addData(fragment.getContent(), fragment.getLottery());
    }

    public Document getDocument() {
        return document;
    }

    public Lottery getLottery() {
        return lottery;
    }

    public Content getContent() {
        return content;
    }

    protected void prepareView(Bundle savedInstanceState) {

        // A saved state wins over the arguments, so values after recreation come from
        // onSaveInstanceState; any missing key yields null.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

        if (bundle != null) {
            content = (Content) bundle.getSerializable("content");
            lottery = (Lottery) bundle.getSerializable("lottery");
            document = (Document) bundle.getSerializable("document");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        if (content != null) {
            outBundle.putSerializable("content", content);
        }
        if (lottery != null) {
            outBundle.putSerializable("lottery", lottery);
        }
        if (document != null) {
            outBundle.putSerializable("document", document);
        }

        super.onSaveInstanceState(outBundle);
    }

    public boolean requestLocationUpdate(LocationListener locationListener) {
        // The hosting activity must be a ContentActivity, or the cast fails.
        return ((ContentActivity) getActivity()).requestLocationUpdate(locationListener);

    }

    public ContentActivity removeLocationUpdates(LocationListener listener) {
        return ((ContentActivity) getActivity()).removeLocationUpdates(listener);
    }
}
