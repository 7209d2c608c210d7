// Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher's native library has no JVM build): the
// android.database.Cursor interface under SQLCipher's name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
