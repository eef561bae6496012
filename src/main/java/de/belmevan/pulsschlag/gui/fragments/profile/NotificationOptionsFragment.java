/*
 * Push settings screen: a list of five switches, each bound to one notification flag in
 * Preferences. onCreateView builds the rows with ids 1–5 and adds a blank spacer header before the
 * adapter. OptionsArrayAdapter reuses row views through ViewHolder. For each row it shows the
 * stored flag and attaches a listener that writes the flag back when the switch is toggled. The
 * row id picks the flag in both steps, so a new setting needs a case in both switch statements.
 */
package de.belmevan.pulsschlag.gui.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.fragments.PulsschlagFragment;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification Options
 * Push settings
 */
public class NotificationOptionsFragment extends PulsschlagFragment {

    private static final String TAG = NotificationOptionsFragment.class.getSimpleName();

    private ListView list;
    /**
     * Backs the adapter, whose rows are shown in list order.
     */
    private List<ListItem> items = new ArrayList<>();
    private OptionsArrayAdapter arrayAdapter;

    /**
     * Default constructor
     */
    public NotificationOptionsFragment() {
        navigationTitle = R.string.notification_options_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        View view = inflater.inflate(R.layout.options_frame, null);
        list = (ListView) view.findViewById(R.id.list);

        // The ids are what getView switches on to choose a preference, so each id must match the
        // same setting in both the read and the write switch.
        items.add(new ListItem(1, getString(R.string.notification_options_1)));
        items.add(new ListItem(2, getString(R.string.notification_options_2)));
        items.add(new ListItem(3, getString(R.string.notification_options_3)));
        items.add(new ListItem(4, getString(R.string.notification_options_4)));
        items.add(new ListItem(5, getString(R.string.notification_options_5)));

        arrayAdapter = new OptionsArrayAdapter(getActivity(), R.layout.options_toggle_cell, items);

        // header
        View headerView = new View(getActivity());
        // A 20 dp spacer, converted to pixels, that sits above the first row.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ViewUtils.dpInPx(20, getResources()));
        headerView.setLayoutParams(lp);
        // Added before setAdapter, which older platform versions require. The header also shifts
        // list positions by one, so row id 1 is at position 1.
        list.addHeaderView(headerView);

        list.setAdapter(arrayAdapter);

        // Row taps do nothing; settings change only through the switches.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_profile_settings_push);
    }

    /**
     * Internal ListItem
     */
    private static class ListItem {
        private int id;
        private String name;

        public ListItem(int id, String name) {
            this.id = id;
            this.name = name;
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
        private TextView titleLabel;
        private Switch toggle;

        /**
         * Looks up the title and switch once per inflated row, so recycled rows skip findViewById.
         */
        public ViewHolder(View v) {
            this.titleLabel = (TextView) v.findViewById(R.id.title);
            this.toggle = (Switch) v.findViewById(R.id.toggle);
        }
    }

    private class OptionsArrayAdapter extends ArrayAdapter<ListItem> {

        public OptionsArrayAdapter(Context context, int resource, List<ListItem> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row already carries its holder in the tag; a new row is inflated and
            // tagged.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.options_toggle_cell, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            // Final so that the listener below writes the setting of the row it was bound for.
            final ListItem item = getItem(position);
            holder.titleLabel.setText(item.getName());
            // A recycled switch still carries the listener of the row it showed before, which
            // setChecked below would call with this row's value.
            holder.toggle.setOnCheckedChangeListener(null);
            // An id outside 1–5 leaves the switch in whatever state it had.
            switch (item.getId()) {
                case 1:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForLikesOnPosts());
                    break;
                case 2:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForLikesOnImages());
                    break;
                case 3:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForComments());
                    break;
                case 4:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForFollower());
                    break;
                case 5:
                    holder.toggle.setChecked(Preferences.general().isNotificationsForLottery());
                    break;
            }
            // Attached only after setChecked, so showing the stored value never writes it back.
            holder.toggle.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    switch (item.getId()) {
                        case 1:
                            Preferences.general().setNotificationsForLikesOnPosts(checked);
                            break;
                        case 2:
                            Preferences.general().setNotificationsForLikesOnImages(checked);
                            break;
                        case 3:
                            Preferences.general().setNotificationsForComments(checked);
                            break;
                        case 4:
                            Preferences.general().setNotificationsForFollower(checked);
                            break;
                        case 5:
                            Preferences.general().setNotificationsForLottery(checked);
                            break;
                    }
                }
            });
            return convertView;}
    }

}
