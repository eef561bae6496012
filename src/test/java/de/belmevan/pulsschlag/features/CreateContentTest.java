package de.belmevan.pulsschlag.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import backend.Backend;
import de.belmevan.pulsschlag.FeatureTest;
import de.belmevan.pulsschlag.Host;
import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.gui.activities.ContentActivity;
import de.belmevan.pulsschlag.gui.activities.MainActivity;
import de.belmevan.pulsschlag.gui.components.TagCompleteTextView;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.gui.fragments.content.CreateContentFragment;
import de.belmevan.pulsschlag.gui.fragments.content.ImageItem;
import de.belmevan.pulsschlag.service.UploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateContentTest extends FeatureTest {

    /**
     * The device's photo library: rows as MediaStore's images table returns them (path at 1, name 3, lat 11, long 12, date 13),
     * or with the columns in reverse order, as another device's provider may return them.
     */
    public static class Media extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();
        static final String[] COLUMNS = {"_id", "_data", "_size", "_display_name", "mime_type", "title", "date_added",
                "date_modified", "description", "picasa_id", "isprivate", "latitude", "longitude", "datetaken"};
        static boolean reversed;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(order(COLUMNS));
            for (Object[] row : rows) cursor.addRow(order(row));
            return cursor;
        }
        private static <T> T[] order(T[] values) {
            T[] copy = values.clone();
            if (reversed) Collections.reverse(Arrays.asList(copy));
            return copy;
        }
        /** The media scanner: files handed over (as a camera's output) get a row and a content URI. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            File file = new File(arg);
            add(file, null, null, file.lastModified());
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size()));
            return out;
        }

        static void add(File file, Double lat, Double lng, long date) {
            rows.add(new Object[]{rows.size() + 1, file.getAbsolutePath(), file.length(), file.getName(), "image/jpeg", file.getName(),
                    date / 1000, date / 1000, null, null, 0, lat, lng, date});
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's geocoding service. */
    @Implements(Geocoder.class)
    public static class Geo {
        static List<Address> addresses = List.of();

        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) { return addresses; }
    }

    @Before
    public void photoLibrary() {
        Media.rows.clear();
        Media.reversed = false;
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Puts a JPEG on the device and its row into the photo library. */
    private static File photo(String name, Double lat, Double lng, long date) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Media.add(file, lat, lng, date);
        return file;
    }

    /** Logs in as Anna and opens the create screen from the menu. */
    private ContentActivity openCreate() {
        MainActivity main = loginAsAnna();
        click(main.findViewById(R.id.menu_button_createcontent));
        return host.top(ContentActivity.class);
    }

    /** Lets the main thread's clock run on, so that delayed steps (the upload bar's 500 ms) happen. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static Fragment shown(ContentActivity activity) {
        Host.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fullscreen_frame);
    }

    private static View view(ContentActivity activity, int id) {
        return shown(activity).getView().findViewById(id);
    }

    /** Whether a list below the view holds a post with this title. */
    private static boolean showsPost(View view, String title) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof Document && title.equals(((Document) item).getTitle())) return true;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsPost(((ViewGroup) view).getChildAt(i), title)) return true;
            }
        }
        return false;
    }

    /** On the tags screen: types the start of a tag, taps the backend's suggestion and submits. */
    private static void addTag(ContentActivity activity, String typed) {
        click(view(activity, R.id.tags));
        ((EditText) view(activity, R.id.input)).append(typed);
        AdapterView<?> list = (AdapterView<?>) view(activity, R.id.list);
        Host.waitFor(() -> list.getCount() == 1 && list.getItemAtPosition(0) instanceof Tag
                && ((Tag) list.getItemAtPosition(0)).getName() != null);
        tapItem(list, 0);
        click(view(activity, R.id.submit));
        assertTrue(shown(activity) instanceof CreateContentFragment);
    }

    /** On the create screen: title, text, a second tag and the category "Sport". */
    private static void fill(ContentActivity activity, String title) {
        ((EditText) view(activity, R.id.title)).setText(title);
        ((EditText) view(activity, R.id.text)).setText("Alle waren da.");
        addTag(activity, "Konz");
        click(view(activity, R.id.category));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.waitFor(() -> dialog.getListView().getCount() == 4);
        tapItem(dialog.getListView(), 1);
        assertEquals("Sport", ((TextView) view(activity, R.id.category)).getText().toString());
    }

    /** Submits and waits until the app is back on the main screen. */
    private Backend.Document submit(ContentActivity activity) {
        int before = backend.documents.size();
        click(view(activity, R.id.submit));
        Host.waitFor(() -> { later(); host.settle(); return host.top() instanceof MainActivity; });
        assertEquals(before + 1, backend.documents.size());
        return new ArrayList<>(backend.documents.values()).get(before);
    }

    private static void tapItem(AdapterView<?> list, int position) {
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        if (child == null) child = list.getAdapter().getView(position, null, list);
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    @Test
    public void publishPostWithPhotoTagsCategoryAndPlace() throws Exception {
        Media.reversed = true;
        photo("old.jpg", null, null, 1000L);
        photo("hauptplatz.jpg", 47.0712, 15.4384, 2000L);
        ContentActivity activity = openCreate();
        AdapterView<?> grid = (AdapterView<?>) view(activity, R.id.grid);
        Host.waitFor(() -> grid.getCount() == 2);
        assertEquals("hauptplatz.jpg", ((ImageItem) grid.getItemAtPosition(0)).getName());
        tapItem(grid, 0);
        assertEquals("1 ausgewählt", ((TextView) view(activity, R.id.header_title)).getText().toString());
        click(view(activity, R.id.action));
        assertEquals("1 Foto", ((TextView) view(activity, R.id.image_scroller_title)).getText().toString());
        fill(activity, "Fest am Hauptplatz");
        assertEquals("[Leserbeitrag, Konzert]", ((TagCompleteTextView) view(activity, R.id.tags)).getObjects().stream()
                .map(tag -> ((Tag) tag).getName()).collect(Collectors.toList()).toString());

        // The place: POIs near the photo's geotag.
        click(view(activity, R.id.select_position));
        AdapterView<?> pois = (AdapterView<?>) view(activity, R.id.list);
        Host.waitFor(() -> pois.getCount() == 3);
        assertEquals("Hauptplatz", ((Poi) pois.getItemAtPosition(0)).getName());
        tapItem(pois, 0);
        assertEquals("Hauptplatz", ((TextView) view(activity, R.id.select_position_text)).getText().toString());

        Backend.Document d = submit(activity);
        assertEquals("Fest am Hauptplatz", d.title);
        assertEquals("Alle waren da.", d.text);
        assertEquals(List.of("leserbeitrag", "konzert"), d.tags);
        assertEquals(Long.valueOf(2), d.categoryId);
        assertEquals(Long.valueOf(1), d.poiId);
        assertEquals(1, d.imageIds.size());
        assertEquals(new File(Media.rows.get(1)[1].toString()).length(), backend.images.get(d.imageIds.get(0)).data.length);
        assertEquals(1, d.authorId);
        Host.waitFor(() -> { later(); return showsPost(host.top().getWindow().getDecorView(), "Fest am Hauptplatz"); });
    }

    @Test
    public void missingFieldsFailedUploadAndShortTagAreReported() {
        ContentActivity activity = openCreate();
        Host.waitFor(() -> ((AdapterView<?>) view(activity, R.id.grid)).getCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
        click(view(activity, R.id.skip));
        click(view(activity, R.id.submit));
        assertEquals("Bitte fülle alle markierten Felder aus.", ShadowToast.getTextOfLatestToast());
        int error = activity.getResources().getColor(R.color.errorcolor);
        assertEquals(error, ((ColorDrawable) view(activity, R.id.title).getBackground()).getColor());
        assertEquals(error, ((ColorDrawable) view(activity, R.id.category).getBackground()).getColor());

        // A tag of two letters is refused on the tags screen.
        click(view(activity, R.id.tags));
        EditText input = (EditText) view(activity, R.id.input);
        input.append("ab");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ein Schlagwort braucht mindestens 3 Zeichen"));
        click(view(activity, R.id.back));

        // The backend refuses the post (its category is gone meanwhile): the user stays on the screen.
        fill(activity, "Ohne Kategorie");
        backend.categories.remove(2L);
        int before = backend.documents.size();
        click(view(activity, R.id.submit));
        Host.waitFor(() -> Host.texts(activity.getWindow().getDecorView()).contains("Hochladen fehlgeschlagen"));
        later();
        assertEquals(before, backend.documents.size());
        assertTrue(host.top() instanceof ContentActivity);
        // Submit tries again.
        click(view(activity, R.id.submit));
        Host.waitFor(() -> Host.texts(activity.getWindow().getDecorView()).contains("Hochladen fehlgeschlagen"));
        later();
        assertEquals(before, backend.documents.size());
        click(view(activity, R.id.back));
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
    }

    // An expired session that cannot be renewed (the password was changed meanwhile) fails the upload instead of hanging it
    @Test
    public void uploadFailsWhenTheSessionCannotBeRenewed() {
        ContentActivity activity = openCreate();
        click(view(activity, R.id.skip));
        fill(activity, "Nach Ablauf");
        backend.sessions.values().forEach(s -> s.expires = 0);
        backend.users.get(1L).password = "anders123";
        click(view(activity, R.id.submit));
        Host.waitFor(() -> Host.texts(activity.getWindow().getDecorView()).contains("Hochladen fehlgeschlagen"));
    }

    @Test
    public void pickerRefusesThe13thPhotoAndNeedsACameraApp() throws Exception {
        for (int i = 0; i < 13; i++) photo("p" + i + ".jpg", null, null, 1000L * i);
        ContentActivity activity = openCreate();
        AdapterView<?> grid = (AdapterView<?>) view(activity, R.id.grid);
        Host.waitFor(() -> grid.getCount() == 13);
        for (int i = 0; i < 13; i++) tapItem(grid, i);
        assertEquals("12 ausgewählt", ((TextView) view(activity, R.id.header_title)).getText().toString());
        assertEquals("Du kannst höchstens 12 Fotos auswählen.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        click(view(activity, R.id.photo));
        assertEquals("Es ist ein Fehler aufgetreten.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A photo taken at the cap is listed but not selected.
        takePhoto(activity);
        Host.waitFor(() -> grid.getCount() == 14);
        assertEquals("12 ausgewählt", ((TextView) view(activity, R.id.header_title)).getText().toString());
    }

    @Test
    public void takePhotoWithTheCamera() throws Exception {
        ContentActivity activity = openCreate();
        File file = takePhoto(activity);

        AdapterView<?> grid = (AdapterView<?>) view(activity, R.id.grid);
        Host.waitFor(() -> grid.getCount() == 1);
        assertEquals(file.getName(), ((ImageItem) grid.getItemAtPosition(0)).getName());
        assertEquals("1 ausgewählt", ((TextView) view(activity, R.id.header_title)).getText().toString());
        click(view(activity, R.id.action));
        assertEquals("1 Foto", ((TextView) view(activity, R.id.image_scroller_title)).getText().toString());
    }

    /** Taps the camera button of the picker, with a camera app on the device; returns the photo taken. */
    private static File takePhoto(ContentActivity activity) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(view(activity, R.id.photo));

        // The camera app writes the photo where the app asked and answers OK; the app comes back to the front.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Media.rows.get((int) ContentUris.parseId(output) - 1)[1].toString());
        assertTrue(file.getName().matches("JPEG_\\d{8}_\\d{6}\\.jpg"));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        Host.idle();
        return file;
    }

    @Test
    @Config(shadows = Geo.class)
    public void createPlaceAtTheDevicePosition() {
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare("Untere Donaulände");
        address.setPostalCode("4010");
        address.setLocality("Linz");
        address.setCountryCode("AT");
        Geo.addresses = List.of(address);
        ContentActivity activity = openCreate();
        click(view(activity, R.id.skip));
        click(view(activity, R.id.select_position));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.3047);
        here.setLongitude(14.2913);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Host.idle();
        ((EditText) view(activity, R.id.search)).setText("Brucknerhaus");
        AdapterView<?> list = (AdapterView<?>) view(activity, R.id.list);
        Host.waitFor(() -> list.getCount() == 2);
        View create = list.getAdapter().getView(0, null, list);
        assertEquals(List.of("„Brucknerhaus“ als neuen Ort anlegen", "Untere Donaulände, 4010 Linz"), Host.texts(create));
        tapItem(list, 0);
        Host.waitFor(() -> shown(activity) instanceof CreateContentFragment);
        assertEquals("Brucknerhaus", ((TextView) view(activity, R.id.select_position_text)).getText().toString());
        Backend.Poi poi = new ArrayList<>(backend.pois.values()).get(backend.pois.size() - 1);
        assertEquals("Brucknerhaus", poi.name);
        assertEquals("Linz", poi.city);
        assertEquals("AT", poi.countryCode);
        assertEquals(48.3047, poi.lat, 1e-6);
    }

    @Test
    public void withoutAnyPositionNoPlaceIsOffered() {
        ContentActivity activity = openCreate();
        click(view(activity, R.id.skip));
        click(view(activity, R.id.select_position));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Keine Orte in der Nähe gefunden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishOnTheFacebookTimeline() {
        ContentActivity activity = openCreate();
        Preferences.general().setConnectedWithFacebook(true);
        Preferences.general().setPublishOnFacebookTimeline(true);
        click(view(activity, R.id.skip));
        fill(activity, "Auch auf Facebook");
        Backend.Document d = submit(activity);
        String posted = ShadowLog.getLogsForTag("Request").stream().map(l -> l.msg).filter(m -> m.startsWith("Posted")).findFirst().orElse("");
        assertEquals("Posted to the timeline of Max Mustermann: message=Anna Huber hat einen neuen Beitrag bei "
                + activity.getString(R.string.app_name) + " veröffentlicht., link=" + backend.baseUrl + "/beitrag/" + d.id, posted);
    }

    @Test
    public void uploadServiceUploadsInTheBackground() throws Exception {
        loginAsAnna();
        Context context = RuntimeEnvironment.getApplication();
        File file = photo("service.jpg", null, null, 1000L);
        Content content = Content.Builder(context.getResources()).setTitle("Im Hintergrund").setText("Hochgeladen vom Dienst.")
                .setCategory(new ObjectMapper().readValue("{\"id\":3,\"name\":\"Kultur\"}", Category.class));
        content.getTags().add(Tag.Builder().setName("Natur").setNormalized("natur"));
        content.getImages().add(ImageItem.Builder().setUriAsString(file.getAbsolutePath()));
        int[] state = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { state[0] = intent.getIntExtra("state", 0); }
        }, new IntentFilter("upload-update"));

        Intent intent = new Intent(context, UploadService.class).putExtra("content", content);
        // as Android runs it: onHandleIntent on the service's worker thread, destroyed once it stops itself
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
        Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        Host.waitFor(() -> state[0] != 0);
        assertEquals(UploadService.SUCCESS, state[0]);
        Backend.Document d = new ArrayList<>(backend.documents.values()).get(backend.documents.size() - 1);
        assertEquals("Im Hintergrund", d.title);
        assertEquals(List.of("leserbeitrag", "natur"), d.tags);
        assertEquals(Long.valueOf(3), d.categoryId);
        assertEquals(file.length(), backend.images.get(d.imageIds.get(0)).data.length);
    }
}
