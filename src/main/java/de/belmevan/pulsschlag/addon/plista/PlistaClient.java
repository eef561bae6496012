package de.belmevan.pulsschlag.addon.plista;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.util.JsonUtils;

import java.util.List;

import org.apache.http.Header;

/**
 * All Plista related REST Requests should be done over this client.
 * This client should be integrated in non singleton plista classes to
 * retrieve the Plista Elements from a REST Interface.
 *
 */
public class PlistaClient extends AsyncHttpClient {

    private static final String TAG = PlistaClient.class.getSimpleName();

    /**
     * Plista Response Handler will return the resulting
     * Plista Items or an Exception
     */
    public static interface PlistaResponseHandler {
        public void onSuccess(List<PlistaItem> items);
        public void onFailure(Throwable throwable);
    }

    private static PlistaClient sInstance = null;

    private PlistaClient() {
        super();
        // Every request sends the domain id and API key as basic auth, including click tracking.
        this.setBasicAuth(Definitions.plista().getDomainId(), Definitions.plista().getApiKey(), true);
        this.setTimeout(60 * 1000);
        this.addHeader("Accept", "application/json");
    }

    /**
     * Returns an instance of the Plista Client
     *
     * @return PlistaClient Singleton
     */
    public static synchronized PlistaClient singleton() {
        // Synchronized, so concurrent callers share a single client.
        if (sInstance == null) {
            sInstance = new PlistaClient();
        }

        return sInstance;
    }

    /**
     * Returns a List of Plista Items for a given Document
     * @param document  The Document to get related items for
     * @param count     Limit the recommendations
     * @param adCount   Limit the advertisement
     * @param userId    The ID of the User (current login user or the device id)
     * @param imageWidth  images width
     * @param imageHeight images height
     * @param handler   Response Handler which will be called on success or faileure
     */
    public void getPlistaItemsForDocument(final Document document, final int count, final int adCount,
                                          Long userId, double imageWidth, double imageHeight,
                                          final PlistaResponseHandler handler) {

        String urlString = Definitions.plista().getUrl();
        String domainId = Definitions.plista().getDomainId();
        String widgetToken = Definitions.plista().getWidget();
        // The configured URL is a format template: the domain id fills the first placeholder and
        // the widget token the second.
        final String baseURL = String.format(urlString, domainId, widgetToken);
        Log.d(TAG, "URL: " + baseURL);

        RequestParams params = new RequestParams();
        params.add("count", String.valueOf(count));
        params.add("adcount", String.valueOf(adCount));
        // document.getId() and userId must be non-null, because toString() is called on both.
        params.add("objectid", document.getId().toString());
        params.add("clientid", userId.toString());
        params.add("image[width]", String.valueOf(imageWidth));
        params.add("image[height]", String.valueOf(imageHeight));
        params.add("image[color]", "#ffffff");
        params.add("image[all]", "1");

        Log.d(TAG, "Params: " + params);

        get(baseURL, params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        // The handler gets whatever JsonUtils parses from the body. This class
                        // does not check that result.
                        handler.onSuccess( JsonUtils.parseAsList(responseBody, PlistaItem.class));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                        Log.d(TAG, "StatusCode: " + statusCode + " ResponseBody: " + responseBody);
                        handler.onFailure(throwable);
                    }
                }
        );
    }

    /**
     * Tracks a Plista Click over the Plista URL
     * @param url URL to track
     *
     */
    public void trackPlistaClick(String url ) {
        Log.d(TAG, "Plista Tracking URL: " + url);
        get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                Log.e(TAG, "Error tracking Plista Click");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                Log.d(TAG, "Success Tracking Plista");
            }
        });
    }

}
