/*
 * Order screen for one table, reading product data from the local database through Dataconn.
 * onCreate takes the table and operator values from the Intent extras and sets up a category list
 * and a product list. It then loads the categories, all products and the table's consumed totals.
 * Choosing a category or typing in the search box refills the shared Griddatas list. Tapping a
 * product opens a set-menu or single-item add screen, chosen by the product's category, and the
 * cart button opens Cart_Activity. All of these screens start with request code 1, and
 * onActivityResult refreshes the totals or closes this screen according to the result code they
 * return.
 */
package com.norsaria.sjdc;

import adapter.Dataconn;
import adapter.GridSpBean;
import adapter.GridViewSPAdapter;
import adapter.TabListviewAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import sqlite.MyDBOpenHelper;

public class BkddActivity extends AppCompatActivity  implements View.OnClickListener {

    private int REQUEST_CODE = 1;
    private int UPDATE_CODE = 104;

    /**
     * Index into Griddatas of the tapped product; the item click handler sets it before either add
     * screen is started, and both add-screen methods read it.
     */
    private int mposition = -1;

    private ListView listview_lbtab;
    private TabListviewAdapter tabListviewAdapter;
    private ListView gridView;
    private GridViewSPAdapter gridViewSPAdapter;
    // 数据库工具对象
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    private Dataconn dataconn = new Dataconn();
    /**
     * Category names for the left list; getsplbdata puts "全部类别" at index 0 before the database
     * categories, and getspb relies on that position.
     */
    private List<String> datas = new ArrayList<String>();
    /**
     * Current category; "全部类别" means getspbdata applies no category filter.
     */
    private String mSplbmc = "全部类别";
    /**
     * Product rows for the product list, cleared and refilled in place by getspbdata and getspb so
     * the adapter keeps the same list.
     */
    private List<GridSpBean> Griddatas = new ArrayList<GridSpBean>();
    private Button button_open_cart;

    private String czy_Id = "";
    private String madid = "";
    private String ctbh = "";
    private String ctmc = "";
    private int bkrs = 0;
    /**
     * Stays "F" only when the Intent has no extras at all; otherwise it takes whatever the
     * "Jzwxzdzs" extra holds, and both add screens receive it unchanged.
     */
    private String Jzwxzdzs = "F";

    //连接配置==================================================
    private String port_num ;
    private String ip_num ;
    //================================================
    private ImageView closeButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkdd);

        listview_lbtab = findViewById(R.id.listview_lbtab);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            czy_Id = bundle.getString("czyId");//获取上传值
            madid = bundle.getString("madid");

            ctbh = bundle.getString("ctbh");
            ctmc = bundle.getString("ctmc");
            bkrs = bundle.getInt("bkrs");
            Jzwxzdzs = bundle.getString("Jzwxzdzs");
        }
        TextView bkdd_titt_name = findViewById(R.id.bkdd_titt_name);
        // Title is the table number followed by the table name in parentheses, e.g. "A01(Hall)点单".
        bkdd_titt_name.setText(ctbh+"("+ctmc+")点单");
        TextView bkdd_close_menu = findViewById(R.id.bkdd_close_menu);
        bkdd_close_menu.setOnClickListener(this);

        button_open_cart = (Button) findViewById(R.id.button_open_cart);
        button_open_cart.setOnClickListener(this);

        myDBHelper = dataconn.getMyDBHelper(this);
        //==================================================================初始化tab分类
        tabListviewAdapter = new TabListviewAdapter(this, datas);
        listview_lbtab.setAdapter(tabListviewAdapter);

        //==================================================================初始化商品列表
        TextView button_bk_dd_home = findViewById(R.id.button_bk_dd_home);
        gridView = (ListView)findViewById(R.id.gridview_spb);
        // The adapter gets the same totals TextView that getxfsp writes to.
        gridViewSPAdapter = new GridViewSPAdapter(this,Griddatas,button_bk_dd_home);
        gridView.setAdapter(gridViewSPAdapter);

        //==================================================================产品查询
        EditText bkkd_num_EditText = findViewById(R.id.bkkd_num_EditText);
        // Each edit reruns the search, so every keystroke queries the database again; clearing the
        // box matches every product because each pattern becomes '%%'.
        bkkd_num_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String mSpxxStr = s.toString();
                getspb(mSpxxStr);
            }
        });

        //分类====================================================================
        listview_lbtab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Marks the tapped category as current in the tab adapter before the products for
                // that category are reloaded.
                tabListviewAdapter.setClick(true);
                tabListviewAdapter.setmCurrentItem(position);
                tabListviewAdapter.notifyDataSetChanged();
                mSplbmc = datas.get(position);
                getspbdata(mSplbmc);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                mposition = position;
                String mSplb = Griddatas.get(mposition).getmSplb();
                // Products in the "套餐" category open the set-menu add screen and all others open
                // the single-item screen; both get the same bundle keys.
                if(mSplb.equals("套餐")){
                    gobkddtctjActivity();//订单套餐添加框
                }else{
                    gobkdddptjActivity();//订单单品添加框
                }
            }
        });
        //加载数据==================================================================
        getsplbdata();
        // Runs after getsplbdata so datas already holds "全部类别" at index 0; getxfsp then fills in
        // the totals for this table.
        getspbdata(mSplbmc);
        getxfsp(ctbh);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closing returns "F" with result code 104.
            case R.id.bkdd_close_menu:
                CloseMy("F");
                break;
            case R.id.button_open_cart:
                gocartActivity();
                break;
        }
    }
    //返回=====================================================================
    public void CloseMy(String mAcValue) {
        Intent intent = new Intent();
        intent.putExtra("value", mAcValue);
        intent.putExtra("mtwbh", ctbh);
        setResult(UPDATE_CODE, intent);
        finish();
    }
    //购物车=====================================================================
    private void gocartActivity() {
        // The cart screen gets the table and operator values but not Jzwxzdzs.
        Bundle bundle = new Bundle();
        bundle.putString("madid", madid);
        bundle.putString("czyId", czy_Id);

        bundle.putString("ctbh", ctbh);
        bundle.putString("ctmc", ctmc);
        bundle.putInt("bkrs", bkrs);
        Intent intent = new Intent(this, Cart_Activity.class);
        intent.putExtras(bundle);

        // Uses the same request code as the add screens, so onActivityResult tells their results
        // apart only by result code.
        startActivityForResult(intent, REQUEST_CODE);
    }
    //单品添加==================================================================
    private void gobkdddptjActivity() {
        // Copies the tapped product's fields out of Griddatas at mposition; the price is passed
        // under "xsdj" and the dz_bl value under "dzbl".
        String mSplb = Griddatas.get(mposition).getmSplb();
        String mSpbh = Griddatas.get(mposition).getmSpbh();
        String mSpmc = Griddatas.get(mposition).getmSpmc();
        String mSpdw = Griddatas.get(mposition).getmSpdw();
        Double mSpdj = Griddatas.get(mposition).getmSpdj();
        Double mDzbl = Griddatas.get(mposition).getmDzbl();
        String mCptp = Griddatas.get(mposition).getmCptp();

        Bundle bundle = new Bundle();
        bundle.putString("madid", madid);
        bundle.putString("czyId", czy_Id);
        bundle.putString("ctbh", ctbh);
        bundle.putString("ctmc", ctmc);
        bundle.putInt("bkrs", bkrs);
        bundle.putString("Jzwxzdzs", Jzwxzdzs);
        bundle.putString("splb", mSplb);
        bundle.putString("spbh", mSpbh);
        bundle.putString("spmc", mSpmc);
        bundle.putString("spdw", mSpdw);
        bundle.putDouble("xsdj", mSpdj);
        bundle.putDouble("dzbl", mDzbl);
        bundle.putString("cptp", mCptp);
        Intent intent = new Intent(BkddActivity.this,BkdddptjActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent,REQUEST_CODE);
    }
    //套餐添加==========================================================================
    private void gobkddtctjActivity() {
        String mSplb = Griddatas.get(mposition).getmSplb();
        String mSpbh = Griddatas.get(mposition).getmSpbh();
        String mSpmc = Griddatas.get(mposition).getmSpmc();
        String mSpdw = Griddatas.get(mposition).getmSpdw();
        Double mSpdj = Griddatas.get(mposition).getmSpdj();
        Double mDzbl = Griddatas.get(mposition).getmDzbl();
        String mCptp = Griddatas.get(mposition).getmCptp();

        Bundle bundle = new Bundle();
        bundle.putString("madid", madid);
        bundle.putString("czyId", czy_Id);
        bundle.putString("ctbh", ctbh);
        bundle.putString("ctmc", ctmc);
        bundle.putInt("bkrs", bkrs);
        bundle.putString("Jzwxzdzs", Jzwxzdzs);
        bundle.putString("splb", mSplb);
        bundle.putString("spbh", mSpbh);
        bundle.putString("spmc", mSpmc);
        bundle.putString("spdw", mSpdw);
        bundle.putDouble("xsdj", mSpdj);
        bundle.putDouble("dzbl", mDzbl);
        bundle.putString("cptp", mCptp);

        Intent intent = new Intent(BkddActivity.this,BkddtctjActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent,REQUEST_CODE);
    }
    //==========================================================================
    private void getsplbdata(){
        // Adds the fixed "全部类别" entry first, then one entry per splb row in px_id order; the list
        // is not cleared here, and onCreate calls this once.
        @SuppressLint("Recycle")
        Cursor cursor = dataconn.getMyQuery("splb", null, null, null, null, null, "px_id ASC");
        datas.add("全部类别");
        if (cursor.moveToFirst()) {
            do {
                String mSplb = cursor.getString(cursor.getColumnIndex("sp_lb"));
                datas.add(mSplb);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    //==========================================================================
    private void getspbdata(String mSplbmc){
        Griddatas.clear();
        @SuppressLint("Recycle")
        Cursor cursor;
        // "全部类别" lists every spb row; any other name selects rows whose sp_lb equals it, bound as
        // a query argument. Both queries are ordered by px_id.
        if(mSplbmc.equals("全部类别")){
            cursor = dataconn.getMyQuery("spb", null, null, null, null, null, "px_id ASC");
        }else{
            cursor = dataconn.getMyQuery("spb", null, "sp_lb=?", new String[] {mSplbmc}, null, null, "px_id ASC");
        }
        if (cursor.moveToFirst()) {
            do {
                GridSpBean gridSpBean = new GridSpBean();
                String mSpbh = cursor.getString(cursor.getColumnIndex("sp_bh"));
                String mSpmc = cursor.getString(cursor.getColumnIndex("sp_mc"));
                String mSpjp = cursor.getString(cursor.getColumnIndex("sp_jp"));
                String mSplb = cursor.getString(cursor.getColumnIndex("sp_lb"));
                String mSpdw = cursor.getString(cursor.getColumnIndex("sp_dw"));
                double mSpdj = cursor.getDouble(cursor.getColumnIndex("xs_dj"));
                double mDzbl = cursor.getDouble(cursor.getColumnIndex("dz_bl"));
                String mCptp = cursor.getString(cursor.getColumnIndex("cp_tp"));
                gridSpBean.setmSpbh(mSpbh);
                gridSpBean.setmSpmc(mSpmc);
                gridSpBean.setmSpjp(mSpjp);
                gridSpBean.setmSplb(mSplb);
                gridSpBean.setmSpdw(mSpdw);
                gridSpBean.setmSpdj(mSpdj);
                gridSpBean.setmDzbl(mDzbl);
                gridSpBean.setmCptp(mCptp);
                // Each row also carries the table number, table name and guest count, with the
                // count stored as a String.
                gridSpBean.setmCtbh(ctbh);
                gridSpBean.setmCtmc(ctmc);
                gridSpBean.setmBkrs(bkrs+"");
                Griddatas.add(gridSpBean);
            } while (cursor.moveToNext());
        }
        // The adapter is told about the change only after the whole list has been rebuilt.
        gridViewSPAdapter.notifyDataSetChanged();
        cursor.close();
    }
    //产品搜索==========================================================================
    private void getspb(String mSpxxStr){
        // Any search resets the category selection to index 0, "全部类别", because the search runs
        // across all categories.
        tabListviewAdapter.setClick(true);
        tabListviewAdapter.setmCurrentItem(0);
        tabListviewAdapter.notifyDataSetChanged();
        mSplbmc = datas.get(0);
        Griddatas.clear();
        // 转义单引号，防止输入破坏查询语句
        String mSafeStr = mSpxxStr.replace("'", "''");
        @SuppressLint("Recycle")
        Cursor cursor;
        // The typed text, with quotes doubled (it's becomes it''s), is matched anywhere in sp_bh,
        // sp_mc or sp_jp; typing ab gives sp_bh LIKE '%ab%' or sp_mc LIKE '%ab%' or sp_jp LIKE
        // '%ab%', ordered by px_id.
        cursor = dataconn.getMyQuery("spb", null,
                "sp_bh LIKE '%" + mSafeStr+"%'"
                +" or sp_mc LIKE '%" + mSafeStr+"%'"
                +" or sp_jp LIKE '%" + mSafeStr+"%'"
                , null, null, null, "px_id ASC");
        if (cursor.moveToFirst()) {
            do {
                GridSpBean gridSpBean = new GridSpBean();
                String mSpbh = cursor.getString(cursor.getColumnIndex("sp_bh"));
                String mSpmc = cursor.getString(cursor.getColumnIndex("sp_mc"));
                String mSpjp = cursor.getString(cursor.getColumnIndex("sp_jp"));
                String mSplb = cursor.getString(cursor.getColumnIndex("sp_lb"));
                String mSpdw = cursor.getString(cursor.getColumnIndex("sp_dw"));
                double mSpdj = cursor.getDouble(cursor.getColumnIndex("xs_dj"));
                double mDzbl = cursor.getDouble(cursor.getColumnIndex("dz_bl"));
                String mCptp = cursor.getString(cursor.getColumnIndex("cp_tp"));
                gridSpBean.setmSpbh(mSpbh);
                gridSpBean.setmSpmc(mSpmc);
                gridSpBean.setmSpjp(mSpjp);
                gridSpBean.setmSplb(mSplb);
                gridSpBean.setmSpdw(mSpdw);
                gridSpBean.setmSpdj(mSpdj);
                gridSpBean.setmDzbl(mDzbl);
                gridSpBean.setmCptp(mCptp);
                gridSpBean.setmCtbh(ctbh);
                gridSpBean.setmCtmc(ctmc);
                gridSpBean.setmBkrs(bkrs+"");
                Griddatas.add(gridSpBean);
            } while (cursor.moveToNext());
        }
        gridViewSPAdapter.notifyDataSetChanged();
        cursor.close();
    }

    //==================================================================================================
    private void getxfsp(String mctbhStr){
        // This is the same TextView the product adapter received in onCreate.
        TextView button_bk_dd_home = findViewById(R.id.button_bk_dd_home);

        // Sums xf_sl and xf_je over the xfsp rows for the given table whose tc_nr is 'F'; the
        // aggregate query yields a single row, so moveToFirst reads both sums.
        @SuppressLint("Recycle")
        Cursor cursor = dataconn.getMyQuery("xfsp", new String[] {"SUM(xf_sl) AS xf_sl", "SUM(xf_je) AS xf_je"}, "ct_bh = ? and tc_nr='F'", new String[] {mctbhStr}, null, null, null);
        double xf_sl = 0.00 ;
        double xf_je = 0.00 ;
        if (cursor.moveToFirst()) {
            xf_sl = cursor.getDouble(cursor.getColumnIndex("xf_sl"));
            xf_je = cursor.getDouble(cursor.getColumnIndex("xf_je"));
        }
        // Both values are formatted to two decimals, then trailing zeros and a trailing dot are
        // stripped, e.g. 3.50 becomes "3.5", 2.00 becomes "2" and 0.00 becomes "0".
        button_bk_dd_home.setText(String.format("%.2f", xf_sl).replaceAll("0*$","").replaceAll("\\.$","")  +"件商品 ￥"+String.format("%.2f", xf_je).replaceAll("0*$","").replaceAll("\\.$",""));
        cursor.close();
    }

    //线程暂停
    private void  TimeSleep(int mInt) {
        try {
            Thread.sleep(mInt);
        } catch (Exception e) {
        }
    }
    //回调函数===============================================================================================
    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from screens started here with request code 1; result codes other
        // than those listed below leave the screen unchanged.
        if(REQUEST_CODE==requestCode){
            String result;
            switch (resultCode) {
                // 107 with value "T" closes this screen as well, returning "F" to its own caller.
                case 107://退出
                    result = data.getStringExtra("value");
                    String mtwbh = data.getStringExtra("mtwbh");
                    if (result.equals("T")) {
                        CloseMy("F");
                    }
                    break;
                // 106 and 105 with value "T" reload the totals for the table number the child
                // returned under "mtwbh".
                case 106://更新
                case 105://单品
                    result = data.getStringExtra("value");
                    mtwbh = data.getStringExtra("mtwbh");
                    if (result.equals("T")) {
                        getxfsp(mtwbh);
                    }
                    break;
            }
        }

    }

}
