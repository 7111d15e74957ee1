/*
 * Image-loading listener that shows each loaded bitmap after passing it through
 * BitmapCircle.toRoundBitmap, and fades it in over 500 ms only the first time a given URI is
 * displayed. Static helpers download a bitmap directly and pass it through the same rounding.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnimateFirstDisplayListener3 extends SimpleImageLoadingListener {

    /**
     * Static and synchronised, so first-display tracking spans every view using any instance of
     * this listener; the URI is appended on every completion, so repeat entries can build up.
     */
    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A null bitmap leaves the view untouched and the URI unrecorded.
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            boolean firstDisplay = !displayedImages.contains(imageUri);
            if (firstDisplay) {
                imageView.setImageBitmap(new BitmapCircle().toRoundBitmap(loadedImage));
                FadeInBitmapDisplayer.animate(imageView, 500);
            } else {
                imageView.setImageBitmap(new BitmapCircle().toRoundBitmap(loadedImage));
            }
            displayedImages.add(imageUri);
        }
    }

    public static Bitmap getBitmapFromURL(String src, int num)
    {
        try
        {
            // A sample size of 1 decodes at full resolution; 2 would halve each dimension.
            int sampleSize = 1;
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            Bitmap myBitmap;
            // try-with-resources closes the input stream even if decoding throws.
            try (InputStream input = connection.getInputStream()) {
                myBitmap = BitmapFactory.decodeStream(input, null, getBitmapOptions(sampleSize));
            }

            return new BitmapCircle().toRoundBitmap(myBitmap);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static BitmapFactory.Options getBitmapOptions(int sampleSize) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inPurgeable = true;
        bmpFactoryOptions.inInputShareable=true;

        bmpFactoryOptions.inSampleSize = sampleSize;
        return bmpFactoryOptions;
    }
}
