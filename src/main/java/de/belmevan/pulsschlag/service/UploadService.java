/*
 * Uploads a Content item in the background: its images first, one at a time, then the document
 * that refers to the uploaded image ids. onHandleIntent runs on the service's worker thread, posts
 * the upload chain to the main looper and blocks on a latch until the document request ends.
 * upload is re-entered from each image response, so images go strictly one after another. The
 * result is broadcast through BroadcastUtils, as SUCCESS with the response or as ERROR with null.
 */
package de.belmevan.pulsschlag.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.fragments.content.Content;
import de.belmevan.pulsschlag.gui.fragments.content.ImageItem;
import de.belmevan.pulsschlag.util.BroadcastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class UploadService extends IntentService {
    /**
     * Status codes passed to BroadcastUtils.uploadUpdate.
     */
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    private static final String TAG = UploadService.class.getSimpleName();
    /**
     * Recreated for each intent and counted down once, by whichever document callback runs.
     */
    private CountDownLatch done;

    public UploadService() {
        super("UploadService");
    }

    public UploadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "Handle Upload");
        final Content content = (Content) intent.getSerializableExtra("content");
        // The requests answer on the main looper; this worker thread waits until the document is
        // posted, so that the service is not stopped before.
        done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                upload(content);
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Log.v(TAG, "Upload interrupted", e);
        }
    }

    private void upload(final Content content) {
        // check for images to upload
        Log.v(TAG, "Upload Content");
        for(final ImageItem item:content.getImages()) {
            // Items already started or finished are skipped, so each re-entry picks the next
            // pending image. An image whose upload failed keeps its upload flag and is not
            // retried, which lets the chain still reach the document.
            if(item.isUpload() || item.isUploaded())
                continue;

            Log.v(TAG, "Upload Image");
            final File image = new File(item.getUri().getPath());
            // Marked before the request starts, so the re-entry from its own response skips this
            // item.
            item.setUpload(true);
            HttpClient.shared().uploadImage(image, new ResponseHandler<Integer>() {
                @Override
                public void onSuccess(Integer response) {
                    item.setUploaded(true).setUploadId(response.longValue());
                    upload(content);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.v(TAG, "Failed to upload Image: "+throwable.getMessage(), throwable);
                    upload(content);
                }
            });
            // Stops after starting one upload, and the response handler calls upload again. For
            // example, with three pending images the method runs four times before the document is
            // posted.
            return;
        }

        Log.v(TAG, "Upload Document");
        // Only images whose upload succeeded contribute an id, so failed images are left out of
        // the document.
        List<Long> ids = new ArrayList<Long>();
        for(final ImageItem item:content.getImages())
            if(item.isUploaded())
                ids.add(item.getUploadId());

        HttpClient.shared().postDocument(content.getTitle(), content.getText(), content.getCategory(), content.getTags(), content.getPoi(), ids, new ResponseHandler<String>() {
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "Success posting Document: "+response);
                BroadcastUtils.uploadUpdate(UploadService.this, SUCCESS, response);
                // Releasing the latch lets onHandleIntent return on the worker thread.
                done.countDown();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.v(TAG, "Failure posting Document :/ "+throwable.getMessage(), throwable);
                BroadcastUtils.uploadUpdate(UploadService.this, ERROR, null);
                done.countDown();
            }
        });
    }
}
