package com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;

/**
 * BarcodeView whose framing rect (decoding region) matches the visible scan square.
 *
 * This constrains the area the zxing decoder samples to the square overlay, so a QR/barcode
 * shown outside the square is not recognized.
 */
public class QrBarcodeView extends BarcodeView {

    // small margin so codes close to the square border are still picked up
    private static final float DECODE_PADDING_RATIO = 0.12f;

    public QrBarcodeView(Context context) {
        super(context);
    }

    public QrBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Rect calculateFramingRect(Rect container, Rect surface) {
        // the square overlay frame
        RectF frame = QrScanOverlayView.computeFrame(container.width(), container.height());

        // grow slightly as a decode padding
        float padding = frame.width() * DECODE_PADDING_RATIO;
        Rect squareRect = new Rect(
                Math.round(frame.left - padding),
                Math.round(frame.top - padding),
                Math.round(frame.right + padding),
                Math.round(frame.bottom + padding));

        // keep the framing rect inside the visible container
        Rect intersection = new Rect(container);
        if (intersection.intersect(surface) && squareRect.intersect(intersection)) {
            return squareRect;
        }
        return super.calculateFramingRect(container, surface);
    }
}
