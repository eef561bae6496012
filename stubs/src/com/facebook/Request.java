// Stand-in for the Facebook SDK 3.x (a sign-in service, so a plain stand-in): answers "me" and posts to "me/feed"
// locally, for the account Session signs in. The callback runs on the main thread, as the SDK does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

public class Request {
    private static final String TAG = "Request";

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final GraphUserCallback graphUserCallback;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(session, graphPath, parameters, httpMethod, null);
    }

    private Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, GraphUserCallback graphUserCallback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.graphUserCallback = graphUserCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, callback);
    }

    /**
     * The SDK sends an HTTP request in the background; this only queues a local answer on the main
     * looper.
     */
    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    /** Without an open session the user is null, as after a failed request. */
    private void execute() {
        boolean signedIn = session != null && session.isOpened();
        if ("me".equals(graphPath) && httpMethod == HttpMethod.GET) {
            GraphUser user = null;
            if (signedIn) {
                user = new GraphUser() {
                    @Override
                    public String getName() {
                        return Session.ACCOUNT_NAME;
                    }
                };
            }
            if (graphUserCallback != null) {
                graphUserCallback.onCompleted(user, new Response());
            }
        } else if ("me/feed".equals(graphPath) && httpMethod == HttpMethod.POST) {
            // A closed session or missing permission is only logged, not returned as an error
            // response.
            if (signedIn && session.getPermissions().contains("publish_actions")) {
                Log.i(TAG, "Posted to the timeline of " + Session.ACCOUNT_NAME + ": message=" + parameters.getString("message")
                        + ", link=" + parameters.getString("link"));
            } else {
                Log.e(TAG, "Posting to me/feed needs an open session with publish_actions");
            }
        } else {
            // Other paths are only logged, never sent to the Graph API.
            Log.e(TAG, "Unknown request " + httpMethod + " " + graphPath);
        }
    }
}
