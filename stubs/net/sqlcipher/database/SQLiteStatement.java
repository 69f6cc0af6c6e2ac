// Host-only stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: hands on to Android's
// own android.database.sqlite.SQLiteStatement (NO encryption on this host). Only the members called.
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public void close() {
        statement.close();
    }
}
