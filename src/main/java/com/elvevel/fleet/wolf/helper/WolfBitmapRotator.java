/*
 * Corrects a photo's orientation from its EXIF tag, stamps the time and job identifiers onto it,
 * saves it as a new JPEG and deletes the source file. doInBackground decodes the path passed to
 * execute and rotates it by 90, 180 or 270 degrees to match the tag, keeping the decoded bitmap
 * when there is no tag or no match. onPostExecute then runs on the UI thread. It redraws the
 * bitmap onto a fresh canvas with red text, compresses it, writes it to a file from
 * WolfHelper.createImageFile, notifies the listener, and deletes the original through a
 * FileProvider URI. currOrigFilePath carries the source path from the first phase to the second.
 */
package com.elvevel.fleet.wolf.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.FileImageHandler;
import com.elvevel.fleet.wolf.models.Jobs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WolfBitmapRotator extends AsyncTask<String, Void, Bitmap> {

    protected Context mContext;
    protected Bitmap rotateBitmap;
    protected WolfBitmapRotatorListener mListener;
    /**
     * An empty string means the value is absent; the stamp adds a destination or driver segment
     * only when its string is non-empty.
     */
    protected String strJobCode = "", strDestinationId = "", strDriverId = "", currOrigFilePath = "";

    /**
     * Leaves strDestinationId empty, so photos taken for a job alone carry no destination segment.
     */
    public WolfBitmapRotator(Context context, Jobs jobs, WolfBitmapRotatorListener listener)
    {
        mContext = context;
        mListener = listener;
        strJobCode = jobs.getCode();
        strDriverId = String.valueOf(jobs.getDriver_id());

    }

    public WolfBitmapRotator(Context context, Jobs jobs, Destinations destinations, WolfBitmapRotatorListener listener)
    {
        mContext = context;
        mListener = listener;
        strJobCode = jobs.getCode();
        strDestinationId = String.valueOf(destinations.getId());
        strDriverId = String.valueOf(jobs.getDriver_id());
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // Only the first argument is used. It must be a filesystem path that both BitmapFactory
        // and ExifInterface can open.
        String filePath = strings[0];
        // Kept for onPostExecute, which deletes this file once the stamped copy has been written.
        currOrigFilePath = filePath;
        // If decoding fails this is null. A rotation case then throws, the catch stores null, and
        // onPostExecute reports the failure through onRotateError.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // When the tag is missing the result is ORIENTATION_UNDEFINED, which falls to the
            // default branch and stays unrotated.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // createBitmap applies the matrix and sizes the result to the rotated bounds,
                    // so a 4000x3000 image becomes 3000x4000. Passing true filters while
                    // resampling.
                    matrix.postRotate(90);
                    rotateBitmap = Bitmap.createBitmap(bitmap,
                                    0,
                                    0,
                                    bitmap.getWidth(),
                                    bitmap.getHeight(),
                                    matrix,
                                    true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    rotateBitmap = Bitmap.createBitmap(bitmap,
                                    0,
                                    0,
                                    bitmap.getWidth(),
                                    bitmap.getHeight(),
                                    matrix,
                                    true);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    rotateBitmap = Bitmap.createBitmap(bitmap,
                                    0,
                                    0,
                                    bitmap.getWidth(),
                                    bitmap.getHeight(),
                                    matrix,
                                    true);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                // Mirrored and transposed orientation values also land here and are kept as
                // decoded.
                default:
                    rotateBitmap = bitmap;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rotateBitmap = bitmap;
        }
        return rotateBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            // Runs on the UI thread. For job code J1, destination 7 and driver 3, the stamp is the
            // formatted time, a space, then "J1|7|3".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String currentDateTimeString = sdf.format(Calendar.getInstance().getTime());
            // Stamp format: {Current Date/Time} {JobCode}|{DestinationId}|{DriverId}
            String strStamp = currentDateTimeString + " " +
                    strJobCode +
                    (strDestinationId.length() > 0 ? "|" + strDestinationId : "") +
                    (strDriverId.length() > 0 ? "|" + strDriverId : "");
            // Draw the original bitmap onto a new one and stamp the text on it
            Bitmap new_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(new_bitmap);
            Paint paint = new Paint();
            paint.setTextSize(40);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            // The photo is drawn first so the text painted afterwards sits on top of it.
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            // The width of "yY" at text size 40 serves as the vertical offset. drawText takes y as
            // the text baseline, so adding 15 keeps the stamp clear of the top edge.
            float height = paint.measureText("yY");
            canvas.drawText(strStamp, 20f, height+15f, paint);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Quality 40 of 100 trades image detail for a smaller upload. The whole JPEG is held
            // in memory before it is written.
            new_bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);

            // With the reference class, create for a file where we can save

            FileImageHandler outFileHandler = WolfHelper.createImageFile(mContext);
            // The stamped image always goes to a new file, never back over the source path.
            File outFile = outFileHandler.getImageFile();

            // Make a stream to write to the file using FileOutputStream

            // Write the bytes from the bitmap as compressed JPEG into the
            // FileOutputStream, which is closed even when the write fails

            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(bos.toByteArray());
            }
            //After finished and completed, notify the listener.
            mListener.onRotateCompleted(outFileHandler);
            //Delete the original image
            File deleteFile = new File(currOrigFilePath);
            // The authority is the package name plus ".provider". getUriForFile throws for a path
            // outside the provider's configured roots. Because this runs after onRotateCompleted,
            // a failure here also reaches onRotateError.
            Uri fileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", deleteFile);
            mContext.getContentResolver().delete(fileUri, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            // Only the message is kept; the original exception type and stack trace are not passed
            // on.
            mListener.onRotateError(new Exception(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            mListener.onRotateError(new Exception(e.getMessage()));
        }
    }

    public interface WolfBitmapRotatorListener
    {
        void onRotateCompleted(FileImageHandler fileImageHandler);
        void onRotateError(Exception e);
    }
}
