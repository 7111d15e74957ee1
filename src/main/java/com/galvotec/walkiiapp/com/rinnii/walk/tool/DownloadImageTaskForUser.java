/*
 * Downloads an image from the first URL at full size in the background. Then, on the UI thread, it
 * turns the image into a round bitmap with BitmapCircle and sets it on the given ImageView.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTaskForUser extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;

    public DownloadImageTaskForUser(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap mIcon11 = null;
        // On an error the stack trace is printed and the bitmap stays null, and that null is still
        // passed on to onPostExecute.
        try (InputStream in = new URL(urldisplay).openStream()) {
            mIcon11 = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mIcon11;
    }

    protected void onPostExecute(Bitmap result) {

        BitmapCircle bitmapCircle = new BitmapCircle();
        result = bitmapCircle.toRoundBitmap(result);
        bmImage.setImageBitmap(result);

    }
}
