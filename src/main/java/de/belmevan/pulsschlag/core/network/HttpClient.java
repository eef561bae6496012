/*
 * Wraps an asynchronous HTTP client as one shared instance for a JSON REST backend. Each public
 * method builds a RequestParams, sends it through the private get, post or delete helpers, which
 * prefix the configured base URL, and passes the parsed reply to the caller's ResponseHandler.
 * initialize must be called with a Context before shared is first used, and that application
 * context is later used for terms checks, Facebook session restore and logout broadcasts. Every
 * failure goes through handleFailure: on a 403 whose body says the token expired or authentication
 * is required, it logs in again or fetches a new upload token, then replays the original call
 * through a RetryHandler that holds the same arguments.
 */
package de.belmevan.pulsschlag.core.network;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

import de.belmevan.pulsschlag.addon.terms.Terms;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Comment;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Notification;
import de.belmevan.pulsschlag.core.domain.Poi;
import de.belmevan.pulsschlag.core.domain.Realm;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.exception.ApiException;
import de.belmevan.pulsschlag.core.types.NotificationReadType;
import de.belmevan.pulsschlag.core.types.SortType;
import de.belmevan.pulsschlag.core.types.TokenType;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.JsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;

public class HttpClient extends AsyncHttpClient {

	private static final String TAG = HttpClient.class.getSimpleName();
	/**
	 * Passed to setTimeout in the constructor, in milliseconds as the library's setter takes it,
	 * so requests give up after 20 seconds.
	 */
	private static final int DEFAULT_TIMEOUT = 20000;
	/**
	 * Created lazily by shared and then reused; nothing in this class clears it once it is set.
	 */
	private static HttpClient instance = null;
	/**
	 * Set by initialize. The constructor and shared refuse to run while it is null, and it is
	 * later passed to Terms, the Facebook Session and BroadcastUtils whenever those are reached.
	 */
	private static Context ctx = null;

	// Private Constructor for Singleton
	private HttpClient() {
		// Second check behind the one in shared; the private constructor is only reached through
		// shared, so it cannot be built without a context.
		if (ctx == null) {
			throw new IllegalStateException(
					"Cant init Instance without Context -> Call initialize first");
		}
		
		setTimeout(DEFAULT_TIMEOUT);
		
		// Installs the default SSL socket factory. A failure here is only logged and sent to
		// Crashlytics, so construction still succeeds.
		try {
            setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
		} 
		catch (Exception e) {
			Log.e(TAG, "Exception installing SSLSocketFactory: " + e.getMessage(), e);
			Crashlytics.logException(e);
		}
	}

	/**
	 * Keeps the application context rather than the one passed in, so a short-lived context is not
	 * held by the static field. Must run before shared. Later calls replace the context, and since
	 * ctx is read at each use, an instance that already exists picks up the new value.
	 */
	public static void initialize(Context ctx) {
		HttpClient.ctx = ctx.getApplicationContext();
	}

	// Lazy Initialization Singleton
	public synchronized static HttpClient shared() {
		// A missing context throws IllegalArgumentException here, while the same condition in the
		// constructor throws IllegalStateException.
		if(ctx == null) {
			throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
		}
		// The method is synchronized on the class, so the null check and the creation happen
		// together and concurrent first calls cannot build two clients.
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}
	
	/**
	 * Passes true so requests that are already running are interrupted as well as queued ones.
	 */
	public void cancelAllRequests() {
		super.cancelAllRequests(true);
	}

	// Login

	public void login(final String email, final String password,
			final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();
		params.addParameter("email", email);
		// The password is sent Base64-encoded from its default-charset bytes. On success, the
		// password as given is what gets stored in Preferences, so reauthenticate can send it
		// again later.
		params.addParameter("password", BaseEncoding.base64().encode(password.getBytes()));
		
		// confirm_tos is added only when the API definition asks for a terms update. Its value is
		// whether the user accepted the terms locally.
		if(Definitions.api().isNeedTermsUpdate()) {
			params.addParameter("confirm_tos", Terms.getInstance(ctx).isTermsAccepted());
		}
		
		get("/rt-env/rs-auth.json", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject responseObject) {
				// The JSON success flag decides the outcome, not the HTTP status. A 2xx reply with
				// success false becomes an ApiException built from error and error_code, which
				// default to an empty string and 0.
				if(validateLogin(responseObject)) {
					// The token defaults to null when it is absent. Credentials and token are
					// stored before the user is fetched, so they stay stored even if that fetch
					// fails.
					String token = JsonUtils.getValue(responseObject, "token", null);
					Preferences.general().loginWithEmailAndPassword(email,
							password, token);
										
					// Success reaches the caller only after the current user has been loaded and
					// saved with Preferences.setMe. A failure of that fetch fails the whole login.
					getDetailsForLoggedInUser(new ResponseHandler<Void>() {
						
						@Override
						public void onSuccess(Void response) {
							responseHandler.onSuccess(null);
						}
						
						@Override
						public void onFailure(Throwable throwable) {
							responseHandler.onFailure(throwable);
						}
					});
				}
				else {
					int errorCode = JsonUtils.getValue(responseObject, "error_code", 0);
					String error = JsonUtils.getValue(responseObject, "error", "");
					
					// The ApiException carries the error_code from the body. When this login runs
					// from reauthenticate, handleReauthenticateThrowable inspects that code.
					responseHandler.onFailure(new ApiException(error, errorCode));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				// Transport and HTTP failures go straight to the caller without handleFailure, so
				// a failing login never starts another login.
				responseHandler.onFailure(throwable);
			}
		});
	}
	
	
	// Facebook Login

		public void registerWithFacebook(Realm realm, String gender,
				final ResponseHandler<Void> responseHandler) {
			// Needs an open Facebook Session, whose access token is sent in place of credentials.
			// Without one, no request is made and the handler fails at once with
			// API_FB_SESSION_NOT_OPEN.
			final Session session = Session.getActiveSession();

			if (session != null && session.isOpened()) {
				RequestParams params = RequestParams.Builder();
				params.addParameter("fbtoken", session.getAccessToken());
				params.addParameter("gender", gender);
				// Both realm and its id must be non-null, because the id is turned into a string
				// here.
				params.addParameter("realm", realm.getId().toString());
				
				if(Definitions.api().isNeedTermsUpdate()) {
					params.addParameter("confirm_tos", Terms.getInstance(ctx).isTermsAccepted());
				}
				
				// Registration is a POST, while loginWithFacebook uses a GET. Both share the same
				// success path: check the success flag, store the token as a Facebook login, then
				// load the current user.
				post("/rt-env/rs-registerfb.json", params,
						new JsonResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject responseObject) {
								Log.v(TAG, "response received");
								if(validateLogin(responseObject)) {
									String token = JsonUtils.getValue(responseObject, "token", null);
									// Stores the token as a Facebook login. handleFailure asks
									// Preferences whether the login was Facebook-based to choose
									// between the two re-login paths.
									Preferences.general().loginWithFacebook(token);
									
									getDetailsForLoggedInUser(new ResponseHandler<Void>() {
										
										@Override
										public void onSuccess(Void response) {
											responseHandler.onSuccess(null);
										}
										
										@Override
										public void onFailure(Throwable throwable) {
											responseHandler.onFailure(throwable);
										}
									});
								}
								else {
									int errorCode = JsonUtils.getValue(responseObject, "error_code", 0);
									String error = JsonUtils.getValue(responseObject, "error", "");
									responseHandler.onFailure(new ApiException(error, errorCode));
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseBody,
									Throwable throwable) {
								Log.v(TAG, "Failure, " + responseBody);
								// As with email login, failures bypass handleFailure and go to the
								// caller unchanged.
								responseHandler.onFailure(throwable);
							}
						});
			} else {
				responseHandler.onFailure(new ApiException("No Facebook Session open", Defaults.API_FB_SESSION_NOT_OPEN));
			}
		}
		
		/**
		 * Same flow as registerWithFacebook without gender and realm. reauthenticateWithFacebook
		 * also calls it, so a rejected reply is delivered as an ApiException whose code can be
		 * inspected there.
		 */
		public void loginWithFacebook(final ResponseHandler<Void> responseHandler) {
			final Session session = Session.getActiveSession();

			if (session != null && session.isOpened()) {
				RequestParams params = RequestParams.Builder();
				params.addParameter("fbtoken", session.getAccessToken());
				
				if(Definitions.api().isNeedTermsUpdate()) {
					params.addParameter("confirm_tos", Terms.getInstance(ctx).isTermsAccepted());
				}
				
				get("/rt-env/rs-authfb.json", params,
						new JsonResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject responseObject) {
								Log.v(TAG, "response received");
								if(validateLogin(responseObject)) {
									String token = JsonUtils.getValue(responseObject, "token", null);
									Preferences.general().loginWithFacebook(token);
									
									getDetailsForLoggedInUser(new ResponseHandler<Void>() {
										
										@Override
										public void onSuccess(Void response) {
											responseHandler.onSuccess(null);
										}
										
										@Override
										public void onFailure(Throwable throwable) {
											responseHandler.onFailure(throwable);
										}
									});
								}
								else {
									int errorCode = JsonUtils.getValue(responseObject, "error_code", 0);
									String error = JsonUtils.getValue(responseObject, "error", "");
									responseHandler.onFailure(new ApiException(error, errorCode));
								}
							}
							

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseBody,
									Throwable throwable) {
								Log.v(TAG, "Failure, " + responseBody);
								responseHandler.onFailure(throwable);
							}
						});
			} else {
				responseHandler.onFailure(new ApiException("No Facebook Session open", Defaults.API_FB_SESSION_NOT_OPEN));
			}
		}

	/**
	 * Fetches the current user and saves it with Preferences.setMe. The caller only learns success
	 * or failure, not the user itself.
	 */
	public void getDetailsForLoggedInUser(
			final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();

		get("/rt-me.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				User loggedInUser = JsonUtils.parse(responseBody, User.class);
				// Saved before the handler is called, so the handler can already read the user
				// from Preferences.
				Preferences.setMe(loggedInUser);

				responseHandler.onSuccess(null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				// A 403 with an expired-token body leads to a re-login and then to this method
				// running again with the same handler. Any other failure reaches the handler once.
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						// After a re-login this method runs twice: once inside login's own success
						// path, and once more here as the replay.
						getDetailsForLoggedInUser(responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	// Register Device
	public void registerDeviceToken() {
		// Sends the stored device token together with the five current notification switches from
		// Preferences, so the whole set is sent on every call.
		RequestParams params = RequestParams.Builder();
		params.addParameter("device_token", Preferences.general().getDeviceToken());
		params.addParameter("device_type", "android");
		params.addParameter("app_id", Definitions.api().getAppName());
		params.addParameter("notification_like_document", Preferences.general().isNotificationsForLikesOnPosts());
		params.addParameter("notification_like_image", Preferences.general().isNotificationsForLikesOnImages());
		params.addParameter("notification_comment", Preferences.general().isNotificationsForComments());
		params.addParameter("notification_follow", Preferences.general().isNotificationsForFollower());
		params.addParameter("notification_lottery", Preferences.general().isNotificationsForLottery());
		
		Log.v(TAG, "Register Device Token: " + params.toString());
		
		post("/rt-me/rs-device.json", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				Log.v(TAG, "Successfully registered Device");
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				Log.e(TAG, "Failure registering Device");
				// No result is reported to any caller. A failure that is not about authentication
				// ends after logging, while an expired token still leads to a re-login and a
				// second registration.
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {
					
					@Override
					public void onRetry() {
						registerDeviceToken();
					}
					
					@Override
					public void onFailure(Throwable throwable) {
						
					}
				});
			}
		});
	}
	
	/**
	 * responseHandler may be null; both outcomes check for that before calling it.
	 */
	public void deleteDeviceToken(final ResponseHandler<Void> responseHandler) {
		RequestParams params = RequestParams.Builder();
		params.addParameter("device_token", Preferences.general().getDeviceToken());
		
		// The device token goes into the query string, because the private delete helper appends
		// params to the URL.
		delete("/rt-me/rs-device.json", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				Log.v(TAG, "Successfully deleted Device");
				
				if(responseHandler != null) {
					responseHandler.onSuccess(null);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {
					
					@Override
					public void onRetry() {
						deleteDeviceToken(responseHandler);
					}
					
					@Override
					public void onFailure(Throwable throwable) {
						if(responseHandler != null) {
							responseHandler.onFailure(null);
						}
					}
				});
			}
		});
	}
	
	// Feed

	public void getFeed(final int offset, final int limit,
			final ResponseHandler<java.util.List<Document>> responseHandler) {
		// Filters are chained onto the builder, and serialize is called last, as in every filtered
		// request in this class.
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit).serialize();

		get("/rt-me/rs-feed.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				// The body is parsed as a JSON array of Document, and the resulting list goes to
				// the handler.
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						// The retry sends the original offset and limit again, so the same page is
						// fetched after a re-login.
						getFeed(offset, limit, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	/**
	 * Uses the general document listing narrowed by a tag filter, whereas getFeed reads the /rt-me
	 * feed resource.
	 */
	public void getFeedForTag(final int offset, final int limit, final Tag tag,
			final ResponseHandler<java.util.List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.addTagFilter(tag)
				.serialize();

		get("/rt-documents.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getFeedForTag(offset, limit, tag, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	/**
	 * The user's id is part of the path, so user and its id must be set. Paging goes into the
	 * query.
	 */
	public void getFeedForUser(final int offset, final int limit, final User user,
			final ResponseHandler<java.util.List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		get("/rt-user/rs-documents/ri-" + user.getId() + ".json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getFeedForUser(offset, limit, user, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	/**
	 * Same paging as getFeedForUser but under /rt-me, so no user id is needed.
	 */
	public void getFeedForLoggedInUser(final int offset, final int limit,
			final ResponseHandler<java.util.List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();

		get("/rt-me/rs-documents.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getFeedForLoggedInUser(offset, limit, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
					});
			}
		});
	}

	/**
	 * Adds a realm filter and a sort order to the shared document listing. The retry keeps
	 * sortType, so a replay asks for the same ordering.
	 */
	public void getLocationFeed(final int offset, final int limit, final Realm realm,
			final SortType sortType, final ResponseHandler<java.util.List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.addRealmFilter(realm)
				.addSorting(sortType)
				.serialize();

		get("/rt-documents.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getLocationFeed(offset, limit, realm, sortType, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	/**
	 * Lottery entries are parsed as Document objects, the same type the feeds use, and are
	 * filtered by realm.
	 */
	public void getLotteryFeed(final int offset, final int limit, final Realm realm, final ResponseHandler<java.util.List<Document>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.addRealmFilter(realm)
				.serialize();

		get("/rt-me/rs-lotteries.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Document.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getLotteryFeed(offset, limit, realm, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}


	// Document Detail
	public RequestHandle getDetailsForDocument(final Document document,
			final ResponseHandler<Void> responseHandler) {
		// Fills the given Document in place. It returns the handle of the first request only, so
		// cancelling that handle does not stop the follow-up image requests for a snapshot.
		RequestParams params = RequestParams.Builder();

		RequestHandle handle = get("/rt-document/ri-" + document.getId() + ".json", params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseBody) {
						// The response is applied to the passed-in document instead of being
						// parsed into a new object; the handler always receives null.
						JsonUtils.updateObject(document, responseBody);

						// For a snapshot, two more requests run one after the other: image
						// details, then the first four likers (offset 0, limit 4) as a preview.
						// updateSnapshot runs and the handler succeeds only after both. A failure
						// in either step fails the whole call.
						if (document.isSnapshot()) {
							getDetailsForImage(document.getSnapshotImage(),
									new ResponseHandler<Void>() {

										@Override
										public void onSuccess(Void response) {
											getLikesForImage(document.getSnapshotImage(), 0, 4, new ResponseHandler<List<User>>() {

												@Override
												public void onSuccess(List<User> response) {
													document.getSnapshotImage().setPreviewForLikes(response);
													document.updateSnapshot();
													responseHandler.onSuccess(null);
												}

												@Override
												public void onFailure(Throwable throwable) {
													responseHandler.onFailure(throwable);
												}
												
											});
										}

										@Override
										public void onFailure(Throwable throwable) {
											responseHandler.onFailure(throwable);
										}
									});
						} else {
							responseHandler.onSuccess(null);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable throwable) {
						handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

							@Override
							public void onRetry() {
								// A retry restarts the whole chain, including the snapshot steps.
								getDetailsForDocument(document, responseHandler);
							}

							@Override
							public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
							
						});
					}
				});
		return handle;
	}
	
	/**
	 * Pages through the document's images, parsed from a JSON array into new Image objects.
	 */
	public void getImagesForDocument(final Document document, final int offset, final int limit, final ResponseHandler<List<Image>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();
		
		String url = "/rt-document/rs-images/ri-" + document.getId() + ".json";
		
		get(url, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Image.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getImagesForDocument(document, offset, limit, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	// Image Details
	public void getDetailsForImage(final Image image, final ResponseHandler<Void> responseHandler) {
		// Updates the given image in place. responseHandler may be null, so this can be called
		// only to refresh the object.
		RequestParams params = RequestParams.Builder();
		
		get("/rt-image/ri-" + image.getId() + ".json", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				JsonUtils.updateObject(image, responseBody);
				
				if(responseHandler != null) {
					responseHandler.onSuccess(null);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {
					
					@Override
					public void onRetry() {
						getDetailsForImage(image, responseHandler);
					}
					
					@Override
					public void onFailure(Throwable throwable) {
						if(responseHandler != null) {
							responseHandler.onFailure(throwable);
						}
					}
				});
			}
		});
	}

	// User
	public void getDetailsForUser(final User user,
			final ResponseHandler<Void> responseHandler) {
		// The user is updated in place from the response. Unlike getDetailsForImage, the handler
		// must not be null.
		RequestParams params = RequestParams.Builder();

		get("/rt-user/ri-" + user.getId() + ".json", params,
				new TextHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseBody) {
						JsonUtils.updateObject(user, responseBody);

						responseHandler.onSuccess(null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable throwable) {
						handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

							@Override
							public void onRetry() {
								getDetailsForUser(user, responseHandler);
							}

							@Override
							public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
							
						});
					}
				});
	}
	
	/**
	 * Pages the users under the user's rs-follower resource. getFollowsForUser below is the same
	 * except that it uses rs-followed.
	 */
	public void getFollowerForUser(final User user, final int offset, final int limit, final ResponseHandler<List<User>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();
		
		get("/rt-user/rs-follower/ri-" + user.getId() + ".json", params,
				new TextHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseBody) {
						responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, User.class));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable throwable) {
						handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

							@Override
							public void onRetry() {
								getFollowerForUser(user, offset, limit, responseHandler);
							}

							@Override
							public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
							
						});
					}
				});
	}
	
	public void getFollowsForUser(final User user, final int offset, final int limit, final ResponseHandler<List<User>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();
		
		get("/rt-user/rs-followed/ri-" + user.getId() + ".json", params,
				new TextHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseBody) {
						responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, User.class));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable throwable) {
						handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

							@Override
							public void onRetry() {
								getFollowsForUser(user, offset, limit, responseHandler);
							}

							@Override
							public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
							
						});
					}
				});
	}


	// Tags
	public RequestHandle getTagsByQuery(final String name,
			final ResponseHandler<List<Tag>> responseHandler) {
		// The handle is returned so a pending query can be cancelled. A retry after a re-login
		// sends a new request whose handle the caller never receives.
		RequestParams params = RequestParams.Builder().addQueryFilter(name)
				.serialize();

		RequestHandle handle = get("/rt-tags.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Tag.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getTagsByQuery(name, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
		return handle;
	}

	// Realm
	public void getRealmForLocation(final double lat, final double lng,
			final ResponseHandler<Realm> responseHandler) {
		// Queries the realm listing by location and keeps only the first entry. An empty list
		// still counts as success and passes null, so callers must handle a null realm.
		RequestParams params = RequestParams.Builder()
				.addLocationFilter(lat, lng).serialize();

		get("/rt-realms.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				List<Realm> realms = JsonUtils.parseAsList(responseBody, Realm.class);

				if (!realms.isEmpty()) {
					responseHandler.onSuccess(realms.get(0));
				} else {
					responseHandler.onSuccess(null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getRealmForLocation(lat, lng, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	/**
	 * Unlike getRealmForLocation, returns the whole requested page of realms for the point.
	 */
	public void getRealmsForLocation(final double lat, final double lng,
			final int offset, final int limit,
			final ResponseHandler<List<Realm>> responseHandler) {
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.addLocationFilter(lat, lng)
				.serialize();

		get("/rt-realms.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Realm.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getRealmsForLocation(lat, lng, offset, limit, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}

	/**
	 * Text search over the same realm resource. As with getTagsByQuery, only the first request's
	 * handle is returned.
	 */
	public RequestHandle getRealmsByQuery(final String query,
			final ResponseHandler<List<Realm>> responseHandler) {
		RequestParams params = RequestParams.Builder().addQueryFilter(query)
				.serialize();

		RequestHandle handle = get("/rt-realms.json", params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseBody) {
						Log.v(TAG, "Realms: " + responseBody);
						responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Realm.class));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable throwable) {
						handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

							@Override
							public void onRetry() {
								getRealmsByQuery(query, responseHandler);
							}

							@Override
							public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
							
						});
					}
				});
		return handle;
	}

	// POIs

	public void getPoisForLocation(double lat, double lng, double distance,
			int limit, final ResponseHandler<List<Poi>> responseHandler) {
		// Always starts at offset 0. The distance and location filters narrow the results.
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(0, limit).addDistanceFilter(distance)
				.addLocationFilter(lat, lng).serialize();

		get("/rt-pois.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Poi.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getPoisForLocation(lat, lng, distance, limit, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}

	public void createPoi(final String name, final String street, final String zipCode, final String city,
			final String countryCode, final Location location, final ResponseHandler<Poi> responseHandler) {
		// Null street and zipcode become empty strings, so those parameters are always sent.
		// location must be non-null, because lat and lng are read from it.
		RequestParams params = RequestParams.Builder().addParameter("name", name)
				.addParameter("street", Strings.nullToEmpty(street))
				.addParameter("zipcode", Strings.nullToEmpty(zipCode))
				.addParameter("city", city)
				.addParameter("country_code", countryCode)
				.addParameter("lat", location.getLatitude())
				.addParameter("lng", location.getLongitude());

		post("/rt-poi.json", params, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				// A retry sends the same values again, so after a re-login one new create request
				// goes out.
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						createPoi(name, street, zipCode, city, countryCode, location, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				// The reply is a single JSON object, parsed into the created Poi.
				responseHandler.onSuccess(JsonUtils.parse(responseString, Poi.class));
			}
		});
	}

	// Categories
	public void getCategories(final ResponseHandler<List<Category>> responseHandler) {
		// An unfiltered, unpaged list of all categories.
		RequestParams params = RequestParams.Builder();

		get("/rt-categories.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Category.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getCategories(responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	// Notifications
	public void getNotifications(final int limit, final NotificationReadType type, final ResponseHandler<List<Notification>> responseHandler) {
		// Always starts at offset 0, with up to limit entries, filtered by the read type.
		RequestParams params = RequestParams.Builder().addOffsetAndLimitFilter(0, limit)
				.addNotificationReadTypeFilter(type)
				.serialize();
		
		get("/rt-me/rs-notifications.json", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, Notification.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getNotifications(limit, type, responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	/**
	 * Reads the count field of a JSON object; a missing field counts as 0.
	 */
	public void getUnreadNotificationCount(final ResponseHandler<Integer> responseHandler) {
		RequestParams params = RequestParams.Builder();
		
		get("/rt-me/rs-unreadnotificationcount.json", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject responseObject) {
				responseHandler.onSuccess(JsonUtils.getValue(responseObject, "count", 0));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

					@Override
					public void onRetry() {
						getUnreadNotificationCount(responseHandler);
					}

					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
					
				});
			}
		});
	}
	
	// Document Likes
	
	public void getLikesForDocument(final Document document, final int offset, final int limit, final ResponseHandler<List<User>> responseHandler) {
		// Pages the users listed as likers of the document.
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();
		
		String url = "/rt-document/rs-likes/ri-" + document.getId() + ".json";
		
		get(url, params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, User.class));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {
					
					@Override
					public void onRetry() {
						getLikesForDocument(document, offset, limit, responseHandler);
					}
					
					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}
	
	// Image Likes
	
	public void getLikesForImage(final Image image, final int offset, final int limit, final ResponseHandler<List<User>> responseHandler) {
		// Also used by getDetailsForDocument to get the four-user like preview for a snapshot.
		RequestParams params = RequestParams.Builder()
				.addOffsetAndLimitFilter(offset, limit)
				.serialize();
		
		String url = "/rt-image/rs-likes/ri-" + image.getId() + ".json";
		
		get(url, params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				responseHandler.onSuccess(JsonUtils.parseAsList(responseBody, User.class));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable throwable) {
				handleFailure(throwable, statusCode, responseBody, new RetryHandler() {
					
					@Override
					public void onRetry() {
						getLikesForImage(image, offset, limit, responseHandler);
					}
					
					@Override
					public void onFailure(Throwable throwable) {
						responseHandler.onFailure(throwable);
					}
				});
			}
		});
	}


	// Lottery

	public void postForLottery(final Document document, final Map<String, String> params,
			final ResponseHandler<Void> responseHandler) {
		// The caller's map is added through addParamMap. A retry rebuilds the params from the same
		// map reference, so changes made to the map before a retry are included in what is sent
		// again.
		post("/rt-document/rs-participation/ri-" + document.getId() + ".json", RequestParams.Builder().addParamMap(params),
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						// The reply body is ignored; the handler gets null.
						responseHandler.onSuccess(null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						handleFailure(throwable, statusCode, responseString, new RetryHandler() {

							@Override
							public void onRetry() {
								postForLottery(document, params, responseHandler);
							}

							@Override
							public void onFailure(Throwable throwable) {
								responseHandler.onFailure(throwable);
							}
							
						});
					}
				});
	}
	
	// Image Likes

		public void likeImage(final Image image) {
			setLikeForImage(image, true);
		}

		public void unlikeImage(final Image image) {
			setLikeForImage(image, false);
		}

		/**
		 * One resource serves both directions: POST likes and DELETE unlikes. Success and failures
		 * not about authentication are not reported anywhere. Only an expired token causes a
		 * re-login and a repeat in the same direction.
		 */
		private void setLikeForImage(final Image image, final boolean like) {
			String url = "/rt-image/rs-like/ri-" + image.getId() + ".json";
			RequestParams params = RequestParams.Builder();

			TextHttpResponseHandler handler = new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseBody, Throwable throwable) {
					handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

						@Override
						public void onRetry() {
							setLikeForImage(image, like);
						}

						@Override
						public void onFailure(Throwable throwable) {
							
						}
						
					});
				}
			};

			if (like) {
				post(url, params, handler);
			} else {
				delete(url, params, handler);
			}
		}

		// Document Likes

		public void likeDocument(final Document document) {
			setLikeForDocument(document, true);
		}

		public void unlikeDocument(final Document document) {
			setLikeForDocument(document, false);
		}

		/**
		 * Same pattern as setLikeForImage, applied to the document like resource.
		 */
		private void setLikeForDocument(final Document document,
				final boolean like) {
			String url = "/rt-document/rs-like/ri-" + document.getId() + ".json";
			RequestParams params = RequestParams.Builder();

			TextHttpResponseHandler handler = new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseBody, Throwable throwable) {
					handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

						@Override
						public void onRetry() {
							setLikeForDocument(document, like);
						}

						@Override
						public void onFailure(Throwable throwable) {
							
						}
						
					});
				}
			};

			if (like) {
				post(url, params, handler);
			} else {
				delete(url, params, handler);
			}
		}

		// User Follows

		public void followUser(final User user) {
			setFollowStatusForUser(user, true);
		}

		public void unfollowUser(final User user) {
			setFollowStatusForUser(user, false);
		}

		/**
		 * Follow and unfollow share one /rt-me resource keyed by the target user's id; POST
		 * follows and DELETE unfollows. No outcome is reported.
		 */
		private void setFollowStatusForUser(final User user,
				final boolean followStatus) {
			String url = "/rt-me/rs-follow/ri-" + user.getId() + ".json";
			RequestParams params = RequestParams.Builder();

			TextHttpResponseHandler handler = new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseBody, Throwable throwable) {
					handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

						@Override
						public void onRetry() {
							setFollowStatusForUser(user, followStatus);
						}

						@Override
						public void onFailure(Throwable throwable) {
							
						}
						
					});
				}
			};

			if (followStatus) {
				post(url, params, handler);
			} else {
				delete(url, params, handler);
			}
		}

		// Comments

		public void postCommentForDocument(final Document document, final Comment comment) {
			// Sends only the comment text. The reply is ignored and the Comment object is not
			// updated from it.
			RequestParams params = RequestParams.Builder();
			params.addParameter("text", comment.getComment());

			String url = "/rt-document/rs-comment/ri-" + document.getId() + ".json";

			post(url, params, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseBody, Throwable throwable) {
					handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

						@Override
						public void onRetry() {
							postCommentForDocument(document, comment);
						}

						@Override
						public void onFailure(Throwable throwable) {
							
						}
						
					});
				}
			});
		}

		/**
		 * Image version of postCommentForDocument, with the same silent outcome.
		 */
		public void postCommentForImage(final Image image, final Comment comment) {
			RequestParams params = RequestParams.Builder();
			params.addParameter("text", comment.getComment());

			String url = "/rt-image/rs-comment/ri-" + image.getId() + ".json";

			post(url, params, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseBody, Throwable throwable) {
					handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

						@Override
						public void onRetry() {
							postCommentForImage(image, comment);
						}

						@Override
						public void onFailure(Throwable throwable) {
							
						}
						
					});
				}
			});
		}

		// Uploads

		public RequestHandle getUploadToken(final ResponseHandler<Void> responseHandler) {
			// Stores the token field in Preferences, or an empty string when it is absent, and
			// then reports success. uploadImage calls this before every upload.
			RequestParams params = RequestParams.Builder();

			RequestHandle handle = get("/rt-env/rs-uploadtoken.json", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject responseObject) {
							Preferences.general().setUploadToken(
									JsonUtils.getValue(responseObject, "token", ""));
							responseHandler.onSuccess(null);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseBody, Throwable throwable) {
							handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

								@Override
								public void onRetry() {
									getUploadToken(responseHandler);
								}

								@Override
								public void onFailure(Throwable throwable) {
									responseHandler.onFailure(throwable);
								}
								
							});
						}
					});
			return handle;
		}

		public RequestHandle uploadImage(final File image,
				final ResponseHandler<Integer> responseHandler) {
			return uploadImage(image, null, null, responseHandler);
		}

		public RequestHandle uploadImage(final File image, final String title,
				final String copyright, final ResponseHandler<Integer> responseHandler) {

			// Runs in two steps: a fresh upload token is fetched, then the multipart POST is sent
			// from inside its success callback. The returned handle belongs to the token request
			// only, so cancelling after the token has arrived does not stop the upload.
			RequestHandle handle = getUploadToken(new ResponseHandler<Void>() {

				@Override
				public void onSuccess(Void response) {
					// Built only after getUploadToken has stored the new token in Preferences.
					RequestParams params = RequestParams
							.Builder().addUploadToken();
					
					if (!Strings.isNullOrEmpty(title)) {
						params.addParameter("title", title);
					}
					if (!Strings.isNullOrEmpty(copyright)) {
						params.addParameter("copyright", copyright);
					}
					
					if(image.exists()) {
						try {
							// image/jpg is sent as the content type whatever the file actually
							// contains.
							params.put("upload", image, "image/jpg");
						} catch (FileNotFoundException e) {
							Log.e(TAG, "Cant add File to Params -> File Not Found", e);
						}
					}
							
					post("/rt-image.json", params,
							new JsonResponseHandler() {
						

								@Override
								public void onSuccess(int statusCode, Header[] headers,
										JSONObject responseObject) {
									Log.v(TAG, "Finally uploaded Image");
									// The new image id is read from the id field, and 1 is used
									// when that field is missing.
									responseHandler
											.onSuccess(JsonUtils.getValue(
													responseObject, "id", 1));
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										String responseBody, Throwable throwable) {
									// Uses the UPLOAD token type, so an expired-token 403 fetches
									// another upload token instead of logging in. It then runs the
									// whole upload again, which fetches a token once more before
									// posting.
									handleFailure(throwable, statusCode, responseBody, TokenType.UPLOAD,
											new RetryHandler() {

												@Override
												public void onRetry() {
													uploadImage(image, title, copyright,
															responseHandler);
												}

												@Override
												public void onFailure(Throwable throwable) {
													responseHandler.onFailure(throwable);
												}
												
											});
								}
							});
						}

						@Override
						public void onFailure(Throwable throwable) {
							responseHandler.onFailure(throwable);
						}
					});

			return handle;
		}

		// Share

		public RequestHandle postDocument(final String title, final String text,
				final Category category, final List<Tag> tags, final Poi poi,
				final List<Long> imageIds,
				final ResponseHandler<String> responseHandler) {
			// Joiner skips nulls, so a null tag name or image id is dropped; for example, names a,
			// null, b become "a;b".
			Joiner joiner = Joiner.on(";").skipNulls();

			RequestParams params = RequestParams.Builder();
			params.addParameter("title", title);
			params.addParameter("text", text);
			// category and its id are required. tags, poi and imageIds are optional and left out
			// when null. An empty tags list still sends tags as an empty string.
			params.addParameter("category", category.getId().toString());

			if (tags != null) {
				List<String> tagNames = new ArrayList<String>(tags.size());

				for (Tag tag : tags) {
					tagNames.add(tag.getName());
				}
				params.addParameter("tags", joiner.join(tagNames));
			}
			if (poi != null) {
				params.addParameter("poi", poi.getId().toString());
			}
			if (imageIds != null) {
				params.addParameter("images", joiner.join(imageIds));
			}

			RequestHandle handle = post("/rt-document.json", params,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject responseObject) {
							// The new document's portal_url, or an empty string when it is absent,
							// is the handler's result.
							String portalUrl = JsonUtils.getValue(responseObject, "portal_url", "");
							
							responseHandler.onSuccess(portalUrl);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseBody, Throwable throwable) {
							handleFailure(throwable, statusCode, responseBody, new RetryHandler() {

								@Override
								public void onRetry() {
									postDocument(title, text, category, tags, poi,
											imageIds, responseHandler);
								}

								@Override
								public void onFailure(Throwable throwable) {
									responseHandler.onFailure(throwable);
								}
								
							});
						}
					});

			return handle;
		}

		// HttpMethods
		private RequestHandle get(String url, RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			// Every relative path is joined to the base URL read from Definitions on each call, so
			// a changed base URL applies from the next request on.
			return super.get(getAbsoluteUrl(url), params, responseHandler);
		}

		private RequestHandle post(String url, RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			return super.post(getAbsoluteUrl(url), params, responseHandler);
		}

		private RequestHandle delete(String url, RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			// This delete overload takes only a URL and a handler, so the parameters are turned
			// into a query string by hand with params.toString.
			return super.delete(getAbsoluteUrl(url + "?" + params.toString()),
					responseHandler);
		}

		// Failure
		private void handleFailure(Throwable throwable, int statusCode,
				String responseBody, RetryHandler retryHandler) {
			// Defaults to SESSION, so callers log in again when the token expires; only uploads
			// pass UPLOAD.
			handleFailure(throwable, statusCode, responseBody, TokenType.SESSION, retryHandler);
		}

		private void handleFailure(Throwable throwable, int statusCode,
				String responseBody, TokenType tokenType, RetryHandler retryHandler) {
			// Only a 403 whose body is exactly one of these two strings counts as an expired
			// login. For example, a 403 with "token expired" and SESSION leads to a Facebook or
			// email re-login, then onRetry replays the original call. A 403 with any other body,
			// or any other status, goes straight to onFailure.
			if (statusCode == 403) {
				if ("token expired".equals(responseBody)
						|| "authentication required".equals(responseBody)) {

					Log.d(TAG, "Token is expired on " + new Date());

					// Neither case calls the retry handler here; the helpers it calls invoke
					// onRetry on success or onFailure on error.
					switch (tokenType) {
					case SESSION:
						if (Preferences.general().isLoggedInWithFacebook()) {
							reauthenticateWithFacebook(retryHandler);
						} else {
							reauthenticate(retryHandler);
						}
						break;

					case UPLOAD:
						getNewUploadToken(retryHandler);
						break;
					}
				} else {
					retryHandler.onFailure(throwable);
				}
			} else {
				Log.d(TAG, "Failure on Request:");
				Log.d(TAG, "StatusCode: " + statusCode);
				// Reads throwable.getMessage, so this path needs a non-null throwable.
				Log.d(TAG, "Response:" + throwable.getMessage(), throwable);
				
				retryHandler.onFailure(throwable);
			}
		}

		/**
		 * Refreshes the upload token, then replays through onRetry, or passes the token request's
		 * failure on.
		 */
		private void getNewUploadToken(final RetryHandler retryHandler) {
			getUploadToken(new ResponseHandler<Void>() {

				@Override
				public void onSuccess(Void response) {
					retryHandler.onRetry();
				}

				@Override
				public void onFailure(Throwable throwable) {
					retryHandler.onFailure(throwable);
				}
			});
		}

	private void reauthenticate(final RetryHandler retryHandler) {
		// Uses the credentials saved by login. Missing values become empty strings, so login is
		// attempted instead of failing on a null password when encoding it.
		String email = Strings.nullToEmpty(Preferences.general().getEmail());
		String password = Strings.nullToEmpty(Preferences.general().getPassword());
		
		login(email, password, new ResponseHandler<Void>() {
			
			@Override
			public void onSuccess(Void response) {
				Log.e(TAG, "Call retryHandler success");
				retryHandler.onRetry();
			}
			
			@Override
			public void onFailure(Throwable throwable) {
				handleReauthenticateThrowable(throwable, retryHandler);
			}
		});
	}
	
	private void reauthenticateWithFacebook(final RetryHandler retryHandler) {
		// Tries three ways to get an open Facebook session: the active one, a new Session on the
		// app context, then openActiveSessionFromCache. It logs in again only when a session is
		// open; otherwise the retry fails with "Facebook Session Expired" and a logout broadcast
		// is sent.
		Session session = Session.getActiveSession();
		
		if(session == null) {
			Log.e(TAG, "Facebook Session is null");
			// A newly created Session is not open, so the next check goes on to the cache.
			session = new Session(ctx);
		}
		
		if(session != null && !session.isOpened()) {
			Log.e(TAG, "Session is not open");
			// The result is checked for null again below before it is used.
			session = Session.openActiveSessionFromCache(ctx);
		}
		
		if(session != null && session.isOpened()) {
			// loginWithFacebook reads Session.getActiveSession itself; the local session here only
			// decides whether that call is made.
			loginWithFacebook(new ResponseHandler<Void>() {
				
				@Override
				public void onSuccess(Void response) {
					retryHandler.onRetry();
				}
				
				@Override
				public void onFailure(Throwable throwable) {
					handleReauthenticateThrowable(throwable, retryHandler);
				}
			});
		}
		else {
			Log.e(TAG, "Cannot reauthenticate with Facebook because Session is expired");
			retryHandler.onFailure(new ApiException("Facebook Session Expired"));
			// The logout broadcast is sent after the retry handler has been told about the
			// failure.
			BroadcastUtils.logoutUser(ctx);
		}
	}

	private String getAbsoluteUrl(String url) {
		String baseUrl = Definitions.api().getBaseUrl();
		// Plain concatenation with no separator added; every path in this class already begins
		// with a slash.
		return baseUrl + url;
	}
	
	private boolean validateLogin(JSONObject jsonObject) {
		// A missing success field counts as false, so a reply without it is treated as a failed
		// login.
		return JsonUtils.getValue(jsonObject, "success", false);
	}
	
	private void handleReauthenticateThrowable(Throwable throwable, RetryHandler retryHandler) {
		// Only an ApiException with code API_TERMS_NOT_ACCEPTED gets extra handling: a logout
		// broadcast whose Intent carries the code and message. Every throwable, that one included,
		// is then passed to retryHandler.onFailure.
		if(throwable instanceof ApiException) {
			ApiException apiException = (ApiException) throwable;
			
			switch(apiException.getCode()) {
				case Defaults.API_TERMS_NOT_ACCEPTED:
				
					Intent intent = new Intent();
					intent.putExtra("code", apiException.getCode());
					intent.putExtra("reason", apiException.getMessage());
					BroadcastUtils.logoutUser(ctx, intent);
		
					break;
			}
		}
		retryHandler.onFailure(throwable);
	}
	
	/**
	 * The handlers here implement onFailure(int, Header[], String, Throwable), which the library calls only for a
	 * plain text body: a failure without a body (no connection) or with a JSON body is handed on to it.
	 */
	private abstract static class JsonResponseHandler extends JsonHttpResponseHandler {
		/**
		 * Because handleFailure compares the body with two plain strings, a JSON error body turned
		 * into text here never matches them and is handled as an ordinary failure; an absent body
		 * becomes null.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
		}
	}
}
