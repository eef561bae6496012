/*
 * Pairs each in-app event with a sender and a register method. The sender builds an Intent under a
 * fixed action string, and the register method subscribes a handler through LocalBroadcastManager,
 * so these broadcasts stay inside the process. Senders and receivers share only the action
 * constants and the extra keys. A receiver gets an event only if it was registered before the
 * send. Each register method returns the new receiver, which the caller keeps and later passes to
 * unregisterReceiver to stop delivery. Some receivers unpack typed extras before calling their
 * handler; the rest hand over the raw Intent.
 */
package de.belmevan.pulsschlag.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.User;

public class BroadcastUtils {
	/**
	 * Extra keys that handlers receiving the raw Intent must use to read the badge count and the
	 * Location.
	 */
	public final static String BADGE_KEY = "badge";
	public final static String LOCATION_KEY = "location";

	/**
	 * Each action string is the only thing an IntentFilter matches on, so two events sharing a
	 * string would reach each other's receivers; every value here must stay distinct.
	 */
	public final static String UPDATE_DOCUMENT_VIEW = "updateDocumentView";
	public final static String UPDATE_DOCUMENT_AND_REFRESH_VIEW = "updateDocumentAndRefreshView";
	public final static String DISPLAY_LOCATION_FEED = "displayLocationFeed";
	public final static String DISPLAY_DOCUMENT = "displayDocument";
	public final static String DISPLAY_USER_PROFILE = "displayUserProfile";
	public final static String HANDLE_NOTIFICATION = "handle_notification";
	public final static String BADGE_UPDATE = "badgeUpdate";
	public final static String LOCATION_UPDATE = "locationUpdate";
	public final static String LOGOUT_USER = "logout_user";
	public final static String UPLOAD_UPDATE = "upload-update";

	public static BroadcastReceiver registerForUpdatingSnapshot(Context ctx, final UpdateSnapshotHandler handler) {
		final BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads the Document that updateSnapshot stored under "document"; if the extra is
				// absent, getSerializableExtra yields null and the handler receives null.
				Document document = (Document) intent.getSerializableExtra("document");

				handler.run(document);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(br, new IntentFilter(UPDATE_DOCUMENT_AND_REFRESH_VIEW));
		return br;
	}

	public static void updateSnapshot(Context ctx, Document document) {
		Intent intent = new Intent(UPDATE_DOCUMENT_AND_REFRESH_VIEW);
		// This key must match the one read in registerForUpdatingSnapshot, or the handler gets
		// null.
		intent.putExtra("document", document);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public interface UpdateSnapshotHandler {
		public void run(Document document);
	}

	public static BroadcastReceiver registerForUpdatingDocumentView(Context ctx, final DocumentImageHandler handler) {
		final BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An absent id falls back to 0, which the handler cannot tell apart from a real id
				// of 0.
				Long documentIdentifier = intent.getLongExtra("documentIdentifier", 0);
				Image image = (Image) intent.getSerializableExtra("image");

				handler.run(documentIdentifier, image);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(br, new IntentFilter(UPDATE_DOCUMENT_VIEW));
		return br;
	}

	public static void addUploadedImageToDocument(Context ctx, Document document, Image image) {
		Intent intent = new Intent(UPDATE_DOCUMENT_VIEW);
		// Only the document's id travels with the image, so receivers must match it against
		// documents they already hold.
		intent.putExtra("documentIdentifier", document.getId());
		intent.putExtra("image", image);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public interface DocumentImageHandler {
		public void run(Long documentIdentifier, Image image);
	}

	public static BroadcastReceiver registerForDisplayingLocationFeed(Context ctx, final DisplayLocationFeedHandler handler) {
		final BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run();
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(br, new IntentFilter(DISPLAY_LOCATION_FEED));
		return br;
	}

	public static void displayLocationFeed(Context ctx) {
		Intent intent = new Intent(DISPLAY_LOCATION_FEED);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public interface DisplayLocationFeedHandler {
		public void run();
	}

	public static void displayDocument(Context ctx, Document document) {
		Intent intent = new Intent(DISPLAY_DOCUMENT);
		// The receiver side passes the raw Intent on, so the handler has to read "document" itself
		// with this same key.
		intent.putExtra("document", document);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForDisplayingDocument(Context ctx, final DisplayDocumentHandler handler) {
		final BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(br, new IntentFilter(DISPLAY_DOCUMENT));
		return br;
	}

	public interface DisplayDocumentHandler {
		public void run(Intent intent);
	}

	public static void displayProfileForUser(Context ctx, User user) {
		Intent intent = new Intent(DISPLAY_USER_PROFILE);
		// The user does not travel in the Intent. CacheUtils stores it in the shared cache under
		// its simple class name plus its id, so id 42 gives the key "User42", and puts only that
		// key in the extras. The handler must fetch the user with CacheUtils.getObjectFromCache.
		intent.putExtras(CacheUtils.addObjectToCache(user.getId().longValue(), user));
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForDisplayingUserProfile(Context context,
			final DisplayUserProfileHandler handler) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(DISPLAY_USER_PROFILE));
		return receiver;
	}

	public interface DisplayUserProfileHandler {
		public void run(Intent intent);
	}

	public static void handleNotification(Context ctx, Bundle extras) {
		Intent intent = new Intent(HANDLE_NOTIFICATION);
		// All notification extras are copied unchanged, so the handler reads them with the keys
		// the notification used.
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForHandlingNotifications(Context ctx, final HandleNotificationHandler handler) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(HANDLE_NOTIFICATION));
		return receiver;
	}

	public interface HandleNotificationHandler {
		public void run(Intent intent);
	}

	public static void badgeUpdate(Context ctx, int badge) {
		Intent intent = new Intent(BADGE_UPDATE);
		// The handler reads this with getIntExtra under BADGE_KEY and has to choose its own
		// default for a missing value.
		intent.putExtra(BADGE_KEY, badge);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForBadgeUpdate(Context ctx, final UpdateBadgeHandler handler) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(BADGE_UPDATE));
		return receiver;
	}

	public interface UpdateBadgeHandler {
		public void run(Intent intent);
	}

	public static void locationUpdate(Context ctx, Location location) {
		Intent intent = new Intent(LOCATION_UPDATE);
		intent.putExtra(LOCATION_KEY, location);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForLocationUpdate(Context ctx, final LocationUpdateHandler handler) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(LOCATION_UPDATE));
		return receiver;
	}

	public interface LocationUpdateHandler {
		public void run(Intent intent);
	}

	public static void logoutUser(Context ctx) {
		// Passing null means the broadcast carries no extras at all.
		logoutUser(ctx, null);
	}

	public static void logoutUser(Context ctx, Intent failureIntent) {
		Intent intent = new Intent(LOGOUT_USER);

		// putExtras(Intent) copies only the extras of failureIntent; its action and other fields
		// are not carried into the logout broadcast.
		if (failureIntent != null)
			intent.putExtras(failureIntent);

		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static BroadcastReceiver registerForLogoutUser(Context ctx, final LogoutUserHandler handler) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handler.run(intent);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(LOGOUT_USER));
		return receiver;
	}

	public interface LogoutUserHandler {
		public void run(Intent intent);
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		// The null check lets teardown code call this even when registration never happened.
		if (receiver != null)
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static BroadcastReceiver registerForUploadUpdate(Context ctx, final UploadUpdateHandler handler) {
		final BroadcastReceiver br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing state reads as 0 and a missing portalUrl as null; the keys must match
				// those written in uploadUpdate.
				int state = intent.getIntExtra("state", 0);
				String portalUrl = intent.getStringExtra("portalUrl");
				handler.run(state, portalUrl);
			}
		};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(br, new IntentFilter(UPLOAD_UPDATE));
		return br;
	}

	public static void uploadUpdate(Context ctx, int state, String portalUrl) {
		Intent intent = new Intent(UPLOAD_UPDATE);
		intent.putExtra("state", state);
		intent.putExtra("portalUrl", portalUrl);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public interface UploadUpdateHandler {
		public void run(final int state, final String portalUrl);
	}

	public interface Callback {
		public void callback(Intent intent);
	}
}
