/*
 * Records one item for table ctbh and adds it to the local SQLite tables, then closes and reports
 * back to the caller. onCreate reads the item and table from the intent extras, fills the labels
 * and loads note options from tyzf into a grid. Tapping an option toggles it in the
 * semicolon-separated note. The plus and minus buttons and the spdptj_zs toggle keep quantity,
 * ratio and discount text in step. Submit computes the amounts from those texts, takes the next
 * dc_id from getmaxdcid, packs one pipe-delimited string that addbkdptj splits and inserts, and
 * CloseMy returns the table number.
 */
package com.norsaria.sjdc;

import adapter.Dataconn;
import adapter.DecimalInputTextWatcher;
import adapter.GridBzxxBean;
import adapter.RecyclerviewZfbzAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sqlite.MyDBOpenHelper;

/**
 * One onClick handles all four clickable views registered in onCreate and dispatches on the view
 * id.
 */
public class BkdddptjActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    private RecyclerView gridView;//网格控件
    private RecyclerviewZfbzAdapter gridViewSPbzAdapter;
    private Dataconn dataconn;
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    private ImageView dp_recyclegrid_image;//点菜类项目类别图片

    private TextView spdptj_dzbl;//打折比例
    private TextView spdptj_yhje;//优惠金额
    private CheckBox spdptj_zs;//是否赠送
    private CheckBox spdptj_dj;//是否叫菜
    private EditText spdptj_bzxx;//备注信息
    private EditText spdptj_num_sl;//数量
    private TextView textView;
    /**
     * These defaults only hold when the intent has no extras bundle; otherwise each value is
     * replaced by the bundle entry.
     */
    private String czy_Id = "";//操作员账号ID
    private String madid = "";//待遇ID
    private String ctbh = "";//餐台编号
    private String ctmc = "";//餐台名称
    private int bkrs = 0;//用餐人数
    /**
     * In onCreate only the exact value "T" disables spdptj_zs; any other value leaves it enabled.
     */
    private String Jzwxzdzs = "F";//为T时禁止赠送

    //传递值
    private String spmc;//商品名称
    private String spdw;//商品单位
    private String splb;//商品类别
    private String cptp;//菜品图片
    private String spbh;//商品编号
    private double xsdj;//销售单价
    /**
     * The ratio as passed in and never changed, so unchecking spdptj_zs can restore it; submit
     * reads the ratio from spdptj_dzbl's text instead.
     */
    private double dzbl;//打折比例

    //公共参数
    private int REQUEST_CODE = 1; //请求码
    /**
     * Sent as the result code by CloseMy on both close and submit.
     */
    private int UPDATE_CODE = 105;  //返回码
    /**
     * The same list instance backs the adapter, so getspbzdata clears and refills it in place
     * rather than replacing it.
     */
    private List<GridBzxxBean> datas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkdddptj);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");
            ctbh = bundle.getString("ctbh");
            ctmc = bundle.getString("ctmc");
            // Bundle.getInt and getDouble give 0 when the key is absent, so a missing price or
            // ratio shows as 0.
            bkrs = bundle.getInt("bkrs");
            Jzwxzdzs = bundle.getString("Jzwxzdzs");

            splb = bundle.getString("splb");
            spbh = bundle.getString("spbh");
            spmc = bundle.getString("spmc");
            spdw = bundle.getString("spdw");
            xsdj = bundle.getDouble("xsdj");
            dzbl = bundle.getDouble("dzbl");
            cptp = bundle.getString("cptp");
        }
        //实例化类
        dataconn = new Dataconn();
        spdptj_num_sl = (EditText) findViewById(R.id.spdptj_num_sl);
        spdptj_num_sl.addTextChangedListener(new DecimalInputTextWatcher(spdptj_num_sl, 6, 3)); //输入框只允许数字金额输入
        ImageView ad_recyclegrid_jiandan = (ImageView) findViewById(R.id.ad_recyclegrid_jiandan);
        ImageView ad_recyclegrid_jiadan = (ImageView) findViewById(R.id.ad_recyclegrid_jiadan);
        TextView dptj_close_menu = (TextView) findViewById(R.id.dptj_close_menu);
        Button dpdt_add_button = (Button) findViewById(R.id.dpdt_add_button);
        ad_recyclegrid_jiandan.setOnClickListener(this);
        ad_recyclegrid_jiadan.setOnClickListener(this);
        dptj_close_menu.setOnClickListener(this);
        dpdt_add_button.setOnClickListener(this);

        //======控件实例化其他功能
        TextView spdptj_spmc = (TextView) findViewById(R.id.spdptj_spmc);//商品名称
        TextView spdptj_spdj = (TextView) findViewById(R.id.spdptj_spdj);//商品单价
        spdptj_bzxx = (EditText) findViewById(R.id.spdptj_bzxx);//备注信息
        spdptj_dzbl = (TextView) findViewById(R.id.spdptj_dzbl);//折扣比例
        spdptj_yhje = (TextView) findViewById(R.id.spdptj_yhje);//优惠金额
        spdptj_dj = (CheckBox) findViewById(R.id.spdptj_dj);//叫菜
        spdptj_zs = (CheckBox) findViewById(R.id.spdptj_zs);//赠送
        if (Jzwxzdzs.equals("T")) {
            spdptj_zs.setEnabled(false);
        } else {
            spdptj_zs.setEnabled(true);
        }

        spdptj_spmc.setText(spmc);
        // xsdj is joined through Double's string form, so a price of 20 shows as "￥20.0/" followed
        // by spdw.
        spdptj_spdj.setText("￥" + xsdj + "/" + spdw);

        //格式化打折比例
        DecimalFormat decimalFormat1 = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));//格式化小数
        // "#.00" always shows two decimals with no leading zero: 1 becomes "1.00" and 0.85 becomes
        // ".85". The separator is always '.', whatever the device's locale, since the texts are
        // parsed back on submit.
        String dzbl_new = decimalFormat1.format(dzbl);
        spdptj_dzbl.setText(dzbl_new);

        // Kept in a field because addbkdptj opens its writable database from this helper.
        myDBHelper = dataconn.getMyDBHelper(BkdddptjActivity.this);
        gridView = (RecyclerView) findViewById(R.id.gridview);
        //实例化GridLayoutManager
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4, OrientationHelper.VERTICAL, false);
        //设置为垂直布局
        gridView.setLayoutManager(gridLayoutManager);
        gridViewSPbzAdapter = new RecyclerviewZfbzAdapter(this, datas);
        gridView.setAdapter(gridViewSPbzAdapter);
        // Must come after the adapter is created, since getspbzdata calls notifyDataSetChanged on
        // it.
        getspbzdata();//取得备注选项
        gridViewSPbzAdapter.setOnItemClickLitener(new RecyclerviewZfbzAdapter.OnItemClickLitener() {
            @Override
            public Void onItemClick(View view, int position) {
                String bzxx = spdptj_bzxx.getText().toString().trim();
                String mzfxx = datas.get(position).getmZfmc();
                // cs counts separators in the current note; an option is appended only while there
                // are fewer than 4, so taps build at most five options, e.g. "a;b;c;d;e" ignores a
                // sixth tap.
                int cs = countOccurrences(bzxx, ";");
                // Wrapping both sides in ';' matches whole options only, so with note "微辣" the
                // option "辣" is not found and is appended instead.
                if ((";" + bzxx + ";").contains(";" + mzfxx + ";")) {
                    // Needed because replacing the only option leaves ";", and substring(1, 0)
                    // would then throw.
                    if (bzxx.equals(mzfxx)) {
                        spdptj_bzxx.setText("");
                    } else {
                        // Whole options only, wherever x sits: "a;b" minus b gives "a", and
                        // "辣;微辣" minus 辣 gives "微辣".
                        String bzxx_new = (";" + bzxx + ";").replace(";" + mzfxx + ";", ";");
                        // Drops the ';' added at each end for matching.
                        String bzxx_final = bzxx_new.substring(1, bzxx_new.length() - 1);
                        spdptj_bzxx.setText(bzxx_final);
                    }
                } else {
                    if (bzxx.equals("")) {
                        spdptj_bzxx.setText(mzfxx);
                    } else {
                        if (cs < 4) {
                            spdptj_bzxx.setText(bzxx + ";" + mzfxx);
                        }
                    }
                }
                // The listener interface declares a Void return, so null is the only value to
                // give.
                return null;
            }
        });

        //赠送
        spdptj_zs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A gift sets the discount to the full price times quantity and the ratio to 0.00.
                // Unchecking sets 0.00 off and restores the dzbl passed in. An empty quantity
                // defaults to 1 first, as on submit.
                if (isChecked) {
                    if (spdptj_num_sl.getText().toString().trim().equals("")) {
                        spdptj_num_sl.setText("1");
                    }
                    // The discount is the full price times quantity: price 20 and quantity 3 give
                    // 60.00.
                    Double dsl = Double.parseDouble(spdptj_num_sl.getText().toString());
                    Double dyhje = xsdj * dsl;
                    DecimalFormat decimalFormat1 = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));//格式化小数
                    String yhje_new = decimalFormat1.format(dyhje);
                    spdptj_yhje.setText(yhje_new);
                    spdptj_dzbl.setText("0.00");
                } else {
                    spdptj_yhje.setText("0.00");
                    // Restores the ratio shown in onCreate, formatted the same way.
                    spdptj_dzbl.setText(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(dzbl));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_recyclegrid_jiandan:
                sljianshao();
                break;
            case R.id.ad_recyclegrid_jiadan:
                sljiashao();
                break;
            case R.id.dptj_close_menu:
                CloseMy("F");
                break;
            case R.id.dpdt_add_button://提交
                if (spdptj_num_sl.getText().toString().trim().equals("")) {
                    spdptj_num_sl.setText("1");
                }
                // Taken before the insert, so the new row gets one more than the highest dc_id
                // already stored for this table.
                int dcid = getmaxdcid();
                // The ratio is read back from the text view rather than the dzbl field, so the
                // gift toggle's 0.00 takes effect. Its "#.00" text, such as ".85", still
                // parses.
                Double dzbl = Double.parseDouble(spdptj_dzbl.getText().toString());
                Double sl = Double.parseDouble(spdptj_num_sl.getText().toString());
                // xfje is the charged amount and is stored as xf_je; yhje is the discount and is
                // stored as yh_je. For example, price 20, quantity 2 and ratio 0.80 give 32.00
                // charged and 8.00 off; a gift (ratio 0.00) gives 0.00 charged and 40.00 off.
                Double xfje = xsdj * sl * dzbl;
                Double yhje = xsdj * sl * (1 - dzbl);
                DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                String sl_new = spdptj_num_sl.getText().toString().trim();
                // Double's string form such as "20.0" is parsed back by addbkdptj.
                String dj_new = xsdj + "";
                String dzbl_new = spdptj_dzbl.getText().toString().trim();
                String xfje_new = df.format(xfje);
                String yhje_new = df.format(yhje);
                String sfzs_new = "";
                if (spdptj_zs.isChecked()) {
                    sfzs_new = "赠送";
                }
                String bzxx_new = spdptj_bzxx.getText().toString().trim();
                String dcid_new = dcid + "";
                String cpzt_new = "";
                if (spdptj_dj.isChecked()) {
                    cpzt_new = "等叫";
                } else {
                    cpzt_new = "即起";
                }

                // Field order must match the indexes read in addbkdptj: 10 is the gift marker, 11
                // the note, 12 and 13 fixed values, 14 and 15 empty, 16 dcid, 17 zero, 18
                // cpzt_new; the trailing "0" at index 19 is never read.
                String BkdData = ctbh + "|" + splb + "|" + spbh + "|" + spmc + "|" + spdw + "|" + sl_new + "|" + dj_new + "|" + dzbl_new + "|" + xfje_new + "|" + yhje_new
                        + "|" + sfzs_new + "|" + bzxx_new + "|否|F|||" + dcid_new + "|0|" + cpzt_new + "|0";
                addbkdptj(BkdData);
                // The toast is shown before the insert result is checked; db.insert's return value
                // is not examined.
                Toast.makeText(BkdddptjActivity.this, spmc + " 添加成功！", Toast.LENGTH_SHORT).show();

                // "T" lets the caller tell a submitted item from the plain close, which sends "F".
                CloseMy("T");
                break;
        }
    }

    /**
     * Both the value flag and the table number ride back in the result intent; finish then returns
     * control to the caller.
     */
    public void CloseMy(String Acvalue) {
        Intent i = new Intent();
        i.putExtra("value", Acvalue);
        i.putExtra("mtwbh", ctbh);
        setResult(UPDATE_CODE, i);
        finish();
    }

    /**
     * Opens its own writable database and closes it at the end, so each submit is a separate open
     * and close.
     */
    public void addbkdptj(String Data) {
        db = myDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        //查询xfzd是否有该桌位号基础数据，没有添加
        String selection = "ct_bh=?";
        // Only existence matters: any row in xfzd for ctbh means the table header is already
        // present.
        Cursor cursort = db.query("xfzd", null, selection, new String[]{String.valueOf(ctbh)}, null, null, null);
        int hasct = -1;
        if (cursort.moveToFirst()) {
            //有
            hasct = 1;
        } else {
            hasct = -1;
        }
        cursort.close();
        // Creates the table's xfzd header with name and guest count the first time an item is
        // added to it.
        if (hasct == -1) {
            values.put("ct_bh", ctbh);//餐台编号
            values.put("ct_mc", ctmc);//餐台名称
            values.put("bk_rs", bkrs);//客人数
            db.insert("xfzd", null, values);
            // Clearing stops the xfzd columns from being carried into the xfsp insert that reuses
            // the same ContentValues.
            values.clear();
        }
        // split drops trailing empty strings but keeps inner ones; because the string ends in "0",
        // empty fields such as 10, 14 and 15 keep their positions.
        String[] fields = Data.split("\\|");
        values.put("ct_bh", fields[0]);
        values.put("sp_lb", fields[1]);
        values.put("sp_bh", fields[2]);
        values.put("sp_mc", fields[3]);
        values.put("sp_dw", fields[4]);
        // Numeric fields are parsed back to Double or Integer so they are stored as numbers rather
        // than text.
        values.put("xf_sl", Double.parseDouble(fields[5]));
        values.put("sp_dj", Double.parseDouble(fields[6]));
        values.put("dz_bl", Double.parseDouble(fields[7]));
        values.put("xf_je", Double.parseDouble(fields[8]));//消费金额
        values.put("yh_je", Double.parseDouble(fields[9]));//优惠金额
        // An empty gift marker or note is stored as an empty string.
        values.put("sp_zt", fields[10].trim());//商品状态
        values.put("bz_xx", fields[11].trim());//备注信息
        values.put("zh_sp", fields[12]); //组合商品
        values.put("tc_nr", fields[13]); //套餐内容
        values.put("tc_bh", fields[14]); //套餐编号
        values.put("tc_mc", fields[15]); //套餐名称
        values.put("dc_id", Integer.parseInt(fields[16])); //点菜ID
        values.put("tcdc_id", Integer.parseInt(fields[17])); //套餐点菜ID
        values.put("cp_zt", fields[18]); //菜品状态
        db.insert("xfsp", null, values);
        values.clear();
        //关闭数据库
        db.close();
    }

    /**
     * Lowers quantity by one only when it is above 1, so 3 becomes 2, 1.5 becomes 0.5 and 1 stays
     * 1; an empty box first becomes 1.
     */
    private void sljianshao() {
        String spdptj_num_sl_new = spdptj_num_sl.getText().toString().trim();
        if (spdptj_num_sl_new.equals("")) {
            spdptj_num_sl.setText("1");
            spdptj_num_sl_new = "1";
        }
        Double dbsl = Double.parseDouble(spdptj_num_sl_new);
        // "#.######" drops trailing zeros, so 2.0 shows as "2" and 2.5 as "2.5".
        DecimalFormat decimalFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));//格式化小数
        DecimalFormat decimalFormat1 = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));//格式化小数

        if (dbsl > 1) {
            dbsl = dbsl - 1;
            String sl = decimalFormat.format(dbsl);
            spdptj_num_sl.setText(sl);
            // With spdptj_zs checked the discount follows the new quantity; the ratio text stays
            // 0.00.
            if (spdptj_zs.isChecked()) {
                Double dyhje = xsdj * dbsl;
                String yhje_new = decimalFormat1.format(dyhje);
                spdptj_yhje.setText(yhje_new);
            }
        }
    }

    /**
     * Adds one with no upper bound and, like sljianshao, recomputes the discount only while
     * spdptj_zs is checked.
     */
    private void sljiashao() {
        String spdptj_num_sl_new = spdptj_num_sl.getText().toString().trim();
        if (spdptj_num_sl_new.equals("")) {
            spdptj_num_sl.setText("1");
            spdptj_num_sl_new = "1";
        }
        Double dbsl = Double.parseDouble(spdptj_num_sl_new);
        DecimalFormat decimalFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));//格式化小数
        DecimalFormat decimalFormat1 = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));//格式化小数
        dbsl = dbsl + 1;
        String sl = decimalFormat.format(dbsl);
        spdptj_num_sl.setText(sl);
        if (spdptj_zs.isChecked()) {
            Double dyhje = xsdj * dbsl;
            String yhje_new = decimalFormat1.format(dyhje);
            spdptj_yhje.setText(yhje_new);
        }
    }

    //取得备注选项记录
    private void getspbzdata() {
        //清空列表记录
        datas.clear();
        //自定义排序方式
        String sortOrder = null;
        // All tyzf rows are read in the database's own order, since no selection or sort is given.
        Cursor cursor = dataconn.getMyQuery("tyzf",  //表名
                null,
                //查询哪些字段
                null,
                //查询条件
                null,
                //查询参数
                null,
                //分组
                null,
                //过滤
                sortOrder//自定义排序方式
        );
        // With no rows the list stays empty and the adapter is not notified.
        if (cursor.moveToFirst()) {
            do {
                GridBzxxBean bzxxBean = new GridBzxxBean();
                // Only zf_mc is taken from each row; it becomes the option text used by the grid's
                // click handler.
                bzxxBean.setmZfmc(cursor.getString(cursor.getColumnIndex("zf_mc")));
                datas.add(bzxxBean);
            } while (cursor.moveToNext());

            gridViewSPbzAdapter.notifyDataSetChanged();
        }
        cursor.close();
    }

    /**
     * Counts matches by restarting one character past each hit, so an empty str returns 0 and
     * "a;b;c" with ";" returns 2.
     */
    public static int countOccurrences(String str, String target) {
        int count = 0;
        int index = str.indexOf(target);

        while (index != -1) {
            count++;
            index = str.indexOf(target, index + 1);
        }

        return count;
    }

    private int getmaxdcid() {
        //查询商品
        //自定义排序方式
        String sortOrder = null;
        // The alias keeps the column name dc_id, so getColumnIndex can find the aggregate result.
        String[] columns = {"MAX(dc_id) AS dc_id"};
        String selection = "ct_bh = '" + ctbh + "'";
        int dcid = 0;
        Cursor cursor = dataconn.getMyQuery("xfsp",
                columns,
                //查询哪些字段
                selection,
                //查询条件
                null,
                //查询参数
                null,
                //分组
                null,
                //过滤
                sortOrder//自定义排序方式
        );

        // An aggregate without GROUP BY returns one row even when the table has no items for ctbh.
        if (cursor.moveToFirst()) {

            dcid = cursor.getInt(cursor.getColumnIndex("dc_id"));
        }
        cursor.close();
        // One past the stored maximum: with a highest dc_id of 3 the new item gets 4.
        return dcid + 1;
    }

}
