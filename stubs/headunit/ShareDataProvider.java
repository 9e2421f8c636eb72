/*
 * Stand-in for the head unit's shared state provider (content://com.yftech.mainservice.
 * ShareDataProvider/data/<table>), which the car's main service fills. It keeps one row per table
 * in memory; query answers that row with the asked columns as text, update changes it. It starts
 * as a unit that is on and idle: power on, no voice session, speech or call, forward gear, no
 * camera.
 */
package headunit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ShareDataProvider extends ContentProvider {
    private final Map<String, Map<String, String>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        put("table_system", "vr_state", "0", "tts_state", "0", "power_state", "2",
                "tboxphone_state", "0");
        put("table_bt", "phone_state", "0");
        put("table_car_status", "car_reverse", "2", "car_avm360", "2");
        return true;
    }

    private void put(String table, String... pairs) {
        Map<String, String> row = tables.computeIfAbsent(table, name -> new HashMap<>());
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Map<String, String> row = tables.get(uri.getLastPathSegment());
        if (row == null) return null;
        String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Map<String, String> row = tables.get(uri.getLastPathSegment());
        if (row == null) return 0;
        for (String key : values.keySet()) row.put(key, values.getAsString(key));
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
