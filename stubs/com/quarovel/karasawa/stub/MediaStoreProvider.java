package com.quarovel.karasawa.stub;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.quarovel.karasawa.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device's media store (the "media" provider), which Robolectric doesn't have.
 * The start and the tests register it over one folder. It answers queries on the external video
 * and audio tables from the files under that folder, read anew on every query: one row a video
 * (or, for a URI naming audio, a music) file, _data its path and _id its place in path order from
 * 1. A URI that ends in an id names that row; a selection "column = ?" keeps the rows whose
 * _id or _data equals the argument; "DESC" in the sort order reverses the path order. Like the
 * device's provider, it refuses callers without the storage permission.
 */
public class MediaStoreProvider extends ContentProvider {

    private File mFolder;

    public MediaStoreProvider setFolder(File folder) {
        mFolder = folder;
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading " + uri);
        }
        int fileType = uri.getPath().contains("audio") ? 3 : 2;
        List<File> files = new ArrayList<>();
        collect(mFolder, fileType, files);
        Collections.sort(files);

        String last = uri.getLastPathSegment();
        String rowId = last != null && last.matches("\\d+") ? last : null;
        String column = selection == null ? null : selection.split("=")[0].trim();

        MatrixCursor cursor = new MatrixCursor(projection);
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            String id = String.valueOf(i + 1);
            String data = files.get(i).getPath();
            if ((rowId != null && !rowId.equals(id))
                    || (BaseColumns._ID.equals(column) && !id.equals(selectionArgs[0]))
                    || (MediaStore.MediaColumns.DATA.equals(column) && !data.equals(selectionArgs[0]))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int j = 0; j < projection.length; j++) {
                row[j] = BaseColumns._ID.equals(projection[j]) ? (Object) (i + 1L) : data;
            }
            rows.add(row);
        }
        if (sortOrder != null && sortOrder.toUpperCase().contains("DESC")) {
            Collections.reverse(rows);
        }
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File folder, int fileType, List<File> files) {
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, fileType, files);
            } else if (MyUtil.getFileType(child) == fileType) {
                files.add(child);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
