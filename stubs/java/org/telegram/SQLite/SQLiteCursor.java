// Stand-in for the messenger core: a query cursor of its SQLite layer (column indexes 0-based).
// The rows are read when the query runs and the Android cursor is closed at once, so a cursor
// its caller never disposes holds no database resources.
package org.telegram.SQLite;

import android.database.Cursor;

import org.telegram.tgnet.NativeByteBuffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Copies each row into boxed values by the column's SQLite type, then answers getters from the row
 * next() moved to; numeric getters go through double, so a text column that is not wholly a number
 * reads as 0, where SQLite's own conversion takes its leading numeric prefix ("12abc" giving 12),
 * and an integer stored as text loses precision beyond 2^53.
 */
public class SQLiteCursor {
    private final ArrayList<Object[]> rows = new ArrayList<>();
    private int position = -1;

    SQLiteCursor(Cursor cursor) {
        try {
            int columns = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row[i] = cursor.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        default:
                            row[i] = null;
                    }
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
    }

    public boolean next() throws SQLiteException {
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    private Object value(int column) throws SQLiteException {
        if (position < 0 || position >= rows.size()) {
            throw new SQLiteException("no current row");
        }
        Object[] row = rows.get(position);
        if (column < 0 || column >= row.length) {
            throw new SQLiteException("no column " + column);
        }
        return row[column];
    }

    private double number(int column) throws SQLiteException {
        Object value = value(column);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public int intValue(int column) throws SQLiteException {
        return (int) longValue(column);
    }

    public long longValue(int column) throws SQLiteException {
        Object value = value(column);
        if (value instanceof Long) {
            return (Long) value;
        }
        return (long) number(column);
    }

    public double doubleValue(int column) throws SQLiteException {
        return number(column);
    }

    public String stringValue(int column) throws SQLiteException {
        Object value = value(column);
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value != null ? value.toString() : null;
    }

    /**
     * The column's bytes as a buffer to read from, or null when the column is null.
     */
    public NativeByteBuffer byteBufferValue(int column) throws SQLiteException {
        Object value = value(column);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return new NativeByteBuffer((byte[]) value);
        }
        return new NativeByteBuffer(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void dispose() {
        rows.clear();
        position = -1;
    }
}
