/*
 * Shows the device's images in a three-column grid and lets the user select up to a limit of them
 * into the shared content's image list, or take a new photo with the camera. onResume starts an
 * AsyncImageTask that queries the media store in the background and appends to mItems; the
 * fragment, as the task's ImageLoaderHandler, then copies mItems into the adapter and sorts them
 * newest first. onPause cancels the task and resets both lists, so each resume loads afresh.
 * Selection lives in getContent().getImages(), which the cells read for their check marks and
 * updateHeader reads for the title.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.util.BitmapUtils;
import de.belmevan.pulsschlag.util.ProgressUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ImagePickerFragment extends BaseFragment implements ImageLoaderHandler {

    private static final String TAG = ImagePickerFragment.class.getSimpleName();

    /**
     * Upper bound on selected images; onItemClick and onActivityResult read it through the
     * overridable getImagePickerLimit.
     */
    public static final int IMAGE_PICKER_LIMIT = 12;

    /**
     * Request code matched in onActivityResult to recognise the camera's answer.
     */
    private static final int ACTIVITY_RESULT_TAKE_PICTURE = 1;

    protected View mHeader;
    protected TextView mSkipLabel;
    protected TextView mActionLabel;
    protected TextView mTitleLabel;
    protected GridView mGrid;

    protected boolean trackEventSent = false;
    /**
     * Cell edge length in pixels, a third of the screen width; used for grid cells and as the
     * decode size of every ImageItem.
     */
    private int mOptimalWidth;
    /**
     * Counts onCreateView calls on this instance; the back button finishes the activity only while
     * it is 1.
     */
    private int visitCounter = 0;

    /**
     * Absolute path of the file handed to the camera app; saved in onSaveInstanceState so
     * onActivityResult still has it after the fragment is recreated.
     */
    private String mPhotoPath;

    private ProgressDialog mDialog;
    /**
     * Non-null while a load is pending or finished; onResume starts a load only when it is null,
     * and onPause nulls it.
     */
    private AsyncImageTask mTask;

    protected ImageAdapter mAdapter;

    /**
     * List the AsyncImageTask fills and onImagesLoaded copies into the adapter.
     */
    private List<ImageItem> mItems = new ArrayList<ImageItem>();

    public ImagePickerFragment() {
        super();
    }

    public static ImagePickerFragment Builder() {
        return new ImagePickerFragment();
    }

    public int getImagePickerLimit() {
        return IMAGE_PICKER_LIMIT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.prepareView(savedInstanceState);

        View v = inflater.inflate(R.layout.content_imagepicker_frame, null);

        // Restores the camera target path so a photo taken while the fragment was destroyed is
        // still found.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("photopath")) {
                mPhotoPath = savedInstanceState.getString("photopath");
            }
        }

        // The first view creation gives 1; any later one on the same instance gives 2 or more,
        // making back navigate instead of finishing.
        visitCounter++;

        mHeader = v.findViewById(R.id.header);

        mSkipLabel = (TextView) v.findViewById(R.id.skip);
        mActionLabel = (TextView) v.findViewById(R.id.action);
        mTitleLabel = (TextView) v.findViewById(R.id.header_title);

        mGrid = (GridView) v.findViewById(R.id.grid);

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish activity if this was the first step of started new content
                if (visitCounter == 1) {
                    getActivity().finish();
                } else {
                    // otherwise open previous
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // A new CreateContentFragment built with addData(this) replaces this one and
                    // goes on the back stack, so system back returns here.
                    ft.replace(R.id.fullscreen_frame, CreateContentFragment.Builder().addData(ImagePickerFragment.this));
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

        mSkipLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipButton(v);
            }
        });

        mActionLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onActionButton(v);
            }
        });

        v.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoButton(v);
            }
        });

        // get optimum image dimension
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        // we want to display three pictures in one row
        mOptimalWidth = width / 3;

        // Starts empty; onImagesLoaded fills it once the background query finishes.
        mAdapter = new ImageAdapter(getActivity(), R.layout.content_imagepicker_cell);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ImagePickerFragment.this.onItemClick(position, v);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!trackEventSent) {
            Tracking.shared()
                    .gaTrackView(R.string.tracking_contribute_images);
        }

        // A finished task stays referenced, so the query runs again only after an onPause has
        // cleared mTask.
        if (mTask == null) {
            // The dialog is shown before the task starts and is hidden by onImagesLoaded,
            // onFailedLoadingImages or onPause.
            mDialog = ProgressUtils.showDefaultDialog(getActivity());
            // Passes this fragment as handler and mItems as target list; the task keeps only weak
            // references to them.
            mTask = new AsyncImageTask(mOptimalWidth, getActivity(), this, mItems);
            mTask.execute();
        }

        updateHeader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("photopath", mPhotoPath);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel image loading
        if (mTask != null) {
            // cancel(true) may interrupt the background query; AsyncTask then calls onCancelled
            // instead of onPostExecute.
            mTask.cancel(true);
            mTask = null;
            ProgressUtils.hideDialog(mDialog);
        }

        // clear items; a fresh list, since the cancelled task may still be adding to the old one
        mAdapter.clear();
        mItems = new ArrayList<ImageItem>();
    }

    protected void onItemClick(int position, View v) {
        ImageItem item = mAdapter.getItem(position);
        // The holder was stored as the cell's tag in ImageAdapter.getView.
        CellViewHolder holder = (CellViewHolder) v.getTag();

        // if element is already selected deselect it
        int index = getContent().getImages().indexOf(item);
        if (index != -1) {
            getContent().getImages().remove(index);
            setStatusForImage(item, holder, false);
        } else {
            // select a not selected element
            if (getContent().getImages().size() == getImagePickerLimit()) {
                Toast.makeText(getActivity(), R.string.toast_content_image_picker_limit_exceeded, Toast.LENGTH_SHORT).show();
            } else {
                getContent().getImages().add(item);
                setStatusForImage(item, holder, true);
            }
        }

        // Runs after either branch so the title count and the skip or action label match the
        // selection.
        updateHeader();
    }

    private void onSkipButton(View v) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.fullscreen_frame, CreateContentFragment.Builder().addData(this));
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same navigation as skip; protected so a subclass can change what the action does.
     */
    protected void onActionButton(View v) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.fullscreen_frame, CreateContentFragment.Builder().addData(this));
        ft.addToBackStack(null);
        ft.commit();
    }

    private void onPhotoButton(View v) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no app handles image capture, so only an error toast is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // A null file from createImageFile is treated as failure and nothing is launched.
            File file = BitmapUtils.createImageFile();
            if (file != null) {
                mPhotoPath = file.getAbsolutePath();
                // EXTRA_OUTPUT asks the camera app to write the full-size picture to this file
                // instead of returning a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                file.delete();
                startActivityForResult(takePictureIntent, ACTIVITY_RESULT_TAKE_PICTURE);
            } else {
                Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture matches neither condition and does nothing, without a toast.
        if (requestCode == ACTIVITY_RESULT_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_OK && !Strings.isNullOrEmpty(mPhotoPath)) {
                // scan the image so that it shows in the gallery
                MediaScannerConnection.scanFile(getActivity(), new String[]{mPhotoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        }
                );

                // add the newly taken picture directly to the lists
                File file = new File(mPhotoPath);
                // The Uri is set directly, so getUri never has to parse it; the square size
                // matches what the loader gives every item.
                ImageItem item = ImageItem.Builder()
                        .setName(file.getName())
                        .setDate(new Date())
                        .setUri(Uri.fromFile(file))
                        .setWidth(mOptimalWidth)
                        .setHeight(mOptimalWidth);
                // The plain path, as the loader reads it from the media store, so equals and
                // hashCode match this item against loaded ones.
                item.setUriAsString(mPhotoPath);
                // onActivityResult runs before onResume restarts the loader with this same list.
                // The loader skips items already present, so the photo isn't listed twice and
                // stays selected. It is selected only below the cap, as a tap in the grid would be.
                mItems.add(item);
                if (getContent().getImages().size() < getImagePickerLimit()) {
                    getContent().getImages().add(item);
                }

            } else {
                // Reached only when no photo path was recorded.
                Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void updateHeader() {
        // With no selection the header is grey with the skip label; otherwise it is white with the
        // action label and a count, e.g. 3 selected puts 3 into the formatted title.
        if (getContent().getImages().size() == 0) {
            mHeader.setBackgroundColor(getResources().getColor(R.color.background_lightgrey));
            mSkipLabel.setVisibility(View.VISIBLE);
            mActionLabel.setVisibility(View.GONE);
            mTitleLabel.setText(R.string.image_picker_title);
        } else {
            String title = String.format(getString(R.string.image_picker_select_title), getContent().getImages().size());
            mTitleLabel.setText(title);
            mHeader.setBackgroundColor(Color.WHITE);
            mSkipLabel.setVisibility(View.GONE);
            mActionLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only swaps the check-mark drawable in the cell's holder.
     */
    protected void setStatusForImage(ImageItem item, CellViewHolder holder, boolean isSelected) {
        if (isSelected) {
            holder.checked.setImageDrawable(getResources().getDrawable(R.drawable.content_photo_checked));
        } else {
            holder.checked.setImageDrawable(getResources().getDrawable(R.drawable.content_photo_unchecked));
        }
    }

    @Override
    public void onImagesLoaded() {
        // Results can arrive after the fragment is detached; then nothing is touched, since
        // getResources and the adapter's activity would no longer be usable.
        if (isAdded()) {
            ProgressUtils.hideDialog(mDialog);
            // The adapter is rebuilt from mItems, which also holds a photo added in
            // onActivityResult, then sorted newest first.
            mAdapter.clear();
            mAdapter.addAll(mItems);
            mAdapter.sortItems();
        }
    }

    @Override
    public void onFailedLoadingImages() {
        if (isAdded()) {
            ProgressUtils.hideDialog(mDialog);
            Toast.makeText(getActivity(), R.string.toast_an_error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------------------------------------------------------------
    // Subclasses
    // ------------------------------------------------------------------------

    public class ImageAdapter extends ArrayAdapter<ImageItem> {

        public ImageAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CellViewHolder holder;

            // A recycled view is reused only when it carries a holder; otherwise a new cell is
            // inflated and tagged.
            if (convertView != null && convertView.getTag() != null) {
                holder = (CellViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.content_imagepicker_cell, null);
                holder = new CellViewHolder(convertView);
                convertView.setTag(holder);
            }

            // square cells of the computed width
            ViewUtils.setWidthAndHeightAbsListView(convertView, mOptimalWidth, mOptimalWidth);

            ImageItem item = getItem(position);

            // contains compares by path, so a selected item shows checked even if the selection
            // holds a different instance.
            setStatusForImage(item, holder, getContent().getImages().contains(item));

            // set bitmap to null for first
            holder.image.setImageBitmap(null);

            // load image asynchronously
            BitmapUtils.AsyncBitmapTask task = new BitmapUtils.AsyncBitmapTask(holder.image);
            // Each getView call starts its own decode task; the image was cleared just before so a
            // recycled cell doesn't show its previous picture meanwhile.
            task.execute(item);

            return convertView;
        }

        public void sortItems() {
            // sort images after date, newest first
            sort(new Comparator<ImageItem>() {
                @Override
                public int compare(ImageItem lhs, ImageItem rhs) {
                    // Dateless items sort before dated ones (-1 for a null left side); two dated
                    // items compare reversed, so one from Tuesday comes before one from Monday.
                    int result = 0;
                    if (lhs.getDate() == null && rhs.getDate() == null) {
                        result = 0;
                    } else if (lhs.getDate() == null) {
                        result = -1;
                    } else if (rhs.getDate() == null) {
                        result = 1;
                    } else {
                        result = rhs.getDate().compareTo(lhs.getDate());
                    }

                    return result;
                }

            });
        }
    }

    /**
     * Kept as a view's tag so getView and onItemClick reach the cell's image and check-mark views
     * without looking them up again.
     */
    public static class CellViewHolder {

        private ImageView image;
        private ImageView checked;

        public CellViewHolder(View v) {
            image = (ImageView) v.findViewById(R.id.image);
            checked = (ImageView) v.findViewById(R.id.checked);
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment; it reaches activity, handler and
     * list only through weak references.
     */
    static class AsyncImageTask extends AsyncTask<String, Integer, Void> {

        private int width; //with and height are equal
        private WeakReference<Activity> activityReference;
        private WeakReference<ImageLoaderHandler> handlerReference;
        private WeakReference<List<ImageItem>> itemReference;

        public AsyncImageTask() {
        }

        public AsyncImageTask(int optimalWidth, Activity activity, ImageLoaderHandler handler,
                              List<ImageItem> items) {
            this.width = optimalWidth;
            this.activityReference = new WeakReference<Activity>(activity);
            this.handlerReference = new WeakReference<ImageLoaderHandler>(handler);
            this.itemReference = new WeakReference<List<ImageItem>>(items);
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after a cancel; reports failure only while the handler is
            // still reachable.
            if (handlerReference != null && handlerReference.get() != null) {
                handlerReference.get().onFailedLoadingImages();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            Cursor cursor = null;

            try {
                // Queries every external image with no selection or sort order, using the content
                // resolver of the weakly held activity.
                cursor = activityReference.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    // With a null projection the column order depends on the provider, so the
                    // columns are looked up by name. The date taken is read as milliseconds for Date.
                    int path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int name = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    int latitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                    int longitude = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                    int date = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                    // Rows are visited by position, so a row skipped below does not stop the rest.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        // isNull checks keep missing coordinates and dates null rather than 0;
                        // every item gets the same square size.
                        ImageItem item = ImageItem.Builder()
                                .setUriAsString(cursor.getString(path))
                                .setName(cursor.getString(name))
                                .setLatitude(cursor.isNull(latitude) ? null : cursor.getFloat(latitude))
                                .setLongitude(cursor.isNull(longitude) ? null : cursor.getFloat(longitude))
                                .setWidth(width)
                                .setHeight(width)
                                .setDate(cursor.isNull(date) ? null : new Date(cursor.getLong(date)));

                        // verify file
                        File file = new File(item.getUriAsString());
                        // Rows whose path is not an existing, non-empty regular file are left out
                        // of the list.
                        if (!file.exists() || !file.isFile() || file.length() == 0) {
                            Log.i(TAG, "File with Uri " + item.getUriAsString() + " is not a File");
                            continue;
                        }

                        // contains compares by path, so items already present, such as a
                        // just-taken photo, are not added twice.
                        if (!itemReference.get().contains(item)) {
                            itemReference.get().add(item);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop but is swallowed here, so onPostExecute still runs
                // with whatever items were added so far.
                Log.e(TAG, "Exception getting Images: " + e.getMessage(), e);
                Crashlytics.logException(e);
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the background work returns; skipped if the handler has
            // been collected.
            if (handlerReference != null && handlerReference.get() != null) {
                handlerReference.get().onImagesLoaded();
            }
        }
    }
}
