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
 * Shows the photos of lists (posts, news, lessons, coupons) with corners rounded by
 * CORNER_RADIUS pixels. Only the first load of a URI in this process fades in.
 */
public class AnimateFirstDisplayListener2 extends SimpleImageLoadingListener {

    static final int CORNER_RADIUS = 20;

    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    private final int cornerRadius;
    private final List<String> displayed;

    public AnimateFirstDisplayListener2() {
        this(CORNER_RADIUS, displayedImages);
    }

    /** A listener of another corner radius that keeps its own record of the URIs it has shown. */
    protected AnimateFirstDisplayListener2(int cornerRadius, List<String> displayed) {
        this.cornerRadius = cornerRadius;
        this.displayed = displayed;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(new BitmapCircle().toRoundCorner(loadedImage, cornerRadius));
            boolean firstDisplay = !displayed.contains(imageUri);
            if (firstDisplay) {
                FadeInBitmapDisplayer.animate(imageView, 500);
                displayed.add(imageUri);
            }
        }
    }
}
