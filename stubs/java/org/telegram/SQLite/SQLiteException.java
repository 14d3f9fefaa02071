// Stand-in for the messenger core: the checked exception of its SQLite layer.
package org.telegram.SQLite;

public class SQLiteException extends Exception {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
