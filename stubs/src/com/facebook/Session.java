// Stand-in for the Facebook SDK 3.x (a sign-in service, so a plain stand-in): a Session opens, caches, restores
// and closes locally. Its login signs in one fixed account, id ACCOUNT_ID, which grants the asked permissions;
// its access token is "fbtoken-" + ACCOUNT_ID, which the backend stand-in maps to that Facebook user.
// Status callbacks are called on the main thread, as the SDK does.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
    private static final String TAG = "Session";

    static final String ACCOUNT_ID = "100001";
    static final String ACCOUNT_NAME = "Max Mustermann";

    private static final String CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String KEY_TOKEN = "com.facebook.TokenCachingStrategy.Token";
    private static final String KEY_PERMISSIONS = "com.facebook.TokenCachingStrategy.Permissions";
    private static final String KEY_SAVED_SESSION = "com.facebook.sdk.Session.saveSessionKey";

    private static Session activeSession;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private List<String> permissions;
    private AuthorizationRequest pendingRequest;

    /** Loads the cached token, if any (state CREATED_TOKEN_LOADED, else CREATED). */
    public Session(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences cache = getCache();
        String token = cache.getString(KEY_TOKEN, null);
        if (token != null) {
            this.state = SessionState.CREATED_TOKEN_LOADED;
            this.accessToken = token;
            // The cached token is loaded here with no expiry check; the SDK's cached tokens carry
            // an expiry date, and an expired one is not loaded.
            this.permissions = Collections.unmodifiableList(Arrays.asList(TextUtils.split(cache.getString(KEY_PERMISSIONS, ""), ",")));
        } else {
            this.state = SessionState.CREATED;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    /** The session that was active before is closed. */
    public static synchronized void setActiveSession(Session session) {
        if (session != activeSession) {
            Session oldSession = activeSession;
            activeSession = session;
            if (oldSession != null) {
                oldSession.close();
            }
        }
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        return openActiveSession(activity, allowLoginUI, new OpenRequest(activity).setCallback(callback));
    }

    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
        return openActiveSession(context, allowLoginUI, new OpenRequest(fragment).setCallback(callback));
    }

    public static Session openActiveSessionFromCache(Context context) {
        return openActiveSession(context, false, null);
    }

    /** Without login UI, only a cached token opens a new active session; otherwise nothing changes. */
    private static Session openActiveSession(Context context, boolean allowLoginUI, OpenRequest request) {
        Session session = new Session(context);
        if (session.state == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(request);
            return session;
        }
        return null;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (bundle != null && session != null && !bundle.containsKey(KEY_SAVED_SESSION)) {
            Bundle saved = new Bundle();
            saved.putString("state", session.state.name());
            saved.putString("token", session.accessToken);
            if (session.permissions != null) {
                saved.putStringArrayList("permissions", new ArrayList<String>(session.permissions));
            }
            bundle.putBundle(KEY_SAVED_SESSION, saved);
        }
    }

    /**
     * The cachingStrategy argument is ignored in this stub, while the SDK uses it to cache the
     * restored session's token; this stub always uses its own SharedPreferences cache.
     */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
        Bundle saved = bundle != null ? bundle.getBundle(KEY_SAVED_SESSION) : null;
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(saved.getString("state"));
        session.accessToken = saved.getString("token");
        List<String> savedPermissions = saved.getStringArrayList("permissions");
        session.permissions = savedPermissions != null ? Collections.unmodifiableList(savedPermissions) : null;
        session.addCallback(callback);
        return session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final String getAccessToken() {
        return accessToken;
    }

    /** The granted permissions, or null without a token. */
    public final List<String> getPermissions() {
        return permissions;
    }

    public final void openForRead(OpenRequest openRequest) {
        open(openRequest);
    }

    /**
     * Opens exactly as openForRead in this stub; the SDK treats the permissions asked for here as
     * publish permissions, not read ones.
     */
    public final void openForPublish(OpenRequest openRequest) {
        open(openRequest);
    }

    /**
     * A cached token that holds the asked permissions opens at once; otherwise the state is OPENING until the
     * login has signed in.
     */
    private void open(OpenRequest openRequest) {
        if (pendingRequest != null) {
            postStateChange(state, state, new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request."));
            return;
        }
        SessionState oldState = state;
        switch (state) {
        case CREATED:
            if (openRequest == null) {
                throw new IllegalArgumentException("openRequest cannot be null when opening a new Session");
            }
            pendingRequest = openRequest;
            break;
        case CREATED_TOKEN_LOADED:
            if (openRequest != null && !permissions.containsAll(openRequest.permissions)) {
                pendingRequest = openRequest;
            }
            break;
        default:
            throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
        }
        state = pendingRequest != null ? SessionState.OPENING : SessionState.OPENED;
        if (openRequest != null) {
            addCallback(openRequest.callback);
        }
        postStateChange(oldState, state, null);
        if (pendingRequest != null) {
            authorize(pendingRequest);
        }
    }

    public final void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        requestNewPermissions(newPermissionsRequest);
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        requestNewPermissions(newPermissionsRequest);
    }

    private void requestNewPermissions(NewPermissionsRequest newPermissionsRequest) {
        if (pendingRequest != null) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that has a pending request.");
        }
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
        }
        pendingRequest = newPermissionsRequest;
        addCallback(newPermissionsRequest.callback);
        authorize(newPermissionsRequest);
    }

    /** The login: the account signs in and grants the asked permissions on the next turn of the main thread. */
    private void authorize(final AuthorizationRequest request) {
        // Unlike the SDK, no login activity or Facebook app is started and the user cannot
        // decline, so every request succeeds with the same token. A login here never ends in
        // CLOSED_LOGIN_FAILED; only close() gives that state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingRequest != request) {
                    return;
                }
                pendingRequest = null;
                Set<String> granted = new LinkedHashSet<String>();
                if (permissions != null) {
                    granted.addAll(permissions);
                }
                granted.addAll(request.permissions);
                accessToken = "fbtoken-" + ACCOUNT_ID;
                permissions = Collections.unmodifiableList(new ArrayList<String>(granted));
                getCache().edit().putString(KEY_TOKEN, accessToken).putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
                Log.i(TAG, "Signed in " + ACCOUNT_NAME + " (" + ACCOUNT_ID + ") with permissions " + permissions);

                SessionState oldState = state;
                state = oldState == SessionState.OPENING ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED;
                postStateChange(oldState, state, null);
            }
        });
    }

    /** No login activity is started, so there is no result to take. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        // Always false in this stub; the SDK returns true when it handles the result of its own
        // login activity.
        return false;
    }

    public final void closeAndClearTokenInformation() {
        getCache().edit().clear().commit();
        close();
    }

    private void close() {
        SessionState oldState = state;
        pendingRequest = null;
        switch (state) {
        case CREATED:
        case OPENING:
            state = SessionState.CLOSED_LOGIN_FAILED;
            postStateChange(oldState, state, new FacebookException("Log in attempt aborted."));
            break;
        case CREATED_TOKEN_LOADED:
        case OPENED:
        case OPENED_TOKEN_UPDATED:
            state = SessionState.CLOSED;
            postStateChange(oldState, state, null);
            break;
        default:
            break;
        }
    }

    void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** Calls the callbacks registered when the main thread gets to it. */
    private void postStateChange(SessionState oldState, final SessionState newState, final Exception exception) {
        if (oldState == newState && newState != SessionState.OPENED_TOKEN_UPDATED && exception == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<StatusCallback> current;
                synchronized (callbacks) {
                    current = new ArrayList<StatusCallback>(callbacks);
                }
                for (StatusCallback callback : current) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    private SharedPreferences getCache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    /** What a login is asked for. */
    private static class AuthorizationRequest {
        final List<String> permissions = new ArrayList<String>();
        StatusCallback callback;
    }

    public static final class OpenRequest extends AuthorizationRequest {

        /**
         * The activity or fragment is ignored in this stub, while the SDK starts its login from
         * it.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }

        public final OpenRequest setPermissions(String... permissions) {
            this.permissions.clear();
            this.permissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public final OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            // The audience is ignored in this stub; the SDK keeps it for the login.
            return this;
        }

        public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            // The login behavior is ignored in this stub; the SDK keeps it to choose how the login
            // is shown.
            return this;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest {

        /**
         * The activity is ignored in this stub; only the permissions are kept.
         */
        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions.addAll(Arrays.asList(permissions));
        }

        public final NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }
    }
}
