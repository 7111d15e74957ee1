package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows mission cards (a mission banner and the cover drawn over it) with the banner's corner
 * radius of CORNER_RADIUS pixels, so banner and cover line up. Only the first load of a URI in
 * this process fades in.
 */
public class AnimateFirstDisplayListener4 extends SimpleImageLoadingListener {

    static final int CORNER_RADIUS = 50;

    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(new BitmapCircle().toRoundCorner(loadedImage, CORNER_RADIUS));
            boolean firstDisplay = !displayedImages.contains(imageUri);
            if (firstDisplay) {
                FadeInBitmapDisplayer.animate(imageView, 500);
                displayedImages.add(imageUri);
            }
        }
    }
}
