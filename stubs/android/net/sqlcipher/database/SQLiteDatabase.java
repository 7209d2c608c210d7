// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library has no
// JVM build, so every call is handed on to android.database.sqlite (plain SQLite under Robolectric).
// The password is NOT applied: the database file is opened and written unencrypted.
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

public class SQLiteDatabase {

    /** Only the type of the (always null) factory argument. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** Nothing to load: there is no native library. */
    public static void loadLibs(Context context) {
    }

    /** The password and factory are ignored. Keep this the only overload (the app passes a bare null). */
    public static SQLiteDatabase openOrCreateDatabase(String path, char[] password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CursorWrapper(database.rawQuery(sql, selectionArgs));
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(database.compileStatement(sql));
    }

    public void close() {
        database.close();
    }
}
