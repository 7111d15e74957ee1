/*
 * Resolves a content Uri for an image to the file path held in the MediaStore DATA column, with
 * one method per platform API range. Each method reads the first matching row only.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {
    public RealPathUtil() {
        super();
    }

    public static String getRealPathFromURI_API19(Context context, Uri contentUri) {
        String rel = "";
        // Expects a document id containing a colon, such as image:42; the part after the colon is
        // queried as the MediaStore _ID, and an id without a colon throws
        // ArrayIndexOutOfBoundsException at split[1].
        final String id = DocumentsContract.getDocumentId(contentUri);
        final String[] datas = {MediaStore.Images.Media.DATA};
        final String column = MediaStore.Images.Media.DATA;
        final String[] split = id.split(":");
        final String idstr = split[1];
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, datas, MediaStore.Images.Media._ID + "=?", new String[]{idstr}, null);

        int column_index = cursor.getColumnIndex(column);
        // With no matching row the method returns the empty string set above, not null.
        if (cursor.moveToFirst()) {
            rel = cursor.getString(column_index);
        }
        cursor.close();

        return rel;
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(
                context,
                contentUri, projection, null, null, null);
        // loadInBackground runs the query synchronously on the calling thread, so callers should
        // keep this off the main thread.
        Cursor cursor = cursorLoader.loadInBackground();

        if(cursor != null){
            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        return result;
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(column_index);
        }
        cursor.close();
        return result;

    }

}
