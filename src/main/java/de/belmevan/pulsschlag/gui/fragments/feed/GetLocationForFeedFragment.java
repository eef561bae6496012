/*
 * Lets the user pick a realm by live search, or choose the device location instead, then reports
 * the choice through a Callback and pops itself off the main activity. Each edit of the input
 * cancels the previous request and sends a new realm query, whose result refills the
 * RealmArrayAdapter. With no results, the adapter holds one placeholder item and draws it as an
 * empty-list view. The callback must be set with setCallback before the fragment is pushed,
 * because both choice paths call it only when it is non-null.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.util.HttpUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;

import java.util.List;

public class GetLocationForFeedFragment extends PulsschlagFragment {

    private static final String TAG = GetLocationForFeedFragment.class.getSimpleName();

    /**
     * Handle of the latest realm query, kept so the next edit can cancel it before starting
     * another.
     */
    private RequestHandle requestHandle;
    private EditText inputField;
    private ListView list;
    private RealmArrayAdapter arrayAdapter;
    /**
     * Receives the user's choice; if null, a selection only closes this screen.
     */
    private Callback callback;

    public static GetLocationForFeedFragment Builder() {
        return new GetLocationForFeedFragment();
    }

    public GetLocationForFeedFragment() {
        super.navigationTitle = R.string.location_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);

        View v = inflater.inflate(R.layout.location_frame, null);

        inputField = (EditText) v.findViewById(R.id.input);
        list = (ListView) v.findViewById(R.id.list);

        v.findViewById(R.id.current_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocate(v);
            }
        });

        // Setup TextWatcher for live search
        inputField.addTextChangedListener(onInput());

        // Setup ListView
        if (arrayAdapter == null) {
            // The adapter is kept across view recreation; its earlier rows are cleared below.
            arrayAdapter = new RealmArrayAdapter(getActivity(), R.layout.location_cell);
        }

        // Start in the placeholder state: clear drops earlier results and setEmpty(true) adds one
        // placeholder item, so the list shows the empty view until a search answers.
        list.setAdapter(arrayAdapter);
        arrayAdapter.clear();
        arrayAdapter.setEmpty(true);
        arrayAdapter.notifyDataSetChanged();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                Realm realm = arrayAdapter.getItem(position);
                // Only items with a non-null id are passed on; the screen is popped on every tap
                // either way, including a tap on the empty row.
                if (callback != null && realm.getId() != null)
                    callback.onRealmSelected(realm);
                getMainActivity().popFragment();
            }
        });

        // Focus input field right after the fragment is laid out, so we need to call a post on it, otherwise the keyboard can not be show
        inputField.post(new Runnable() {
            @Override
            public void run() {
                inputField.requestFocus();
                KeyboardUtils.showKeyboard(getActivity());
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().trackingWithCp("RedCont/Nachrichten/Nachrichtenueberblick");
        Tracking.shared().gaTrackView(R.string.tracking_feed_locate);
    }

    /**
     * Tells the caller to go back to location-based loading, then closes this screen.
     */
    private void onLocate(View v) {
        if (callback != null)
            callback.onUseMyLocation();

        getMainActivity().popFragment();
    }

    private TextWatcher onInput() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = inputField.getText().toString();


                // The previous query is cancelled through an async task before the new one starts,
                // so only the newest handle is tracked.
                if (requestHandle != null) {
                    new HttpUtils.AsyncCancelRequestTask().execute(requestHandle);
                }

                // A request is sent on every change, including when the field becomes empty.
                requestHandle = HttpClient.shared().getRealmsByQuery(query, new ResponseHandler<List<Realm>>() {
                    @Override
                    public void onSuccess(List<Realm> response) {
                        // Results replace the list: with 3 realms, clear, addAll and
                        // setEmpty(false) leave 3 named rows; with 0, setEmpty(true) adds the
                        // placeholder, so the count is 1 and the empty view is drawn.
                        arrayAdapter.clear();
                        arrayAdapter.addAll(response);
                        arrayAdapter.setEmpty(response.size() == 0);
                        arrayAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failed query shows the same empty view as a search with no results.
                        arrayAdapter.clear();
                        arrayAdapter.setEmpty(true);
                        arrayAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    public GetLocationForFeedFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Keeps the cell's label on the row view's tag, so a recycled row skips the lookup.
     */
    private static class CellViewHolder {
        private TextView textLabel;

        public CellViewHolder(View v) {
            this.textLabel = (TextView) v.findViewById(R.id.text);
        }
    }

    private class RealmArrayAdapter extends ArrayAdapter<Realm> {

        public RealmArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * While true, every row is drawn as the empty view whatever its item is; it starts true to
         * match the placeholder added in onCreateView.
         */
        private boolean empty = true;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (empty) {
                // This view is inflated fresh and carries no tag, which is why the recycle check
                // below also tests for a missing tag before reusing a view.
                return getActivity().getLayoutInflater().inflate(R.layout.list_empty_view, null);
            } else {
                CellViewHolder holder;

                if (convertView == null || convertView.getTag() == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.location_cell, parent, false);
                    holder = new CellViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (CellViewHolder) convertView.getTag();
                }

                Realm realm = getItem(position);
                holder.textLabel.setText(realm.getName());
            }

            return convertView;
        }

        /**
         * Setting true appends one placeholder Realm so the adapter reports a row to draw; setting
         * false adds nothing, so callers clear the adapter first to drop an earlier placeholder.
         */
        public RealmArrayAdapter setEmpty(boolean empty) {
            this.empty = empty;
            if (empty)
                add(new Realm());

            return this;
        }
    }

    /**
     * Implemented by the opener; at most one of these runs per choice, before the screen is
     * popped.
     */
    public interface Callback {
        public void onRealmSelected(Realm realm);

        public void onUseMyLocation();
    }
}
