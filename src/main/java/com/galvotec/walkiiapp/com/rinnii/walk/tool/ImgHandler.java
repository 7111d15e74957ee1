/*
 * Bitmap helpers: decoding an image from a content Uri, rotating a bitmap, and uploading one on a
 * background thread. The upload posts a Bundle with the hosted link, or "null", to a Handler.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.galvotec.walkiiapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ImgHandler {

	/**
	 * Decodes through a read-only file descriptor from the ContentResolver. Returns null if the
	 * Uri cannot be opened or decoded, and the descriptor is closed in finally whether or not
	 * decoding succeeds.
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri) {
		Bitmap bitmap = null;
		ParcelFileDescriptor fd = null;
            try {
                fd = context.getContentResolver().openFileDescriptor(uri, "r");
                if(null != fd && null != fd.getFileDescriptor())
                    bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(fd != null){
                    try {
                        fd.close();
                    } catch (IOException e) {
                    }
                }
            }
    	return bitmap;
	}

	/**
	 * Compression and Base64 encoding (flag 0 is Base64.DEFAULT, which wraps lines) run on the
	 * caller's thread; only the network call runs on the new thread. PNG is lossless, so the
	 * quality value 80 has no effect.
	 */
	public static void API_upLoadImage(final Context context, Bitmap mbitmap,
			final Handler mhandler) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mbitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
		byte[] imageBytes = baos.toByteArray();
		final String base64Image = new String(Base64.encodeToString(imageBytes,
				0));

		new Thread(new Runnable() {
			public void run() {
				String imgur = context.getText(R.string.imgur_key).toString();
				String response = null;
				Bundle mdata = new Bundle();
				try {
					// uploadimagetoImgur ignores this url argument and posts to its own endpoint.
					response = HttpUtile.uploadimagetoImgur(
							"https://api.imgur.com/3/upload.json", imgur,
							base64Image);
					// If the reply is "" or lacks data/link/deletehash, the JSON exception is
					// caught and the handler receives "null" under "response".
					String m = new JSONObject(response).getString("data");
					String url = new JSONObject(m).getString("link");
					String mdeletehash = new JSONObject(m).getString("deletehash");
                    
					LogcatInfo.showinfo(response, this.getClass().getName());
					if (response != null) {
						LogcatInfo.showinfo(url, this.getClass().getName());
						mdata.putString("response", url);
                        mdata.putString("mdeletehash",mdeletehash);
					} else {
						mdata.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(mdata);
					// The message is delivered on the Handler's own thread, so that Handler can
					// update the UI.
					mhandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					mdata.putString("response", "null");
					Message msg = new Message();
					msg.setData(mdata);
					mhandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Rotates about the origin with filtering, returning a new bitmap sized to the rotated bounds;
	 * for example, 90 degrees turns 400x300 into 300x400.
	 */
	public static Bitmap rotateBitmap(Bitmap srcBmp, float degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap bmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
		
		return bmp;
	}
}
