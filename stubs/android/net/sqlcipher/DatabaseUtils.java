// Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils: hands on to android.database.DatabaseUtils
// (a null string throws NullPointerException, as in SQLCipher).
package net.sqlcipher;

public class DatabaseUtils {
    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
