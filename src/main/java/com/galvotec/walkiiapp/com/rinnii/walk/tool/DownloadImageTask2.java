/*
 * Downloads an image from the first URL in the background and decodes it at reduced size. Then, on
 * the UI thread, it rounds the corners with BitmapCircle using the pixels value and shows the
 * result in the given ImageView. A failed download or decode is logged and leaves the view
 * unchanged.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap> {

    ImageView bmImage;
    Integer pixels = 0;

    public DownloadImageTask2(ImageView bmImage, int pixels) {

        this.bmImage = bmImage;
        this.pixels = pixels;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap mIcon11 = null;

        try (InputStream in = new URL(urldisplay).openStream()) {

            // ✅ 메모리 최적화된 디코딩
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2; // 이미지 크기를 1/2로 줄임 (메모리 절약)

            // A sample size of 2 halves each side, so 1200x800 decodes to 600x400, a quarter of
            // the pixels. The corner radius is then applied to this smaller bitmap.
            mIcon11 = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.e("DownloadImageTask2", "Error downloading image: " + e.getMessage());
        }

        return mIcon11;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            // ✅ 둥근 모서리 이미지 변환
            BitmapCircle bitmapCircle = new BitmapCircle();
            Bitmap roundedBitmap = bitmapCircle.toRoundCorner(result, pixels);

            if (roundedBitmap != null) {
                bmImage.setImageBitmap(roundedBitmap);
            }
        } else {
            Log.e("DownloadImageTask2", "Bitmap is null, skip rounding.");
        }
    }
}
