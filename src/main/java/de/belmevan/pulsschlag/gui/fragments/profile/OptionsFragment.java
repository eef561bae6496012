/*
 * Main settings screen: a sectioned list whose rows open sub-screens or log out. The fragment
 * keeps its ListItem list and adapter across view recreation, and onCreateView fills them only
 * once. A click looks up the row's id and either pushes the matching fragment onto the main
 * activity or logs out and finishes the activity. OptionsArrayAdapter styles section rows and item
 * rows differently and reuses row views through ViewHolder.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;

import java.util.ArrayList;
import java.util.List;

/**
 *  Options
 *  Basic settings screen
 */
public class OptionsFragment extends PulsschlagFragment {

    private static final String TAG = OptionsFragment.class.getSimpleName();

    private ListView list;
    /**
     * Kept for the fragment's lifetime, so the list survives view recreation.
     */
    private List<ListItem> items = new ArrayList<>();
    private OptionsArrayAdapter arrayAdapter;

    public OptionsFragment() {
        // default constructor
        navigationTitle = R.string.options_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.options_frame, null);
        list = (ListView) view.findViewById(R.id.list);

        // The guard keeps the rows from being added a second time when the view is rebuilt.
        // Section ids are single digits, and item ids put their section's digit first, for example
        // 21 under section 2.
        if (items.isEmpty()) {
            // settings
            items.add(new ListItem(1, getString(R.string.options_header_settings), ListItem.TYPE_SECTION));
            items.add(new ListItem(11, getString(R.string.options_item_push), ListItem.TYPE_ITEM));
            // Checked only when the list is first built; the share row appears only if both the
            // Facebook feature and Facebook login are available.
            if (Definitions.social().isFacebookAvailable() && Definitions.social().isFacebookLoginAvailable()) {
                items.add(new ListItem(12, getString(R.string.options_item_share), ListItem.TYPE_ITEM));
            }
            items.add(new ListItem(13, getString(R.string.options_item_profile), ListItem.TYPE_ITEM));
            // informations
            items.add(new ListItem(2, getString(R.string.options_header_informations), ListItem.TYPE_SECTION));
            items.add(new ListItem(21, getString(R.string.options_item_disclaimer), ListItem.TYPE_ITEM));
            items.add(new ListItem(22, getString(R.string.options_item_privacy), ListItem.TYPE_ITEM));
            items.add(new ListItem(23, getString(R.string.options_item_codex), ListItem.TYPE_ITEM));
            items.add(new ListItem(24, getString(R.string.options_item_imprint), ListItem.TYPE_ITEM));
            // logout
            items.add(new ListItem(3, "", ListItem.TYPE_SECTION));
            items.add(new ListItem(31, getString(R.string.options_item_logout), ListItem.TYPE_ITEM));
        }

        // Reused so the adapter created the first time keeps serving the same items list.
        if (arrayAdapter == null) {
            arrayAdapter = new OptionsArrayAdapter(getActivity(), R.layout.options_cell, items);
        }
        list.setAdapter(arrayAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Positions match items directly because this list has no header view.
                ListItem item = arrayAdapter.getItem(position);
                // Section ids 1–3 have no case, so tapping a section header does nothing.
                switch (item.getId()) {
                    case 11:
                        NotificationOptionsFragment fragment = new NotificationOptionsFragment();
                        getMainActivity().pushFragment(fragment);
                        break;
                    case 12:
                        getMainActivity().pushFragment(ShareFragment.Builder());
                        break;
                    case 13:
                        ProfileOptionsFragment profileFragment = new ProfileOptionsFragment();
                        getMainActivity().pushFragment(profileFragment);
                        break;
                    case 21:
                        DisclaimerFragment disclaimerFragment = new DisclaimerFragment();
                        getMainActivity().pushFragment(disclaimerFragment);
                        break;
                    case 22:
                        PrivacyFragment privacyFragment = new PrivacyFragment();
                        getMainActivity().pushFragment(privacyFragment);
                        break;
                    case 23:
                        CodexFragment codexFragment = new CodexFragment();
                        getMainActivity().pushFragment(codexFragment);
                        break;
                    case 24:
                        ImprintFragment imprintFragment= new ImprintFragment();
                        getMainActivity().pushFragment(imprintFragment);
                        break;
                    case 31:
                        // Clears the login through Preferences, then reports RESULT_OK to whoever
                        // started the activity and closes it.
                        Preferences.general().logout();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        break;
                }
            }
        });
       return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_profile_settings);
    }

    /**
     * Internal ListItem
     */
    private static class ListItem {
        /**
         * Section rows have a transparent title and no image; item rows have a white title and a
         * visible image.
         */
        public static final int TYPE_SECTION = 0;
        public static final int TYPE_ITEM = 1;

        private int id;
        private int type;
        private String name;

        /**
         * Default constructor
         * @param id of the ListItem
         * @param name of the ListItem
         * @param type of the ListItem
         */
        public ListItem(int id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Internal viewHolder
     */
    private static class ViewHolder {
        /**
         * Holds the title and image looked up once per inflated row, stored in the row's tag for
         * reuse.
         */
        private TextView titleLabel;
        private ImageView image;

        /**
         * Default constructor
         * @param v the View for the holder
         */
        public ViewHolder(View v) {
            this.titleLabel = (TextView) v.findViewById(R.id.title);
            this.image = (ImageView) v.findViewById(R.id.image);
        }
    }

    private class OptionsArrayAdapter extends ArrayAdapter<ListItem> {

        /**
         * Default Constructor
         */
        public OptionsArrayAdapter(Context context, int resource, List<ListItem> objects) {
            super(context, resource, objects);
        }

        /**
         * Creates the view for the selected cell, if necessary
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // create a new view if necessary, or use an existing one
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.options_cell, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            ListItem item = getItem(position);
            // Both branches set the background and the image visibility, so a recycled row never
            // keeps the look of its earlier type.
            switch (item.getType()) {
                case ListItem.TYPE_SECTION:
                    holder.titleLabel.setBackgroundColor(Color.TRANSPARENT);
                    holder.image.setVisibility(View.GONE);
                    break;
                case ListItem.TYPE_ITEM:
                    holder.titleLabel.setBackgroundColor(Color.WHITE);
                    holder.image.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // The text is set for every row, including the empty spacer title.
            holder.titleLabel.setText(item.getName());
            return convertView;
        }
    }
}
