// Stand-in for the messenger core: its SQLite database, handing on to android.database.sqlite.
package org.telegram.SQLite;

import android.database.Cursor;
import android.database.SQLException;

import java.io.File;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    public SQLiteDatabase(File file) {
        db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /**
     * Runs a query; the args are bound in order to the ?s of the SQL. Column indexes of the
     * cursor are 0-based.
     */
    public SQLiteCursor queryFinalized(String sql, Object... args) throws SQLiteException {
        String[] bindArgs = null;
        if (args != null && args.length > 0) {
            bindArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                bindArgs[i] = args[i] == null ? null : args[i].toString();
            }
        }
        try {
            Cursor cursor = db.rawQuery(sql, bindArgs);
            return new SQLiteCursor(cursor);
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * Compiles one statement; its bind indexes are 1-based.
     */
    public SQLitePreparedStatement executeFast(String sql) throws SQLiteException {
        try {
            return new SQLitePreparedStatement(db.compileStatement(sql));
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }
}
