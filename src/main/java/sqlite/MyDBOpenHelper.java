/*
 * Defines the SQLite schema for the app through Android's SQLiteOpenHelper. On first creation of
 * the database file it creates twelve tables, each keyed by an autoincrement id. Rows in different
 * tables refer to each other only through shared code columns such as ct_bh, sp_bh, tc_bh and
 * zf_bh, with no declared foreign keys. A private helper checks for a column by reading the column
 * names of an empty query.
 */
package sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDBOpenHelper extends SQLiteOpenHelper {
    //要添加一个构造函数
    //版本号存在于创建的数据库中，建议从1开始 每次升级增加1
    public MyDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The framework compares version with the version stored in the file, and calls onCreate
        // when there is no file or onUpgrade when version is higher.
        super(context, name, factory, version);
    }

    //当数据库第一次被创建的时候调用这个方法 ，进行创建表
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.e(TAG, "MyDBOpenHelper:执行了 onCreate");
        // Runs once per database file, so a table or column added here reaches an existing install
        // only through onUpgrade after the version is raised.
        sqLiteDatabase.execSQL("CREATE TABLE qyb(id INTEGER PRIMARY KEY AUTOINCREMENT,qy_mc VARCHAR(30))");
        // SQLite does not enforce VARCHAR lengths, so values longer than the declared size are
        // still stored in full.
        sqLiteDatabase.execSQL("CREATE TABLE ctb(id INTEGER PRIMARY KEY AUTOINCREMENT,ct_bh VARCHAR(20),ct_mc VARCHAR(30),ct_qy VARCHAR(30),ct_zt VARCHAR(10),yj_sd VARCHAR(10),ct_zw INTEGER,bk_rs INTEGER,hb_zt VARCHAR(10),sf_zt VARCHAR(10),zt_bh VARCHAR(20))");
        sqLiteDatabase.execSQL("CREATE TABLE splb(id INTEGER PRIMARY KEY AUTOINCREMENT,sp_lb VARCHAR(30),px_id INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE spb(id INTEGER PRIMARY KEY AUTOINCREMENT,sp_bh VARCHAR(20),sp_mc VARCHAR(30),sp_jp VARCHAR(20),sp_lb VARCHAR(20),sp_dw VARCHAR(20),xs_dj REAL,dz_bl REAL,cp_tp VARCHAR(20),px_id INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE tccf(id INTEGER PRIMARY KEY AUTOINCREMENT,tc_bh VARCHAR(10),sp_bh VARCHAR(20),sp_mc VARCHAR(30),sp_jp VARCHAR(20),sp_lb VARCHAR(20),sp_dw VARCHAR(20),xs_dj REAL,s_l REAL,sp_th VARCHAR(10),th_cf VARCHAR(10),th_bh VARCHAR(10),j_j REAL)");
        sqLiteDatabase.execSQL("CREATE TABLE zflx(id INTEGER PRIMARY KEY AUTOINCREMENT,lx_mc VARCHAR(20))");
        sqLiteDatabase.execSQL("CREATE TABLE tyzf(id INTEGER PRIMARY KEY AUTOINCREMENT,zf_bh VARCHAR(10),zf_mc VARCHAR(30),zf_jp VARCHAR(20),lx_mc VARCHAR(20),sf_jj VARCHAR(10),jj_je REAL,jj_fs VARCHAR(20))");
        sqLiteDatabase.execSQL("CREATE TABLE spzf(id INTEGER PRIMARY KEY AUTOINCREMENT,sp_bh VARCHAR(10),zf_bh VARCHAR(10),zf_mc VARCHAR(30),zf_jp VARCHAR(20),lx_mc VARCHAR(20),sf_jj VARCHAR(10),jj_je REAL,jj_fs VARCHAR(20))");
        sqLiteDatabase.execSQL("CREATE TABLE xfzd(id INTEGER PRIMARY KEY AUTOINCREMENT,ct_bh VARCHAR(20),ct_mc VARCHAR(30),bk_rs VARCHAR(20))");
        sqLiteDatabase.execSQL("CREATE TABLE xfsp(id INTEGER PRIMARY KEY AUTOINCREMENT,ct_bh VARCHAR(20),sp_lb VARCHAR(30),sp_bh VARCHAR(20),sp_mc VARCHAR(30),sp_dw VARCHAR(20),xf_sl REAL,sp_dj REAL,dz_bl REAL,xf_je REAL,yh_je REAL,sp_zt VARCHAR(20),bz_xx VARCHAR(225),zh_sp VARCHAR(20),tc_nr VARCHAR(20),tc_bh VARCHAR(20),tc_mc VARCHAR(30),dc_id REAL,tcdc_id REAL,cp_zt VARCHAR(10))");
        sqLiteDatabase.execSQL("CREATE TABLE zcbz(id INTEGER PRIMARY KEY AUTOINCREMENT,bz_mc VARCHAR(20))");
        sqLiteDatabase.execSQL("CREATE TABLE tcly(id INTEGER PRIMARY KEY AUTOINCREMENT,ly_bh VARCHAR(20),ly_mc VARCHAR(30),ly_jp VARCHAR(20))");
    }
    /**
     * 检查表中是否存在某列
     * @param db 数据库
     * @param tableName 表名
     * @param columnName 要检查的列名
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            // 只查询表结构，不取数据
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

            // 检查列是否存在
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                exists = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "columnExists..." + e.getMessage());
        } finally {
            // 关闭游标
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exists;
    }
    private static final String TAG="ttit";
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
