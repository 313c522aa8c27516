package adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sqlite.MyDBOpenHelper;

public class Dataconn {

    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;

    public MyDBOpenHelper getMyDBHelper(Context context) {
        // Each call replaces the helper with a new one for xhdata.db.
        myDBHelper = new MyDBOpenHelper(context, "xhdata.db", null, 1);
        return myDBHelper;
    }

    /**
     * Call getMyDBHelper first, since myDBHelper is null until then. The caller must close the
     * returned cursor.
     */
    public Cursor getMyQuery(String mTablename, String[] mResult, String mResultset, String[] mResultags, String mTxt,
            String mPgs, String mOrderTxt) {
        db = myDBHelper.getWritableDatabase();
        Cursor cursor = db.query(mTablename, mResult, mResultset, mResultags, mTxt, mPgs, mOrderTxt);
        return cursor;
    }


}
