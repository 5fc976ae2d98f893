package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A unit of work on one table of the app's database, run by FlipboardManager.runInTransaction or
 * runInTable. While {@link #execute()} runs, {@link #db} and {@link #table} are set, and
 * {@link #cursor} holds the rows of the last {@link #query}.
 */
public abstract class TableTransaction {
    protected SQLiteDatabase db;
    protected String table;
    protected Cursor cursor;

    protected abstract void execute();

    void run(SQLiteDatabase db, String table) {
        this.db = db;
        this.table = table;
        try {
            execute();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void query(String sql, String... args) {
        if (cursor != null) {
            cursor.close();
        }
        cursor = db.rawQuery(sql, args);
    }

    /** Returns the new row's id, or -1 when the row could not be inserted. */
    public int insert(ContentValues values) {
        return (int) db.insert(table, null, values);
    }

    /** Returns whether any row was updated. */
    public boolean update(ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args) > 0;
    }

    public int delete(String where, String[] args) {
        return db.delete(table, where, args);
    }

    public boolean tableExists(String name) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name})) {
            return c.moveToNext();
        }
    }

    public boolean hasColumn(String column) {
        return cursor.getColumnIndex(column) >= 0;
    }

    public long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public byte[] getBlob(String column) {
        return cursor.getBlob(cursor.getColumnIndexOrThrow(column));
    }
}
