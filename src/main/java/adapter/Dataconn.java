/*
 * Creates an SQLite helper for the database file "xhdata.db" at schema version 1 and runs plain
 * queries through it. getMyDBHelper must be called before getMyQuery, because getMyQuery uses the
 * helper stored there. Each call to getMyDBHelper replaces that helper with a new one.
 */
package adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sqlite.MyDBOpenHelper;

public class Dataconn {

    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;

    public MyDBOpenHelper getMyDBHelper(Context context) {
        myDBHelper = new MyDBOpenHelper(context, "xhdata.db", null, 1);
        return myDBHelper;
    }

    public Cursor getMyQuery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        // The returned cursor stays open, and closing it is the caller's job.
        db = myDBHelper.getWritableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        return cursor;
    }


}
