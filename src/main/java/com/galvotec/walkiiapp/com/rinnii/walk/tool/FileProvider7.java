package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Turns the content Uris that Android 7 and later hand out (picker results, documents, and the
 * app's own androidx FileProvider, authority package name + AUTHORITY_SUFFIX) back into file
 * paths, for the screens that crop or upload a picked picture from its file.
 */
public class FileProvider7 {

    /**
     * The app's FileProvider authority is the package name plus this suffix:
     * com.galvotec.walkiiapp.fileprovider.
     */
    public static final String AUTHORITY_SUFFIX = ".fileprovider";

    /**
     * The meta-data of the provider entry that names its paths resource.
     */
    static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * The file path behind uri, or null when none can be found: file Uris give their path, Uris of
     * the app's FileProvider are mapped back through its paths resource, document Uris of
     * external storage, downloads and media are resolved through their providers, and other
     * content Uris through their _data column.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if ((context.getPackageName() + AUTHORITY_SUFFIX).equals(uri.getAuthority())) {
            return getFileProviderPath(context, uri);
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // "primary:DCIM/a.jpg" is on the shared storage; other volumes have no file path.
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Newer download providers give the path itself as "raw:/storage/...".
                if (split.length == 2 && "raw".equalsIgnoreCase(split[0])) {
                    return split[1];
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length == 2) {
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        return getDataColumn(context, uri, null, null);
    }

    /**
     * The _data column of the first row the query gives, or null.
     */
    static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A FileProvider Uri reads /name/relative-path, where name is an entry of the provider's
     * paths resource: the file is relative-path under that entry's folder.
     */
    static String getFileProviderPath(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return null;
        }
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA);
        if (info == null) {
            return null;
        }
        XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
        if (in == null) {
            return null;
        }
        String rest = TextUtils.join("/", segments.subList(1, segments.size()));
        try {
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG || !segments.get(0).equals(in.getAttributeValue(null, "name"))) {
                    continue;
                }
                File root = getRoot(context, in.getName());
                if (root == null) {
                    return null;
                }
                String path = in.getAttributeValue(null, "path");
                return new File(path == null ? root : new File(root, path), rest).getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            in.close();
        }
        return null;
    }

    /**
     * The folder that a paths-resource element stands for.
     */
    static File getRoot(Context context, String tag) {
        switch (tag) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                return context.getExternalFilesDir(null);
            case "external-cache-path":
                return context.getExternalCacheDir();
            default:
                return null;
        }
    }
}
