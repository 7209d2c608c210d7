// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: hands on to
// android.database.sqlite.SQLiteStatement (see SQLiteDatabase: no encryption).
package net.sqlcipher.database;

/**
 * Binds only strings; SQLCipher's version also binds longs, blobs and nulls.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public void close() {
        statement.close();
    }
}
