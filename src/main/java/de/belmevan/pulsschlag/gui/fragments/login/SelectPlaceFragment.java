/*
 * Searches places as the user types and returns the chosen one through Callback. Each text change
 * cancels the pending request and sends getRealmsByQuery, and the response refills
 * RealmArrayAdapter. The adapter keeps an empty flag plus a placeholder Realm, so when there are
 * no results the list shows exactly one empty-view row. Tapping a row passes its realm to the
 * callback and pops the fragment off the back stack.
 */
package de.belmevan.pulsschlag.gui.fragments.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import de.belmevan.pulsschlag.util.HttpUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;

import java.util.List;

public class SelectPlaceFragment extends Fragment {
    private static final String TAG = SelectPlaceFragment.class.getSimpleName();
    /**
     * Holds the latest query, so the next keystroke can cancel it before sending a new one.
     */
    private RequestHandle requestHandle;
    private Callback callback;
    private EditText inputField;
    private ListView list;
    private RealmArrayAdapter arrayAdapter;

    public SelectPlaceFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.facebook_registration_place_frame, null);

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        inputField = (EditText) v.findViewById(R.id.input);
        list = (ListView) v.findViewById(R.id.list);
        inputField.addTextChangedListener(onInput());

        // The adapter outlives the view, so a rebuilt view reuses it rather than making a new one.
        if (arrayAdapter == null) {
            arrayAdapter = new RealmArrayAdapter(getActivity(), R.layout.location_cell);
        }

        list.setAdapter(arrayAdapter);
        // Before any query, the list shows a single empty-view row. A kept adapter is cleared
        // first, as setEmpty(true) only adds the placeholder.
        arrayAdapter.clear();
        arrayAdapter.setEmpty(true);
        arrayAdapter.notifyDataSetChanged();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                Realm realm = arrayAdapter.getItem(position);

                // A row whose realm has a null id is not reported, and a missing callback is
                // skipped. The fragment closes either way.
                if (callback != null && realm.getId() != null) {
                    callback.onRealmSelected(realm);
                }

                getFragmentManager().popBackStack();
            }
        });

        // Posting waits until the view is attached, so the focus and the keyboard take effect.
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
        Tracking.shared().gaTrackView(R.string.tracking_login_selectplace);
    }

    private TextWatcher onInput() {
        TextWatcher listener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The field is read instead of s, but the content is the same. An empty text still
                // sends a query.
                String text = inputField.getText().toString();

                if (requestHandle != null) {
                    // The cancel runs on a background task, so a late response from the old
                    // request may still arrive.
                    new HttpUtils.AsyncCancelRequestTask().execute(requestHandle);
                }

                requestHandle = HttpClient.shared().getRealmsByQuery(text, new ResponseHandler<List<Realm>>() {
                    @Override
                    public void onSuccess(List<Realm> response) {
                        // Example: 3 results give 3 rows with empty false, while 0 results give
                        // the single placeholder row from setEmpty(true).
                        arrayAdapter.clear();
                        arrayAdapter.addAll(response);
                        arrayAdapter.setEmpty(response.size() == 0);
                        arrayAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failed query is shown the same way as an empty result.
                        arrayAdapter.clear();
                        arrayAdapter.setEmpty(true);
                        arrayAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        return listener;
    }

    /**
     * Returns this so the call can be chained onto the constructor, as the registration form does.
     */
    public SelectPlaceFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private class RealmArrayAdapter extends ArrayAdapter<Realm> {
        private boolean empty = true;

        public RealmArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // While empty is set, every position inflates the empty view and ignores convertView,
            // so the placeholder's data is never shown.
            if (empty) {
                return getActivity().getLayoutInflater().inflate(R.layout.list_empty_view, null);
            }

            CellViewHolder holder;

            // Empty views carry no tag, so only real cells are recycled.
            if (convertView != null && convertView.getTag() != null) {
                holder = (CellViewHolder) convertView.getTag();
            } else {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.location_cell, parent, false);
                holder = new CellViewHolder(convertView);
                convertView.setTag(holder);
            }

            Realm realm = getItem(position);
            holder.textLabel.setText(realm.getName());

            return convertView;
        }

        /**
         * Setting true only adds a placeholder and false removes nothing, so callers clear first.
         * Two true calls without a clear would leave two placeholder rows.
         */
        public RealmArrayAdapter setEmpty(boolean empty) {
            this.empty = empty;

            // a placeholder item so the list shows the empty view
            if (empty) {
                add(new Realm());
            }

            return this;
        }
    }

    private static class CellViewHolder {
        private TextView textLabel;

        public CellViewHolder(View v) {
            textLabel = (TextView) v.findViewById(R.id.text);
        }
    }

    public static interface Callback {
        public void onRealmSelected(Realm realm);
    }
}
