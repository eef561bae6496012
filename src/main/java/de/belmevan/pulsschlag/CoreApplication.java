/*
 * Runs once when the Android process starts, before any activity. It starts crash reporting, hands
 * the application context to the configuration, preference, network and tracking singletons, and
 * then configures the shared image loader. Later code that calls ImageLoader.getInstance() or
 * those singletons depends on this setup having already run.
 */
package de.belmevan.pulsschlag;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.tracking.Tracking;

import io.fabric.sdk.android.Fabric;

import java.io.File;

/**
 * The Core Application which sets up all Singletons
 */
public class CoreApplication extends Application {

    private static final String TAG = CoreApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Starting Core Application and Initializing Singletons!");

        // Crashlytics Setup
        Fabric.with(this, new Crashlytics());

        // Init the Singletons
        initSingletons();

        // The cache folder is created in the app's own storage, and the disc cache built on it has
        // no size limit, so stored images accumulate until the folder is cleared.
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "MyFolderCache");

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();

        // Images held in memory are capped at 500 by 500 pixels, and the memory cache is capped at
        // 10 MB (10 * 1024 * 1024 = 10485760 bytes). Images written to disc are re-encoded as JPEG
        // at quality 50 within 500 by 500 pixels. Five threads load images in parallel.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .discCacheExtraOptions(500, 500, Bitmap.CompressFormat.JPEG, 50, null)
                .threadPoolSize(5)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .memoryCacheExtraOptions(500, 500)
                .memoryCacheSize(10 * 1024 * 1024).build();

        ImageLoader.getInstance().init(config);

    }

    /**
     * Initializes the Singleton Classes by setting their Context
     */
    protected void initSingletons() {
        // Called from onCreate before the image loader is configured, and each singleton receives
        // the application context.
        Definitions.initialize(getApplicationContext());
        Preferences.initialize(getApplicationContext());
        HttpClient.initialize(getApplicationContext());
        Tracking.initialize(getApplicationContext());
    }
}
