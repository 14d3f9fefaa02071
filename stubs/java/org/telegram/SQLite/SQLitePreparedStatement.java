// Stand-in for the messenger core: a compiled statement of its SQLite layer (bind indexes 1-based).
package org.telegram.SQLite;

import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import org.telegram.tgnet.NativeByteBuffer;

public class SQLitePreparedStatement {
    private final SQLiteStatement statement;

    SQLitePreparedStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindInteger(int index, int value) throws SQLiteException {
        statement.bindLong(index, value);
    }

    public void bindLong(int index, long value) throws SQLiteException {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) throws SQLiteException {
        statement.bindDouble(index, value);
    }

    /**
     * A null string is bound as SQL NULL.
     */
    public void bindString(int index, String value) throws SQLiteException {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    public void bindByteBuffer(int index, NativeByteBuffer value) throws SQLiteException {
        statement.bindBlob(index, value.toByteArray());
    }

    /**
     * Executes the statement with the values bound so far.
     */
    public void step() throws SQLiteException {
        try {
            statement.execute();
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public SQLitePreparedStatement stepThis() throws SQLiteException {
        step();
        return this;
    }

    public void dispose() {
        statement.close();
    }
}
