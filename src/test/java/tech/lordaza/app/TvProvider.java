/*
 * The system TV provider (authority android.media.tv) as a TV device has it and Robolectric doesn't:
 * channels, preview programs (listed per ?channel=), Watch Next programs and channel logos, kept
 * in memory. Like the system's, it fills package_name with the caller's package.
 */
package tech.lordaza.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.tvprovider.media.tv.TvContractCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Answers TvContractCompat.AUTHORITY in memory; each table is a map from row id to ContentValues,
 * created on first use, and every operation except the logo file is synchronized.
 */
final class TvProvider extends ContentProvider {
    /**
     * LinkedHashMap keeps insertion order, so rows and query list rows as inserted, which TvTest's
     * programs() relies on for feed order.
     */
    private final Map<String, Map<Long, ContentValues>> tables = new HashMap<>();
    /**
     * One counter for all tables, so ids are unique across tables; it is pre-incremented, so the
     * first id is 1.
     */
    private long next;

    static TvProvider install() { return Robolectric.setupContentProvider(TvProvider.class, TvContractCompat.AUTHORITY); }

    /**
     * Returns a new list each time; the ContentValues inside are the provider's own rows.
     */
    synchronized List<ContentValues> rows(String table) { return new ArrayList<>(table(table).values()); }

    /**
     * The cache file holding a channel's logo, which openFile opens and tests check is non-empty.
     */
    File logo(long channel) { return new File(getContext().getCacheDir(), "tv-logo-" + channel); }

    private Map<Long, ContentValues> table(String name) { return tables.computeIfAbsent(name, key -> new LinkedHashMap<>()); }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return null; }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String channel = uri.getQueryParameter("channel");
        for (Map.Entry<Long, ContentValues> row : table(uri.getPathSegments().get(0)).entrySet()) {
            // With ?channel=, rows whose channel_id string differs are skipped, so ?channel=3
            // lists only that channel's programs.
            if (channel != null && !channel.equals(row.getValue().getAsString(TvContractCompat.PreviewPrograms.COLUMN_CHANNEL_ID))) continue;
            Object[] values = new Object[projection.length];
            // The "_id" column comes from the map key; a column missing from the row is null.
            for (int index = 0; index < projection.length; index++) values[index] = "_id".equals(projection[index]) ? row.getKey() : row.getValue().get(projection[index]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The caller's values are copied before package_name is set, so the passed ContentValues
        // stay unchanged.
        ContentValues row = new ContentValues(values);
        row.put("package_name", getContext().getPackageName());
        table(uri.getPathSegments().get(0)).put(++next, row);
        return ContentUris.withAppendedId(uri, next);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The row id is the URI's last segment; an unknown id updates nothing and returns 0,
        // otherwise the values are merged into the row.
        ContentValues row = table(uri.getPathSegments().get(0)).get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return table(uri.getPathSegments().get(0)).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    /** Channel logos: content://android.media.tv/channel/<id>/logo. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The second path segment is the channel id; a missing logo file makes opening throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(logo(Long.parseLong(uri.getPathSegments().get(1))), ParcelFileDescriptor.parseMode(mode));
    }
}
