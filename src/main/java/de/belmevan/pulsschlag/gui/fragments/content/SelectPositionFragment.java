/*
 * Lets the user pick a point of interest near a location, or create a new one named after the
 * search text, and stores the result through getContent().setPoi before popping the back stack.
 * Search centres come first from the coordinates of the content's images, tried from last to first
 * whenever a search returns no POIs. When no such coordinates exist, or all have been used up, one
 * device location fix is requested with a 10 second timeout. Each centre is reverse-geocoded into
 * an Address, which the adapter shows on its create row and createPoi sends to the server. Typing
 * filters the loaded POIs locally, and the footer button widens the radius and raises the limit
 * for a new request.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.util.GeoUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectPositionFragment extends BaseFragment implements LocationListener, TextWatcher,
    TextView.OnEditorActionListener {

  private static final String TAG = SelectPositionFragment.class.getSimpleName();

  private EditText mSearchText;
  private ListView list;
  private ActionButton footerButton;
  private PoiAdapter adapter;

  private ProgressDialog mProgressDialog;

  private Location mCurrentLocation;
  private Address mAddress;
  private Handler handler;
  private Runnable runnable;

  private int mOffset = 0;
  /**
   * Page size sent with each request. The footer button grows it by mOriginalLimit, whose starting
   * value is 10, so successive taps give 20, 30 and so on, while mDistance grows by 5 to 10, 15
   * and so on.
   */
  private int mLimit = 10;
  private int mOriginalLimit = mLimit;
  private int mDistance = 5;

  private boolean isLoadingMoreData = false;
  /**
   * Makes onLocationChanged act only on the first fix, even if more updates arrive before removal
   * takes effect.
   */
  private boolean mReceivedPosition = false;
  /**
   * Image coordinates to try as search centres. The last entry is used first and is removed when
   * it yields no POIs.
   */
  private List<Location> mPossibleLocations = new ArrayList<Location>();

  public static SelectPositionFragment Builder() {
    return new SelectPositionFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.prepareView(savedInstanceState);
    View v = inflater.inflate(R.layout.content_select_position_frame, null);

    mSearchText = (EditText) v.findViewById(R.id.search);

    list = (ListView) v.findViewById(R.id.list);
    list.setEmptyView(v.findViewById(R.id.empty));
    adapter = new PoiAdapter(getActivity(), R.layout.content_select_position_cell);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // a filtered list starts with the "create POI" row
        if (adapter.isFiltered()) {
          position--;
        }

        // exclude the footer (and the "create POI" row when filtered)
        int extraRows = adapter.isFiltered() ? 2 : 1;
        // Example with a filter and 3 POIs: the adapter reports 4 rows, and the ListView reports 5
        // because of the footer. Tapping the create row gives -1, the last POI gives 2, and the
        // footer gives 3, which fails 3 < 5 - 2 and is ignored.
        if (position < (adapterView.getAdapter().getCount() - extraRows)) {

          if (position == -1 && adapter.isFiltered()) {
            createPoi();
          } else {
            Poi poi = adapter.getItem(position);
            getContent().setPoi(poi);

            Log.d(TAG, "Selected item Name is+ " + poi.getName());

            SelectPositionFragment.this.getFragmentManager().popBackStack();
          }
        }
      }
    });
    v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    });

    mSearchText.addTextChangedListener(this);
    mSearchText.setOnEditorActionListener(this);

    retrievePossibleLocations();

    // The footer is built in code as a padded RelativeLayout that centres an ActionButton. It is
    // added before setAdapter.
    RelativeLayout containerLayout = new RelativeLayout(getActivity());
    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    containerLayout.setLayoutParams(lp);
    int tenDp = ViewUtils.dpInPx(10, getResources());
    containerLayout.setPadding(tenDp, tenDp, tenDp, tenDp);

    footerButton = new ActionButton(getActivity());
    RelativeLayout.LayoutParams fLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        (int) getResources().getDimension(R.dimen.action_button_height));
    fLp.addRule(RelativeLayout.CENTER_IN_PARENT);
    footerButton.setLayoutParams(fLp);
    footerButton.setType(ActionButton.TYPE_DARKGREY);
    footerButton.setTitle(R.string.content_select_position_more);

    footerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap widens the search and raises the limit, then reloads around the current centre.
        // The new result replaces the adapter content; it is not appended.
        isLoadingMoreData = true;
        mLimit = mLimit + mOriginalLimit;
        mDistance = mDistance + 5;
        loadDataWithDistance(mDistance);
      }
    });
    containerLayout.addView(footerButton);

    list.addFooterView(containerLayout);
    list.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    Tracking.shared().gaTrackView(R.string.tracking_contribute_selectplace);
    // Without image coordinates a device fix is requested. Otherwise the last image coordinate
    // becomes the centre and is geocoded and searched at once.
    if (mPossibleLocations.isEmpty()) {
      requestLocationUpdate();
    } else {
      mCurrentLocation = Iterables.getLast(mPossibleLocations);
      addressForLocation();
      loadDataWithDistance(mDistance);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    ProgressUtils.hideDialog(mProgressDialog);
    KeyboardUtils.hideKeyboard(getActivity());
  }

  @Override
  public void onDestroy() {
    removeLocationUpdates(this);
    // The 10 s timeout would otherwise run on the destroyed fragment.
    if (handler != null && runnable != null) {
      handler.removeCallbacks(runnable);
    }
    super.onDestroy();
  }

  /**
   * With no current location only a toast is shown, and only while an activity is attached.
   * Otherwise a progress dialog covers a request that uses the current mLimit and the given
   * distance.
   */
  private void loadDataWithDistance(final int distance) {
    if (mCurrentLocation != null) {
      mProgressDialog = ProgressUtils.showDefaultDialog(getActivity());
      HttpClient.shared().getPoisForLocation(
          mCurrentLocation.getLatitude(),
          mCurrentLocation.getLongitude(),
          distance,
          mLimit,
          new ResponseHandler<List<Poi>>() {
            @Override public void onSuccess(List<Poi> response) {
              ProgressUtils.hideDialog(mProgressDialog);

              // An empty result while image candidates remain removes the current centre from them
              // and retries at the same distance around the new last candidate. Once none remain,
              // a device fix is requested. Example: candidates A, B and C are searched from C; if
              // C and B return nothing, A is tried next.
              if (response.isEmpty() && !mPossibleLocations.isEmpty()) {
                mPossibleLocations.remove(mCurrentLocation);

                if (!mPossibleLocations.isEmpty()) {
                  mCurrentLocation = Iterables.getLast(mPossibleLocations);
                  addressForLocation();
                  loadDataWithDistance(distance);
                } else {
                  requestLocationUpdate();
                }
              } else {
                adapter.setOriginalPois(response);
                adapter.notifyDataSetChanged();
              }
              isLoadingMoreData = false;
            }

            @Override public void onFailure(Throwable throwable) {
              ProgressUtils.hideDialog(mProgressDialog);
              // Clearing the location makes the retry below take the toast branch instead of
              // sending another request.
              mCurrentLocation = null;
              loadDataWithDistance(distance);
              isLoadingMoreData = false;
            }
          }
      );
    } else if (getActivity() != null) {
      Toast.makeText(getActivity(), R.string.toast_no_place_available, Toast.LENGTH_SHORT).show();
    }
  }

  private void retrievePossibleLocations() {
    // Only images with both latitude and longitude become candidates, and the "IMAGE" provider
    // name tags where each Location came from.
    for (ImageItem item : getContent().getImages()) {
      if (item.getLatitude() != null && item.getLongitude() != null) {
        Location location = new Location("IMAGE");
        location.setLatitude(item.getLatitude().floatValue());
        location.setLongitude(item.getLongitude().floatValue());

        Log.v(TAG, "Possible Location: " + location.toString());
        mPossibleLocations.add(location);
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // The first fix stops updates, cancels the pending timeout and its dialog, and starts the
    // search.
    if (!mReceivedPosition) {
      mReceivedPosition = true;
      mCurrentLocation = location;
      addressForLocation();
      removeLocationUpdates(SelectPositionFragment.this);
      if (handler != null && runnable != null) {
        handler.removeCallbacks(runnable);
      }
      ProgressUtils.hideDialog(mProgressDialog);
      loadDataWithDistance(mDistance);
    }
  }

  /**
   * Creation needs a geocoded address with both locality and country code; otherwise a toast is
   * shown and nothing is sent. The name sent is the search text as typed, without the trimming the
   * filter applies.
   */
  private void createPoi() {
    if (mAddress == null) {
      Toast.makeText(getActivity().getApplicationContext(), R.string.toast_no_location_available, Toast.LENGTH_SHORT)
          .show();
    } else if (Strings.isNullOrEmpty(mAddress.getLocality()) || Strings.isNullOrEmpty(mAddress.getCountryCode())) {
      // a POI is not created without city or country code
      Toast.makeText(getActivity().getApplicationContext(), R.string.toast_geocoding_failed, Toast.LENGTH_SHORT).show();
    } else {
      mProgressDialog = ProgressUtils.showDefaultDialog(getActivity());
      KeyboardUtils.hideKeyboard(getActivity());

      final String name = mSearchText.getText().toString();

      HttpClient.shared().createPoi(
          name,
          mAddress.getThoroughfare(),
          mAddress.getPostalCode(),
          mAddress.getLocality(),
          mAddress.getCountryCode(),
          mCurrentLocation,
          new ResponseHandler<Poi>() {
            @Override public void onSuccess(Poi response) {
              ProgressUtils.hideDialog(mProgressDialog);
              response.setName(name);
              getContent().setPoi(response);
              // The screen may have been left while the request ran.
              if (isAdded()) {
                getFragmentManager().popBackStack();
              }
            }

            @Override public void onFailure(Throwable throwable) {
              ProgressUtils.hideDialog(mProgressDialog);
              if (isAdded()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.toast_could_not_create_poi,
                    Toast.LENGTH_SHORT).show();
              }
            }
          }
      );
    }
  }

  /**
   * Does nothing without a location. Otherwise it geocodes the current centre and hands the
   * address to the adapter, which redraws so the create row shows it.
   */
  private void addressForLocation() {
    if (mCurrentLocation != null) {
      mAddress = GeoUtils.getAddressForLocation(mCurrentLocation, getActivity().getApplicationContext());
      adapter.setAddress(mAddress);
    }
  }

  /**
   * The dialog and the 10 s timeout are set up only when the base class call reports true. On
   * timeout the search still runs, so with no location the no-place toast appears.
   */
  private void requestLocationUpdate() {
    if (requestLocationUpdate(this)) {
      mProgressDialog = ProgressUtils.showDefaultDialog(getActivity());

      // give up waiting for a position after a timeout
      runnable = new Runnable() {
        @Override
        public void run() {
          ProgressUtils.hideDialog(mProgressDialog);
          removeLocationUpdates(SelectPositionFragment.this);
          loadDataWithDistance(mDistance);
        }
      };
      handler = new Handler();
      handler.postDelayed(runnable, 10000);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    Log.d(TAG, "Search Text is " + s);
    // Filtering runs asynchronously through the adapter's Filter. The create row appears only once
    // results are published with a non-blank phrase.
    adapter.getFilter().filter(s);
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    KeyboardUtils.hideKeyboard(getActivity());
    // Returning true consumes every editor action, so the keyboard's action key only hides the
    // keyboard.
    return true;
  }

  static class CellViewHolder {

    private TextView nameLabel;
    private TextView addressLabel;

    public CellViewHolder(View v) {
      nameLabel = (TextView) v.findViewById(R.id.name);
      addressLabel = (TextView) v.findViewById(R.id.address);
    }
  }

  /**
   * Keeps the last server result in mOriginalPois and shows the filtered subset through the
   * ArrayAdapter's own list. While a phrase is active, getCount adds one row and getView shifts
   * positions down by one, so position 0 becomes the create row.
   */
  static class PoiAdapter extends ArrayAdapter<Poi> implements Filterable {

    private List<Poi> mOriginalPois;
    private List<Poi> mFilteredPois;

    private String mFilterPhrase;
    private Address mAddress;

    private Filter mFilter;
    private boolean mFiltered;
    private Context mContext;

    public PoiAdapter(Context context, int resource) {
      super(context, resource);
      mContext = context;
      mFilteredPois = new ArrayList<Poi>();
      mFilter = new Filter() {

        @Override protected FilterResults performFiltering(CharSequence constraint) {
          // Runs on a background thread, so the phrase and the flag that getCount and getView
          // read are set in publishResults, on the main thread. The phrase is trimmed, so input
          // made only of spaces counts as no filter and keeps every POI.
          String filterPhrase = constraint != null ? constraint.toString().trim() : null;

          FilterResults filterResults = new FilterResults();
          mFilteredPois = new ArrayList<Poi>();
          if (mOriginalPois != null) {
            for (Poi poi : mOriginalPois) {
              // A POI is kept when the phrase is empty or when its name, street, city or zip code
              // contains it. String.contains is case-sensitive, so "Park" matches "Parkstraße" but
              // not "Stadtpark".
              if (!Strings.isNullOrEmpty(filterPhrase) &&
                  !Strings.nullToEmpty(poi.getName()).contains(filterPhrase) &&
                  !Strings.nullToEmpty(poi.getStreet()).contains(filterPhrase) &&
                  !Strings.nullToEmpty(poi.getCity()).contains(filterPhrase) &&
                  !Strings.nullToEmpty(poi.getZipCode()).contains(filterPhrase)) {
                continue;
              }
              mFilteredPois.add(poi);
            }
          }
          filterResults.values = mFilteredPois;
          filterResults.count = mFilteredPois.size();
          return filterResults;
        }

        @Override protected void publishResults(CharSequence constraint, FilterResults results) {
          mFilterPhrase = constraint != null ? constraint.toString().trim() : null;
          mFiltered = !Strings.isNullOrEmpty(mFilterPhrase);
          clear();
          if (results.values != null) {
            addAll((Collection<? extends Poi>) results.values);
          }
          notifyDataSetChanged();
        }
      };
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // a filtered list starts with the "create POI" row
      if (mFiltered) {
        position--;
      }

      CellViewHolder holder;
      if (convertView != null && convertView.getTag() != null) {
        holder = (CellViewHolder) convertView.getTag();
      } else {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.content_select_position_cell, null);
        holder = new CellViewHolder(convertView);
        convertView.setTag(holder);
      }

      prepareForReuse(holder);

      // The create row puts the trimmed phrase into its label and shows the geocoded address, or a
      // placeholder when none is known.
      if (position == -1) {
        holder.nameLabel.setText(
            String.format(getContext().getResources().getString(R.string.content_select_position_create),
                mFilterPhrase));
        holder.addressLabel.setText(
            mAddress == null ? getContext().getResources().getString(R.string.content_select_position_na)
                : GeoUtils.readablePresentationForAddress(mAddress));
      } else {
        Poi poi = getItem(position);
        holder.nameLabel.setText(poi.getName());
        holder.addressLabel.setText(poi.getAddress());
      }

      return convertView;
    }

    private void prepareForReuse(CellViewHolder holder) {
      holder.nameLabel.setText(null);
      holder.nameLabel.setTypeface(holder.nameLabel.getTypeface(), Typeface.NORMAL);
      holder.addressLabel.setText(null);
    }

    /**
     * Reapplies the stored phrase after new results arrive, so a search typed earlier still
     * applies. With no phrase stored, filtering with null keeps every POI.
     */
    public void setOriginalPois(List<Poi> pois) {
      mOriginalPois = pois;
      clear();
      addAll(pois);
      getFilter().filter(mFilterPhrase);
    }

    @Override public Filter getFilter() {
      return mFilter;
    }

    @Override
    public int getCount() {
      int count = super.getCount();
      // Example: 3 POIs matching the phrase "Bar" report 4 rows, the extra one being the create
      // row.
      return count + (mFiltered ? 1 : 0);
    }

    public void setAddress(Address address) {
      mAddress = address;
      notifyDataSetChanged();
    }

    public boolean isFiltered() {
      return mFiltered;
    }

  }

}
