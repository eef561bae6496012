/*
 * Loads and prepares images for display. It provides a background task that fills an ImageView
 * from an ImageItem, a downsampling file decoder, and an EXIF-aware wrapper that rotates the
 * decoded image by its recorded angle. It also names a new timestamped picture file in public
 * storage and frees an ImageView's bitmap. bitmap calls exif, which reads the orientation and then
 * calls decodeFile for the pixels. Failures are logged, and in decodeFile also reported to
 * Crashlytics, ending in a null result rather than an exception.
 */
package de.belmevan.pulsschlag.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import de.belmevan.pulsschlag.gui.fragments.content.ImageItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapUtils {

    private static final int IMAGE_MAX_SIZE = 500;
    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Runs ImageItem.getBitmap off the UI thread and sets the result in onPostExecute, which runs
     * on the UI thread. The view is held weakly, so a pending task does not keep it reachable, and
     * nothing is set if it has been collected.
     */
    public static class AsyncBitmapTask extends AsyncTask<ImageItem, Void, Bitmap> {
        private ImageItem item = null;
        private final WeakReference<ImageView> imageViewReference;

        public AsyncBitmapTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(ImageItem... imageItems) {
            Bitmap loadedBitmap = null;

            try {
                // Only the first item is used; any exception, including one from a missing item,
                // yields null, which onPostExecute ignores.
                item = imageItems[0];
                loadedBitmap = item.getBitmap();
            } catch (Exception e) {
                Log.e(TAG, "Exception getting Bitmap for Image: "+e.getMessage(), e);
            }

            return loadedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(imageViewReference != null && bitmap != null) {
                ImageView imageView = imageViewReference.get();
                if(imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }



    /**
     * Decodes in two passes: first only the bounds, to choose a power-of-two inSampleSize, then
     * the pixels at that sample size. Returns null on failure, including out-of-memory.
     */
    public static Bitmap decodeFile(Uri uri, int maxSize) {
        Bitmap bitmap = null;

        try {
            Log.i(TAG, "Uri of Image: "+uri.toString());
            //Decode the Image Bounds to check height / width
            BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
            optionsBounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), optionsBounds);

            // outHeight and outWidth stay -1 when the bounds pass cannot read the file, and 600 is
            // then assumed. With a maxSize of 500 this still gives a scale factor of 1, since
            // log(500/600)/log(0.5) is about 0.26, which rounds to 0.
            if(optionsBounds.outHeight == -1) {
                //Set default Image Height
                optionsBounds.outHeight = 600;
            }

            if(optionsBounds.outWidth == -1) {
                //Set default Image Width
                optionsBounds.outWidth = 600;
            }

            //scale Factor is 1 to set the Image to the same size
            int scaleFactor = 1;

            //Check if the Height or the Width is bigger than the maximum image size
            if(optionsBounds.outHeight > maxSize || optionsBounds.outWidth > maxSize) {

                //Calculate the Scale factor as a power of two
                scaleFactor = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(optionsBounds.outHeight, optionsBounds.outWidth)) / Math.log(0.5)));
            }

            Log.i(TAG, "Bounds: "+optionsBounds.outHeight+" - "+optionsBounds.outWidth);

            //Get The Image with the new scaled Bounds
            BitmapFactory.Options optionsScaledBounds = new BitmapFactory.Options();
            // The sample size is 2 raised to the rounded log base 2 of largest side over maxSize.
            // With maxSize 500, a 2000x1500 image gives 500/2000 = 0.25, exponent 2 and factor 4,
            // so it decodes at 500x375. Rounding can pick the smaller power: a 1200-pixel side
            // gives about 1.26, which rounds to 1, so the factor is 2 and the result is 600
            // pixels, above maxSize.
            optionsScaledBounds.inSampleSize = scaleFactor;

            bitmap = BitmapFactory.decodeFile(uri.getPath(), optionsScaledBounds);

            // A null result without an exception is logged to Crashlytics with the path and
            // returned as null.
            if(bitmap == null) {
                Log.e(TAG, "Bitmap is null :/");
                Crashlytics.log(Log.INFO, TAG, "Bitmap with Url: "+uri.getPath()+" is null :/");
            }


        } catch (Exception e) {
            Log.e(TAG, "An error occured: " + e.getMessage(), e);
            Crashlytics.logException(e);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "Out of Memory Error: "+oom.getMessage(), oom);
            Crashlytics.logException(oom);
        }

        return bitmap;
    }

    /**
     * Returns the decoded, rotated bitmap, or null when the EXIF data cannot be read or decoding
     * fails; ratio is passed on to exif but not used there.
     */
    public static Bitmap bitmap(Uri picUri, int maxTextureSize, int ratio) {
        Bitmap bitmap = null;
        try {
            bitmap = exif(picUri, maxTextureSize, ratio);
        } catch (IOException e) {
            Log.e(TAG, "Error getting exif Bitmap", e);
        }

        return bitmap;
    }

    /**
     * Reads the EXIF orientation, defaulting to normal, and builds a rotation matrix from it. It
     * then decodes the file downsampled to maxTextureSize and returns a rotated, filtered copy;
     * for ORIENTATION_ROTATE_90 a 400x300 decode becomes 300x400.
     */
    private static Bitmap exif(Uri picUri, int maxTextureSize, int ratio) throws IOException {
        ExifInterface ei = new ExifInterface(picUri.getPath());

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        int rotationAngle = exifToDegrees(orientation);
        Matrix matrix = new Matrix();
        if (orientation != 0f) {
            matrix.preRotate(rotationAngle);
        }

        Bitmap decodedBitmap = BitmapUtils.decodeFile(picUri, maxTextureSize);
        if(decodedBitmap != null) {

            return Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
        } else {
            return null;
        }
    }

    /**
     * Maps only the three rotation orientations to degrees; normal, undefined and the mirrored
     * values all give 0, so mirrored images are not flipped.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        return 0;
    }

    /**
     * Returns a File for a JPEG named from the current local time to the second, in the public
     * Pictures directory. It creates the directory if needed but not the file itself. Two calls
     * within the same second give the same name.
     */
    @SuppressLint("SimpleDateFormat")
    public static File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName);

        storageDir.mkdirs();
        return image;
    }

    /**
     * Recycles the bitmap behind a BitmapDrawable but leaves the drawable set on the view, so the
     * caller must replace or clear it before the view draws again. Other drawable types and a null
     * view are ignored.
     */
    public static void recycleBitmapFromImageView(ImageView imageView) {
        if(imageView != null) {
            Drawable d = imageView.getDrawable();
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                bitmap.recycle();
            }
        }
    }
}
